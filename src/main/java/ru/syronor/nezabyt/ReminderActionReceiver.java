/*
 * Turns a tap on a reminder's complete or snooze button into a background ReminderActionWorker
 * job, passing the mutation id, message payload and operation through as its input.
 */
package ru.syronor.nezabyt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class ReminderActionReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String id = intent.getStringExtra("mutationId"), payload = intent.getStringExtra("payload"), operation = intent.getStringExtra("operation");
    // A broadcast that lacks an id or payload, or names any other operation, is ignored.
    if (id == null || payload == null || (!"complete".equals(operation) && !"snooze".equals(operation))) return;
    Data data = new Data.Builder().putString("mutationId", id).putString("payload", payload).putString("operation", operation).build();
    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ReminderActionWorker.class).setInputData(data).build();
    // KEEP under a name built from mutationId means repeated taps while earlier work with that
    // name is unfinished enqueue nothing new.
    WorkManager.getInstance(context).enqueueUniqueWork("action:" + id, ExistingWorkPolicy.KEEP, work);
  }
}
