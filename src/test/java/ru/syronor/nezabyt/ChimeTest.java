/*
 * Covers ReminderPush's sound features: choosing a chime, previewing it, opening the channel's
 * system settings, and what status reports about blocked notifications and the older reminders
 * channel. Each sound id has its own notification channel, reminders_sound_<id>, whose sound is
 * raw/chime_<id>. Ids 0 and 8 are rejected with the same message.
 */
package ru.syronor.nezabyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ChimeTest extends AppHost {
  JSONObject status() throws Exception { return call("ReminderPush", "status", new JSONObject()).getJSONObject("data"); }

  @Test public void soundStoresTheChoiceAndCreatesItsChannel() throws Exception {
    assertTrue(call("ReminderPush", "sound", new JSONObject().put("id", 2)).getBoolean("success"));
    // Choosing id 2 creates channel reminders_sound_2, named after the chime, with raw/chime_2 as
    // its sound.
    NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel("reminders_sound_2");
    assertEquals("Напоминания — Капли", channel.getName().toString());
    assertEquals(Uri.parse("android.resource://ru.syronor.nezabyt/raw/chime_2"), channel.getSound());
    assertEquals(2, status().getInt("sound"));
    // No channel named reminders exists in this test, so legacySound is false.
    assertFalse(status().getBoolean("legacySound"));
    assertEquals("Выберите звук.", error("ReminderPush", "sound", new JSONObject().put("id", 8)));
  }

  @Test public void previewPlaysOneChimeAtATimeAndStopsOnPause() throws Exception {
    List<MediaPlayer> players = new ArrayList<>();
    // Collects each MediaPlayer as it is created, so players.get(0) is the first preview's player
    // and get(1) the second's.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // Registers a 300 ms clip for each chime resource; ShadowMediaPlayer throws on a data source
    // it has no media info for.
    for (int id = 1; id <= 7; id++) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://ru.syronor.nezabyt/raw/chime_" + id)), new ShadowMediaPlayer.MediaInfo(300, 0));
    assertTrue(call("ReminderPush", "preview", new JSONObject().put("id", 3)).getBoolean("success"));
    assertEquals(DataSource.toDataSource(context, Uri.parse("android.resource://ru.syronor.nezabyt/raw/chime_3")), shadowOf(players.get(0)).getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    // A second preview releases the first player (END) before starting the new one, so only one
    // chime plays at a time.
    assertTrue(call("ReminderPush", "preview", new JSONObject().put("id", 5)).getBoolean("success"));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    // Pausing the activity releases the playing preview. Resuming it restores the activity for the
    // bridge call that follows.
    app.pause();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    app.resume();
    assertEquals("Выберите звук.", error("ReminderPush", "preview", new JSONObject().put("id", 0)));
  }

  /**
   * With no sound stored, settings targets reminders_sound_4, the same channel a reminder gets by
   * default in PushMessagesTest.
   */
  @Test public void settingsOpensTheChannelPage() throws Exception {
    assertTrue(call("ReminderPush", "settings", new JSONObject()).getBoolean("success"));
    Intent intent = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
    assertEquals("ru.syronor.nezabyt", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertEquals("reminders_sound_4", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }

  /**
   * status reports the stored enabled flag as active and the system notification switch as
   * enabled. blocked is true while that switch is off.
   */
  @Test public void statusReportsBlockedNotificationsAndTheLegacyChannel() throws Exception {
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    PushSupport.prefs(context).edit().putBoolean("enabled", true).commit();
    shadowOf(notifications).setNotificationsEnabled(false);
    JSONObject blocked = status();
    assertTrue(blocked.getBoolean("blocked") && blocked.getBoolean("active") && !blocked.getBoolean("enabled"));
    shadowOf(notifications).setNotificationsEnabled(true);
    assertTrue(status().getBoolean("enabled"));
    // With a reminders channel present and no stored sound, legacySound is true; storing sound 4
    // then turns it false.
    notifications.createNotificationChannel(new NotificationChannel("reminders", "Напоминания", NotificationManager.IMPORTANCE_HIGH));
    assertTrue(status().getBoolean("legacySound"));
    PushSupport.prefs(context).edit().putInt("sound", 4).commit();
    assertFalse(status().getBoolean("legacySound"));
  }
}
