/*
 * Exposes push notification controls to the web layer as the ReminderPush plugin. Enabling takes
 * two calls. First, enable asks for POST_NOTIFICATIONS on Android 13 and newer; obtain then
 * records the current session token, creates the channel and returns the push token with the
 * installation id. Second, activate accepts the registration id only if the same session is still
 * stored, saves it and queues the registration worker. The remaining methods report status, store
 * the sound and update-notification preferences, preview chime sounds, open channel settings, and
 * turn push off with or without a server call.
 */
package ru.syronor.nezabyt;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

@CapacitorPlugin(
    name = "ReminderPush",
    permissions = @Permission(
        alias = "notifications",
        strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
)
public class ReminderPushPlugin extends Plugin {
    // Set and released on the UI thread by preview, and released by stopPreview when the plugin
    // pauses or is destroyed, or when playback completes.
    private MediaPlayer previewPlayer;
    // Kept in memory only; empty until obtain reads a non-empty token, so activate rejects if
    // obtain never succeeded on this plugin instance.
    private String enablingSession = "";

    @PluginMethod
    public void enable(PluginCall call) {
        // Below Android 13 no runtime permission is requested and obtain runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permissionResult");
            return;
        }
        obtain(call);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) obtain(call);
        else call.reject("Разрешите уведомления в настройках телефона.");
    }

    // Reading the session first makes enabling fail early when the user is signed out, before any
    // token request.
    private void obtain(PluginCall call) {
        try {
            enablingSession = SessionVaultPlugin.readToken(getContext());
            if (enablingSession.isEmpty()) {
                call.reject("Войдите заново.");
                return;
            }
        } catch (Exception error) {
            call.reject("Войдите заново.");
            return;
        }
        PushSupport.channel(getContext());
        // The call is resolved or rejected later, on the task's completion listener, not before
        // this method returns.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) -> {
            if (!task.isSuccessful()) {
                call.reject("Не удалось подключить уведомления. Проверьте интернет.");
                return;
            }
            JSObject result = new JSObject();
            result.put("token", task.getResult());
            result.put("installationId", PushSupport.installation(getContext()));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void activate(PluginCall call) {
        try {
            // Rejects if the session changed between obtain and activate, for example after
            // signing out and back in, so a registration cannot be stored under a different
            // session.
            if (
                enablingSession.isEmpty() ||
                !enablingSession.equals(SessionVaultPlugin.readToken(getContext()))
            ) {
                call.reject("Войдите заново.");
                return;
            }
        } catch (Exception error) {
            call.reject("Войдите заново.");
            return;
        }
        String id = call.getString("id");
        if (id == null || id.isEmpty()) {
            call.reject("Нет регистрации.");
            return;
        }
        // commit writes at once, so the worker queued next reads the new registration; each
        // activation also stores a new random epoch.
        PushSupport.prefs(getContext())
            .edit()
            .putString("registration", id)
            .putBoolean("enabled", true)
            .putString("epoch", UUID.randomUUID().toString())
            .commit();
        PushRegistrationWorker.enqueue(getContext());
        call.resolve();
    }

    @PluginMethod
    public void clearLink(PluginCall call) {
        // Removing the extra stops status from reporting the same reminder link again.
        getActivity().getIntent().removeExtra("reminderId");
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        // "enabled" needs both the OS permission and the stored flag, "active" is the stored flag
        // alone, and "blocked" is the inverse of the permission.
        boolean allowed = PushSupport.permitted(getContext());
        boolean enabled = PushSupport.prefs(getContext()).getBoolean("enabled", false);
        result.put("enabled", allowed && enabled);
        result.put("active", enabled);
        result.put(
            "registrationId",
            PushSupport.prefs(getContext()).getString("registration", "")
        );
        result.put(
            "appUpdateNotifications",
            PushSupport.prefs(getContext()).getBoolean("updates", true)
        );
        result.put("blocked", !allowed);
        result.put("sound", PushSupport.sound(getContext()));
        result.put(
            "legacySound",
            PushSupport.channelId(getContext()).equals(PushSupport.CHANNEL)
        );
        // The reminder id comes from the intent that launched the activity and is present until
        // clearLink removes it.
        String reminder = getActivity().getIntent().getStringExtra("reminderId");
        if (reminder != null) result.put("reminderId", reminder);
        call.resolve(result);
    }

    @PluginMethod
    public void settings(PluginCall call) {
        try {
            // The channel is created first so the settings screen has a channel to open.
            PushSupport.channel(getContext());
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, PushSupport.channelId(getContext()));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Откройте настройки уведомлений телефона.");
        }
    }

    @PluginMethod
    public void sound(PluginCall call) {
        Integer id = call.getInt("id");
        // Valid ids run from 1 to 7, matching the chime_1 to chime_7 resources that preview plays.
        if (id == null || id < 1 || id > 7) {
            call.reject("Выберите звук.");
            return;
        }
        // A failed commit rejects without touching the channel.
        if (!PushSupport.prefs(getContext()).edit().putInt("sound", id).commit()) {
            call.reject("Не удалось сохранить звук.");
            return;
        }
        PushSupport.channel(getContext());
        call.resolve();
    }

    @PluginMethod
    public void updates(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("Укажите настройку.");
            return;
        }
        PushSupport.prefs(getContext())
            .edit()
            .putBoolean("updates", enabled)
            .commit();
        // Turning updates off also cancels any shown update notification, tag "app-update" with id
        // 2; the worker is queued in both cases.
        if (!enabled) ((NotificationManager) getContext().getSystemService(
            Context.NOTIFICATION_SERVICE
        )).cancel("app-update", 2);
        PushRegistrationWorker.enqueue(getContext());
        call.resolve();
    }

    // Nulling the field after release lets this run again from completion, pause or destroy
    // without releasing the same player twice.
    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    @PluginMethod
    public void preview(PluginCall call) {
        Integer id = call.getInt("id");
        if (id == null || id < 1 || id > 7) {
            call.reject("Выберите звук.");
            return;
        }
        // Creation, playback and release all run on the UI thread, so previewPlayer is never
        // changed from two threads at once.
        getActivity().runOnUiThread(() -> {
            try {
                // Any preview still playing is stopped before the next one starts.
                stopPreview();
                previewPlayer = new MediaPlayer();
                previewPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                );
                previewPlayer.setDataSource(
                    getContext(),
                    Uri.parse(
                        "android.resource://" + getContext().getPackageName() +
                        "/raw/chime_" +
                        id
                    )
                );
                previewPlayer.setOnCompletionListener((player) -> stopPreview());
                previewPlayer.prepare();
                previewPlayer.start();
                call.resolve();
            } catch (Exception error) {
                // Releases a player that failed part-way through setup before rejecting.
                stopPreview();
                call.reject("Не удалось воспроизвести звук.");
            }
        });
    }

    @Override
    protected void handleOnPause() {
        stopPreview();
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        stopPreview();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void disable(PluginCall call) {
        // The server call runs on its own thread, off the UI thread.
        new Thread(() -> {
            try {
                String current = PushSupport.prefs(getContext()).getString("registration", "");
                // With no stored registration the server call is skipped and only local state is
                // cleared; if the DELETE throws, the clear is skipped and the call rejects.
                if (!current.isEmpty()) PushSupport.api(
                    getContext(),
                    "/push/registrations/" + current,
                    "DELETE",
                    null
                );
                PushSupport.clear(getContext());
                call.resolve();
            } catch (Exception error) {
                call.reject("Не удалось выключить уведомления. Проверьте интернет.");
            }
        }).start();
    }

    @PluginMethod
    public void silence(PluginCall call) {
        // Clears local push state without any server request.
        PushSupport.clear(getContext());
        call.resolve();
    }
}
