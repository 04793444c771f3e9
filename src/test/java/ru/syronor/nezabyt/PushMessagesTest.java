/*
 * Delivers data messages straight to ReminderMessagingService and checks what it posts. Reminders
 * are tagged with their reminderId and use id 1; update offers are tagged app-update and use id 2.
 * Each test starts signed in as tok-A, registered as reg-1 and granted notification permission.
 * The action tests tap a notification button, wait for the unique work action:<mutationId> it
 * enqueues, and read the last request the AppServer got. The content-tap test follows the opened
 * intent back into MainActivity and its status call.
 */
package ru.syronor.nezabyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.AppServer;

public class PushMessagesTest extends AppHost {
  ShadowNotificationManager notifications;

  @Before public void signedInAndRegistered() throws Exception {
    pushOn("reg-1");
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notifications = shadowOf(context.getSystemService(NotificationManager.class));
  }

  /** Delivers a data message as the push service would. */
  void push(String... pairs) {
    Bundle data = new Bundle();
    // Arguments are read as key, value in turn; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int index = 0; index < pairs.length; index += 2) data.putString(pairs[index], pairs[index + 1]);
    // setupService creates the service with its context, so onMessageReceived runs as if the push
    // service had called it.
    Robolectric.setupService(ReminderMessagingService.class).onMessageReceived(new RemoteMessage(data));
  }

  /**
   * Always addresses rem-1 to reg-1; deliveryId and revision are the parts the tests vary.
   */
  void remind(String deliveryId, String revision) { push("type", "reminder", "registrationId", "reg-1", "reminderId", "rem-1", "deliveryId", deliveryId, "revision", revision, "text", "Полить цветы"); }

  @Test public void aReminderIsPostedOnceForTheCurrentRegistrationWhileSignedIn() {
    remind("d1", "3");
    Notification posted = notifications.getNotification("rem-1", 1);
    assertEquals("Полить цветы", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("reminders_sound_4", posted.getChannelId());
    assertEquals("Готово", posted.actions[0].title);
    assertEquals("+10 мин", posted.actions[1].title);
    // Clears what was posted, so the three pushes below can be checked with a count of zero.
    context.getSystemService(NotificationManager.class).cancelAll();
    // The same deliveryId d1 again counts as a repeat delivery and is not posted.
    remind("d1", "3");
    // Addressed to reg-2, not the stored reg-1, and it has no type.
    push("registrationId", "reg-2", "reminderId", "rem-2", "deliveryId", "d2", "revision", "1", "text", "x");
    // Wiping session_vault signs the user out, so the next reminder is dropped despite its new
    // deliveryId.
    context.getSharedPreferences("session_vault", Context.MODE_PRIVATE).edit().clear().commit();
    remind("d3", "3");
    assertEquals(0, notifications.size());
  }

  /**
   * An update offer that expires an hour from now. The app registers as 0.7.1 in
   * PushRegistrationTest, so 0.7.2 counts as newer.
   */
  void offer(String version) { push("type", "app_update", "registrationId", "reg-1", "version", version, "url", "https://app.service.example/downloads/NeZabyt-" + version + ".apk", "platform", "android", "deliveryId", "u-" + version, "expiresAt", Instant.now().plusSeconds(3600).toString()); }

  @Test public void anUpdateIsOfferedOnceAndOnlyForANewerVersion() {
    offer("0.7.2");
    assertEquals("Не забыть — новая версия", notifications.getNotification("app-update", 2).extras.getString(Notification.EXTRA_TITLE));
    context.getSystemService(NotificationManager.class).cancelAll();
    // Repeating 0.7.2 reuses deliveryId u-0.7.2, and 0.7.1 is not newer, so neither is posted.
    offer("0.7.2");
    offer("0.7.1");
    assertEquals(0, notifications.size());
  }

  /** Taps a notification's action and waits for its work; the server's answer decides what is left. */
  JSONObject tap(int action) throws Exception {
    Notification.Action button = notifications.getNotification("rem-1", 1).actions[action];
    // The mutationId is read from the PendingIntent's saved intent, so the test can find the
    // unique work that send() enqueues.
    String mutation = shadowOf(button.actionIntent).getSavedIntent().getStringExtra("mutationId");
    button.actionIntent.send();
    // Waits until the work finishes, whatever the outcome; the worker's request is then the
    // server's last one.
    awaitWork("action:" + mutation, work -> work.getState().isFinished());
    String request = server.requests.get(server.requests.size() - 1);
    // Each request line holds method, path and bearer token, then the JSON body from its first
    // '{'.
    return new JSONObject(request.substring(request.indexOf('{')));
  }

  @Test public void actionsReachTheServerAndAConflictLeavesANotice() throws Exception {
    server = new AppServer();
    // The server holds rem-1 at revision 3, matching the pushed revision, so the complete action
    // is accepted.
    server.seed("rem-1", 3);
    remind("d1", "3");
    JSONObject complete = tap(0);
    assertTrue(server.requests.toString(), server.requests.get(0).startsWith("POST /reminders/rem-1/complete Bearer tok-A"));
    // The pushed revision goes out as expectedRevision.
    assertEquals(3, complete.getInt("expectedRevision"));
    assertFalse(complete.getString("clientMutationId").isEmpty());
    // An accepted complete removes the reminder's notification.
    assertNull(notifications.getNotification("rem-1", 1));
    remind("d2", "4");
    // Button 1 is +10 мин, sent as a snooze with rule.minutes 10.
    assertEquals(10, tap(1).getJSONObject("rule").getInt("minutes"));
    assertTrue(server.requests.get(1).startsWith("POST /reminders/rem-1/snooze"));
    // Seeded at 3, the server is at 5 after the two accepted actions.
    assertEquals(5, server.revision("rem-1"));
    // This reminder claims revision 4 while the server holds 5. The complete is refused, and the
    // notification is replaced by a notice asking to retry in the app.
    remind("d3", "4");
    tap(0);
    assertEquals("Действие не выполнено. Откройте приложение и повторите.", notifications.getNotification("rem-1", 1).extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void tappingAReminderOpensItInTheRunningApp() throws Exception {
    remind("d1", "3");
    // contentIntent starts MainActivity. The test hands that intent to the running activity, where
    // MainActivity's onNewIntent stores it so status can read reminderId.
    notifications.getNotification("rem-1", 1).contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent opened = shadowOf(context).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    app.newIntent(opened);
    assertEquals("rem-1", call("ReminderPush", "status", new JSONObject()).getJSONObject("data").getString("reminderId"));
    // clearLink drops the reminderId, so status no longer reports it.
    call("ReminderPush", "clearLink", new JSONObject());
    assertFalse(call("ReminderPush", "status", new JSONObject()).getJSONObject("data").has("reminderId"));
  }
}
