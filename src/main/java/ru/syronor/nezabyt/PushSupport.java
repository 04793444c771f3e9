/*
 * Shared push plumbing. It covers the push_state preferences, an authenticated JSON client for the
 * backend, reminder channels keyed by the chosen sound, and builders for reminder and app-update
 * notifications. show and showUpdate render a message only when its registrationId equals the
 * stored registration. clear removes that registration, the enable flag and the epoch, cancels the
 * registration job and removes every notification. The static synchronized methods lock the
 * PushSupport class, the same monitor PushRegistrationWorker takes, so these changes never
 * interleave with its checks.
 */
package ru.syronor.nezabyt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

final class PushSupport {
  static final String CHANNEL = "reminders";
  static SharedPreferences prefs(Context context) { return context.getSharedPreferences("push_state", Context.MODE_PRIVATE); }
  /**
   * Generates a random installation id on first use and commits it, so later calls return the same
   * id.
   */
  static String installation(Context context) { String id = prefs(context).getString("installation", ""); if (id.isEmpty()) { id = UUID.randomUUID().toString(); prefs(context).edit().putString("installation", id).commit(); } return id; }
  /**
   * Reads the stored session token. An empty token throws IOException with message 401 before any
   * network call.
   */
  static JSONObject api(Context context, String path, String method, JSONObject body) throws Exception {
    String token = SessionVaultPlugin.readToken(context);
    if (token.isEmpty()) throw new IOException("401");
    return apiWithToken(token, path, method, body);
  }
  static JSONObject apiWithToken(String token, String path, String method, JSONObject body) throws Exception {
    if (token.isEmpty()) throw new HttpError(401);
    // The path is appended to a fixed API base, for example /health.
    HttpURLConnection connection = (HttpURLConnection) new URL("https://app2.service.example/api/v1" + path).openConnection();
    // Redirects are not followed, and connect and read each time out after 8 seconds. The bearer
    // token and client-type header go on every request.
    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestMethod(method); connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("X-Client-Type", "android");
    try {
      // A non-null body switches the connection to output and is written as UTF-8 JSON before the
      // response code is read.
      if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
      // Any status outside 200 to 299 becomes HttpError carrying that code. A 204 returns an empty
      // object without reading a body.
      int status = connection.getResponseCode(); if (status < 200 || status >= 300) throw new HttpError(status); if (status == 204) return new JSONObject();
      // The body is read in 4096-byte chunks and capped at 1,048,576 bytes. A chunk that would
      // push the total past that throws IOException, and a body that is not JSON makes the
      // JSONObject constructor throw.
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 1_048_576) throw new IOException(); output.write(buffer, 0, read); } return new JSONObject(output.toString("UTF-8")); }
    } finally { connection.disconnect(); }
  }
  /**
   * The message is the status in decimal. Callers read status to choose between retry and failure.
   */
  static final class HttpError extends IOException { final int status; HttpError(int status) { super(Integer.toString(status)); this.status = status; } }
  /**
   * Returns the stored sound id, or 4 when none has been saved.
   */
  static int sound(Context c) { return prefs(c).getInt("sound", 4); }
  /**
   * If no sound was ever saved and the plain reminders channel exists, that channel is kept.
   * Otherwise each sound gets its own channel; for example, sound 2 uses reminders_sound_2. A
   * separate channel is needed because a channel's sound cannot change after creation.
   */
  static String channelId(Context c) { NotificationManager m = c.getSystemService(NotificationManager.class); return !prefs(c).contains("sound") && m.getNotificationChannel(CHANNEL) != null ? CHANNEL : CHANNEL + "_sound_" + sound(c); }
  /**
   * Creates the channel for channelId once, with high importance and the raw chime resource
   * matching the current sound. An existing channel is left untouched.
   */
  static void channel(Context c) { NotificationManager m = c.getSystemService(NotificationManager.class); String id = channelId(c); if (m.getNotificationChannel(id) != null) return; NotificationChannel ch = new NotificationChannel(id, "Напоминания — " + soundName(sound(c)), NotificationManager.IMPORTANCE_HIGH); ch.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/chime_" + sound(c)), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); m.createNotificationChannel(ch); }
  /**
   * Clamps the index into the seven names: id 1 gives index 0, ids below 1 also give 0, and ids
   * above 7 give 6.
   */
  static String soundName(int id) { return new String[]{"Тёплый колокольчик","Капли","Стеклянный перелив","Мягкая маримба","Спокойствие","Птичка","Кристалл"}[Math.max(0,Math.min(6,id-1))]; }
  /**
   * True when app notifications are on and the current reminder channel either does not exist yet
   * or has not been set to none.
   */
  static boolean permitted(Context c) { return NotificationManagerCompat.from(c).areNotificationsEnabled() && (c.getSystemService(NotificationManager.class).getNotificationChannel(channelId(c)) == null || c.getSystemService(NotificationManager.class).getNotificationChannel(channelId(c)).getImportance() != NotificationManager.IMPORTANCE_NONE); }
  /**
   * Posts at most one app-update notice per registration and version. Every check below must pass;
   * otherwise it returns without notifying.
   */
  static synchronized void showUpdate(Context context, JSONObject message) throws Exception {
    String version = message.optString("version"), url = message.optString("url"), registration = message.optString("registrationId");
    // Each of these gates must pass: push and update notices enabled, a matching registration,
    // platform android, an x.y.z version, the exact download URL for that version, a non-empty
    // deliveryId, and a future expiresAt. The version is then compared part by part; for example,
    // 1.10.0 beats installed 1.9.5 because 10 > 9, while an equal version returns.
    if (!prefs(context).getBoolean("enabled", false) || !prefs(context).getBoolean("updates", true) || !registration.equals(prefs(context).getString("registration", "")) || !message.optString("platform").equals("android") || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !url.equals("https://app.service.example/downloads/NeZabyt-" + version + ".apk") || message.optString("deliveryId").isEmpty() || Instant.parse(message.getString("expiresAt")).toEpochMilli() <= System.currentTimeMillis()) return;
    // Only notify when the offered version is strictly newer than the installed one
    String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; String[] next = version.split("\\."), old = current.split("\\."); boolean newer = false; for (int i = 0; i < 3; i++) { long n = Long.parseLong(next[i]), o = Long.parseLong(old[i]); if (n > o) { newer = true; break; } if (n < o) return; } if (!newer) return;
    // The seen key is set only after posting, so one registration and version pair notifies once.
    String seen = "update-seen:" + registration + ":" + version; if (prefs(context).getBoolean(seen, false) || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
    // Re-creating an existing channel keeps the user's importance setting. If that channel is
    // blocked, the offer is not marked seen.
    NotificationManager manager = context.getSystemService(NotificationManager.class); manager.createNotificationChannel(new NotificationChannel("app_updates", "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT)); if (manager.getNotificationChannel("app_updates").getImportance() == NotificationManager.IMPORTANCE_NONE) return;
    // Tapping opens the download URL that was checked above, through ACTION_VIEW.
    PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The fixed tag and id 2 mean a newer offer replaces any earlier update notice.
    manager.notify("app-update", 2, new NotificationCompat.Builder(context, "app_updates").setSmallIcon(R.drawable.ic_notification).setContentTitle("Не забыть — новая версия").setContentText("Нажмите, чтобы скачать обновление " + version).setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).build());
    prefs(context).edit().putBoolean(seen, true).commit();
  }
  /**
   * Removing the epoch makes enqueue generate a new one, so the input of any queued registration
   * job no longer matches.
   */
  static synchronized void clear(Context context) {
    prefs(context).edit().remove("registration").remove("enabled").remove("epoch").commit(); WorkManager.getInstance(context).cancelUniqueWork(PushRegistrationWorker.TAG); context.getSystemService(NotificationManager.class).cancelAll();
  }
  /**
   * The reminder id goes into the intent action, so different reminders get distinct
   * PendingIntents despite the shared request code 0. FLAG_UPDATE_CURRENT refreshes the extras for
   * the same reminder.
   */
  static PendingIntent open(Context context, String reminderId) { return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setAction("reminder:" + reminderId).putExtra("reminderId", reminderId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
  /**
   * Returns false without notifying when the message belongs to another registration, or when
   * POST_NOTIFICATIONS is not granted on Android 13 and later.
   */
  static synchronized boolean show(Context context, JSONObject message, boolean conflict) {
    if (!message.optString("registrationId").equals(prefs(context).getString("registration", ""))) return false; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    channel(context); String id = message.optString("reminderId");
    // conflict swaps the message text for a fixed failure notice. VISIBILITY_PRIVATE hides the
    // content on a secure lock screen.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId(context)).setSmallIcon(R.drawable.ic_notification).setContentTitle("Не забыть").setContentText(conflict ? "Действие не выполнено. Откройте приложение и повторите." : message.optString("text")).setStyle(new NotificationCompat.BigTextStyle().bigText(conflict ? "Действие не выполнено. Откройте приложение и повторите." : message.optString("text"))).setContentIntent(open(context, id)).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    // Each button's action combines the operation and deliveryId, which keeps the two
    // PendingIntents distinct. Each carries the whole message and a fresh mutationId for the
    // receiver.
    if (!conflict) for (String operation : new String[]{"complete", "snooze"}) { PendingIntent action = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderActionReceiver.class).setAction(operation + ":" + message.optString("deliveryId")).putExtra("payload", message.toString()).putExtra("operation", operation).putExtra("mutationId", UUID.randomUUID().toString()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); builder.addAction(0, operation.equals("complete") ? "Готово" : "+10 мин", action); }
    // Tagging by reminderId with id 1 makes a later message for the same reminder replace the
    // earlier notification.
    context.getSystemService(NotificationManager.class).notify(id, 1, builder.build()); return true;
  }
}
