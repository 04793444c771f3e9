/*
 * Base for the app's Robolectric tests: each test gets a fresh application, a launched
 * MainActivity and, when the test sets server, an AppServer that is closed afterwards. post()
 * sends a plugin call as JSON through the bridge's androidBridge interface, and reply() polls the
 * WebView's last evaluated JavaScript for the answer that carries the same callback id. call(),
 * error(), signIn() and pushOn() are built on that pair. awaitWork() polls WorkManager for the
 * latest entry of a unique work. The @After step resets the WorkManager and androidx.startup
 * singletons, so the next test's setup builds them anew.
 */
package ru.syronor.nezabyt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStore;
import standin.AppServer;

/**
 * The Robolectric host: the phone's part as Android and the device give it (AndroidKeyStore, a
 * WebView package, androidx.startup's provider, a validated network), then MainActivity launched.
 * call() posts what Capacitor's JS would post to the androidBridge interface and reads the reply.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
  /**
   * Static and never reset, so callback ids keep growing across all tests in the JVM (cb1, cb2,
   * ...). A script left over from an earlier call can never match a new id.
   */
  private static int callbacks;
  Application context;
  ActivityController<MainActivity> app;
  AppServer server;

  /**
   * Everything before the last step must be in place before setup() runs MainActivity's onCreate,
   * where the bridge starts.
   */
  @Before public void startHost() {
    context = RuntimeEnvironment.getApplication();
    // Replaces any provider left by a previous test and empties its key map, so each test starts
    // with no stored key.
    AndroidKeyStore.install();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Runs androidx.startup's initializers as the manifest provider would at app start; the
    // authority is the package name plus .androidx-startup.
    Robolectric.setupContentProvider(InitializationProvider.class, "ru.syronor.nezabyt.androidx-startup");
    // Gives the active network the internet and validated capabilities, so connectivity checks see
    // the device as online.
    ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    // setup() drives create, start, resume and visible, so the bridge is ready when the test body
    // runs.
    app = Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** WorkManager's and androidx.startup's statics outlive a test in Robolectric's sandbox. */
  @After public void stopHost() throws Exception {
    // Only tests that created an AppServer set this field.
    if (server != null) server.close();
    // Each WorkManager singleton has its database closed before the field is nulled. Otherwise the
    // next test would get back an instance bound to the old application.
    for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
      Field field = WorkManagerImpl.class.getDeclaredField(name);
      field.setAccessible(true);
      if (field.get(null) != null) ((WorkManagerImpl) field.get(null)).getWorkDatabase().close();
      field.set(null, null);
    }
    // Cleared so that the next test's setupContentProvider runs the initializers again instead of
    // finding them already done.
    Field startup = AppInitializer.class.getDeclaredField("sInstance");
    startup.setAccessible(true);
    startup.set(null, null);
  }

  /**
   * Returns as soon as the message is posted; the plugin may answer later. That split lets a test
   * act in between, as the permission test does.
   */
  String post(String plugin, String method, JSONObject options) throws Exception {
    String callbackId = "cb" + ++callbacks;
    MessageHandler bridge = (MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
    return callbackId;
  }

  /** Capacitor's answer to a posted call: {success, data} or {success:false, error:{message}}. */
  JSONObject reply(String callbackId) throws Exception {
    // Polls for up to 15 seconds. Each round idles the main looper so that callbacks the bridge
    // posted get to run.
    for (long deadline = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(app.get().getBridge().getWebView()).getLastEvaluatedJavascript();
      // The JSON is cut out between the first '(' and the last ')'. For example, a script
      // f({"callbackId":"cb3",...}) yields the object inside the parentheses.
      if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
    throw new AssertionError("no reply to " + callbackId);
  }

  /**
   * Posts the call and then blocks in reply() until its answer arrives.
   */
  JSONObject call(String plugin, String method, JSONObject options) throws Exception { return reply(post(plugin, method, options)); }

  /**
   * Assumes the call failed; on a success reply, getJSONObject("error") throws a JSONException.
   */
  String error(String plugin, String method, JSONObject options) throws Exception { return call(plugin, method, options).getJSONObject("error").getString("message"); }

  /**
   * Stores the session token through SessionVault.set, as the web app does after login.
   */
  void signIn(String token) throws Exception { call("SessionVault", "set", new JSONObject().put("value", token)); }

  /** Signed in as tok-A with push turned on for the given registration, as activate leaves it. */
  void pushOn(String registration) throws Exception {
    signIn("tok-A");
    // Writes PushSupport's prefs directly instead of going through enable and activate. commit()
    // is synchronous, so the next call already sees the values.
    PushSupport.prefs(context).edit().putBoolean("enabled", true).putString("registration", registration).commit();
  }

  /** The last work of a unique name once it satisfies done; WorkManager hands workers to the main thread. */
  WorkInfo awaitWork(String name, Predicate<WorkInfo> done) throws Exception {
    // Polls for up to 30 seconds. The deadline is checked after the test, so a match found on the
    // last round still returns.
    for (long deadline = System.currentTimeMillis() + 30_000; ; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      // Unique work can hold several entries after re-enqueues.
      List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get(5, TimeUnit.SECONDS);
      // The last entry of the list is the one tested; an empty list gives null, which keeps
      // polling.
      WorkInfo last = infos.isEmpty() ? null : infos.get(infos.size() - 1);
      if (last != null && done.test(last)) return last;
      if (System.currentTimeMillis() > deadline) throw new AssertionError(name + ": " + last);
    }
  }
}
