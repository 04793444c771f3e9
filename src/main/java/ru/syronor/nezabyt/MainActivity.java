package ru.syronor.nezabyt;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // App-local plugins are found only when registered before the bridge starts.
        registerPlugin(SessionVaultPlugin.class);
        registerPlugin(ReminderPushPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // BridgeActivity does not replace the intent, and status reads the reminderId from it.
        setIntent(intent);
        super.onNewIntent(intent);
    }
}
