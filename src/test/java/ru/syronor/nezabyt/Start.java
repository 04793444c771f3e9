package ru.syronor.nezabyt;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The app's start on the Robolectric host (run by the README's start command, not by the tests):
 * MainActivity launched, then the plugins its bridge registered and ReminderPush.status posted
 * through the bridge as the web app would.
 */
public class Start extends AppHost {
  @Test public void start() throws Exception {
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("Plugins registered by the bridge: " + new TreeSet<>(((Map<?, ?>) plugins.get(app.get().getBridge())).keySet()));
    System.out.println("ReminderPush.status: " + call("ReminderPush", "status", new JSONObject()));
  }
}
