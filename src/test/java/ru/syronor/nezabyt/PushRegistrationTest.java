/*
 * Exercises ReminderPush's registration lifecycle. enable returns the messaging token and an
 * installation id. activate queues PushRegistrationWorker, which checks /health and posts to
 * /push/registrations. disable, silence and updates change or clear that state in PushSupport's
 * prefs (enabled, registration, epoch, updates). Tests without an AppServer see the server as
 * unreachable, which is how the retry and keep-on-failure paths are reached.
 * PushRegistrationPolicy's pure helpers are checked directly.
 */
package ru.syronor.nezabyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.AppServer;

public class PushRegistrationTest extends AppHost {
  /**
   * Granting POST_NOTIFICATIONS ahead keeps enable from stopping to ask for it.
   */
  void grant() { shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

  /**
   * True once any work exists under the refresh's unique name, whatever its state.
   */
  boolean refreshQueued() throws Exception { return !WorkManager.getInstance(context).getWorkInfosForUniqueWork(PushRegistrationWorker.TAG).get().isEmpty(); }

  @Test public void enableGivesTheMessagingTokenAndAStableInstallationId() throws Exception {
    grant();
    // Without a stored session, enable rejects before any token is fetched.
    assertEquals("Войдите заново.", error("ReminderPush", "enable", new JSONObject()));
    signIn("tok-A");
    JSONObject first = call("ReminderPush", "enable", new JSONObject()).getJSONObject("data");
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), first.getString("token"));
    // A second enable returns the same installationId. It is kept under installation, which
    // SessionVault.clear leaves in place.
    assertEquals(first.getString("installationId"), call("ReminderPush", "enable", new JSONObject()).getJSONObject("data").getString("installationId"));
  }

  @Test public void enableRejectsWhenNotificationsAreDenied() throws Exception {
    signIn("tok-A");
    // Uses post, not call, because the reply waits on the permission answer given below.
    String callback = post("ReminderPush", "enable", new JSONObject());
    ShadowActivity activity = shadowOf(app.get());
    // Idles the main looper until the plugin's permission request appears, for at most 10 seconds.
    for (long deadline = System.currentTimeMillis() + 10_000; activity.getLastRequestedPermission() == null && System.currentTimeMillis() < deadline; Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    // Answers the request as denied, which makes enable reject with the settings hint.
    app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Разрешите уведомления в настройках телефона.", reply(callback).getJSONObject("error").getString("message"));
  }

  @Test public void activateRegistersWithTheServerThroughTheWorker() throws Exception {
    server = new AppServer();
    grant();
    signIn("tok-A");
    JSONObject enabled = call("ReminderPush", "enable", new JSONObject()).getJSONObject("data");
    // activate without an id rejects.
    assertEquals("Нет регистрации.", error("ReminderPush", "activate", new JSONObject()));
    // activate returns at once; registration with the server is left to the worker awaited next.
    assertTrue(call("ReminderPush", "activate", new JSONObject().put("id", "reg-web")).getBoolean("success"));
    assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(PushRegistrationWorker.TAG, work -> work.getState().isFinished()).getState());
    // The worker checks /health first and then posts the registration, both with the session
    // token.
    assertTrue(server.requests.toString(), server.requests.get(0).startsWith("GET /health Bearer tok-A"));
    assertTrue(server.requests.get(1).startsWith("POST /push/registrations Bearer tok-A"));
    String id = PushSupport.prefs(context).getString("registration", "");
    JSONObject registered = server.registrations.get(id);
    assertEquals(enabled.getString("token"), registered.getString("token"));
    assertEquals(enabled.getString("installationId"), registered.getString("installationId"));
    // The registration carries the app's version, 0.7.1, for update offers.
    assertEquals("0.7.1", registered.getJSONObject("appUpdate").getString("version"));
    // After switching to tok-B, activate rejects even the id just registered under tok-A.
    signIn("tok-B");
    assertEquals("Войдите заново.", error("ReminderPush", "activate", new JSONObject().put("id", id)));
  }

  @Test public void refreshIsRetriedWhileTheServerIsDownAndStaleWorkEndsWithoutARequest() throws Exception {
    pushOn("r1");
    PushRegistrationWorker.enqueue(context);
    // With no server, the worker's first run asks for a retry. The work is left ENQUEUED with one
    // attempt counted, and the stored registration is unchanged.
    WorkInfo retried = awaitWork(PushRegistrationWorker.TAG, work -> work.getRunAttemptCount() > 0 && work.getState() != WorkInfo.State.RUNNING);
    assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
    assertEquals("r1", PushSupport.prefs(context).getString("registration", ""));
    server = new AppServer();
    // Restarts the work with a server up, then changes the stored registration before the main
    // looper runs the worker. The worker finds its state no longer current, succeeds and sends
    // nothing.
    WorkManager.getInstance(context).cancelUniqueWork(PushRegistrationWorker.TAG);
    PushRegistrationWorker.enqueue(context);
    PushSupport.prefs(context).edit().putString("registration", "r2").commit();
    assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(PushRegistrationWorker.TAG, work -> work.getState().isFinished()).getState());
    assertTrue(server.requests.isEmpty());
  }

  @Test public void policyRetriesOnlyTransientStatusesAndMatchesOnlyCurrentState() {
    // 408, 429, 500 and 503 are retried; 400, 401, 404 and 409 are not.
    for (int status : new int[] {408, 429, 500, 503}) assertTrue(PushRegistrationPolicy.retryStatus(status));
    for (int status : new int[] {400, 401, 404, 409}) assertFalse(PushRegistrationPolicy.retryStatus(status));
    String hash = PushRegistrationPolicy.hash("tok");
    // True only when the token hashes to hash, enabled is true and both registration and epoch
    // pairs agree. Each false case below changes exactly one of these.
    assertTrue(PushRegistrationPolicy.matches(hash, "r", "e", "tok", true, "r", "e"));
    assertFalse(PushRegistrationPolicy.matches(hash, "r", "e", "other", true, "r", "e"));
    assertFalse(PushRegistrationPolicy.matches(hash, "r", "e", "tok", true, "r2", "e"));
    assertFalse(PushRegistrationPolicy.matches(hash, "r", "e", "tok", true, "r", "e2"));
    assertFalse(PushRegistrationPolicy.matches(hash, "r", "e", "tok", false, "r", "e"));
  }

  @Test public void updatesStoresTheChoiceCancelsTheNoticeAndQueuesARefresh() throws Exception {
    // enabled is required; an empty options object rejects even before sign-in.
    assertEquals("Укажите настройку.", error("ReminderPush", "updates", new JSONObject()));
    pushOn("r1");
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // Posts an update notice as an offer would (tag app-update, id 2), to check that opting out
    // cancels it.
    notifications.notify("app-update", 2, new Notification.Builder(context, "app_updates").setSmallIcon(R.drawable.ic_notification).build());
    assertTrue(call("ReminderPush", "updates", new JSONObject().put("enabled", false)).getBoolean("success"));
    // The read defaults to true, so false proves the choice was written.
    assertFalse(PushSupport.prefs(context).getBoolean("updates", true));
    assertEquals(0, notifications.getActiveNotifications().length);
    // Opting out queues a registration refresh instead of calling the server from this call.
    assertTrue(refreshQueued());
  }

  @Test public void disableDeletesTheRegistrationOrKeepsItWhenTheServerIsDown() throws Exception {
    pushOn("r1");
    // With no server the delete fails, disable rejects and the registration is kept.
    assertEquals("Не удалось выключить уведомления. Проверьте интернет.", error("ReminderPush", "disable", new JSONObject()));
    assertEquals("r1", PushSupport.prefs(context).getString("registration", ""));
    server = new AppServer();
    // Registers directly through PushSupport.api, so the server holds the id that disable will
    // delete.
    String id = PushSupport.api(context, "/push/registrations", "POST", new JSONObject().put("platform", "android").put("token", "t").put("installationId", "i")).getString("id");
    PushSupport.prefs(context).edit().putString("registration", id).commit();
    assertTrue(call("ReminderPush", "disable", new JSONObject()).getBoolean("success"));
    // Index 1, because request 0 is the registration made above.
    assertTrue(server.requests.get(1).startsWith("DELETE /push/registrations/" + id + " Bearer tok-A"));
    assertTrue(server.registrations.isEmpty());
    // A successful disable removes both registration and enabled.
    assertFalse(PushSupport.prefs(context).contains("registration") || PushSupport.prefs(context).contains("enabled"));
  }

  @Test public void silenceClearsThePushStateWithoutARequest() throws Exception {
    server = new AppServer();
    PushSupport.prefs(context).edit().putBoolean("enabled", true).putString("registration", "r1").putString("epoch", "e1").commit();
    assertTrue(call("ReminderPush", "silence", new JSONObject()).getBoolean("success"));
    // silence drops enabled, registration and epoch locally and sends no request.
    assertFalse(PushSupport.prefs(context).contains("registration") || PushSupport.prefs(context).contains("enabled") || PushSupport.prefs(context).contains("epoch"));
    assertTrue(server.requests.isEmpty());
  }

  @Test public void aNewMessagingTokenQueuesARefresh() throws Exception {
    pushOn("r1");
    // A token change while push is on queues a refresh, so the server can receive the new token.
    Robolectric.setupService(ReminderMessagingService.class).onNewToken("fcm-2");
    assertTrue(refreshQueued());
  }
}
