/*
 * Runs as a background job that applies a notification action, either complete or snooze, to one
 * reminder on the server. The JSON payload, operation and mutation id arrive in the input data.
 * The job drops the action if the payload's registration no longer matches the stored one, and it
 * validates the operation and the reminder id. It then POSTs to the reminder endpoint and cancels
 * the matching notification. On any exception it shows the notification again through
 * PushSupport.show with true, but only while the registration still matches, and returns failure.
 */
package ru.syronor.nezabyt;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public class ReminderActionWorker extends Worker {
    public ReminderActionWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Stays null if reading or parsing the payload throws, so the catch block skips re-showing
        // the notification in that case.
        JSONObject payload = null;
        try {
            payload = new JSONObject(getInputData().getString("payload"));
            String current = PushSupport.prefs(context).getString("registration", "");
            // An action from an older or removed registration returns success, so the job ends
            // without contacting the server.
            if (current.isEmpty() || !current.equals(payload.optString("registrationId"))) return Result.success();
            String operation = getInputData().getString("operation");
            if (!"complete".equals(operation) && !"snooze".equals(operation)) return Result.failure();
            String reminderId = payload.getString("reminderId");
            // Only letters, digits and hyphens are allowed, so the id cannot change the request
            // path; for example "a/../b" is rejected.
            if (!reminderId.matches("[A-Za-z0-9-]+")) return Result.failure();
            JSONObject body = new JSONObject()
                .put("expectedRevision", payload.getInt("revision"))
                .put("clientMutationId", getInputData().getString("mutationId"));
            // Snooze adds a relative rule that moves the reminder 10 minutes ahead.
            if ("snooze".equals(operation)) body.put(
                "rule",
                new JSONObject().put("kind", "relative").put("minutes", 10)
            );
            PushSupport.api(context, "/reminders/" + reminderId + "/" + operation, "POST", body);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(
                reminderId,
                1
            );
            return Result.success();
        } catch (Exception error) {
            if (
                payload != null &&
                payload
                    .optString("registrationId")
                    .equals(PushSupport.prefs(context).getString("registration", ""))
            ) PushSupport.show(context, payload, true);
            return Result.failure();
        }
    }
}
