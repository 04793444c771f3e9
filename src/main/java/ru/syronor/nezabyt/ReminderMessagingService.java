/*
 * Receives push data messages and turns them into notifications. A message is acted on only when
 * its registrationId equals the stored registration and a session token can be read. Messages of
 * type app_update go to PushSupport.showUpdate. Reminder messages, or messages with no type, are
 * de-duplicated by deliveryId against a JSON array kept in preferences. A token refresh queues the
 * registration worker again.
 */
package ru.syronor.nezabyt;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            JSONObject payload = new JSONObject(message.getData());
            String registration = PushSupport.prefs(this).getString("registration", "");
            if (registration.isEmpty() || !registration.equals(payload.optString("registrationId"))) return;
            // readToken can throw; the outer catch then drops the message silently.
            if (SessionVaultPlugin.readToken(this).isEmpty()) return;
            if (payload.optString("type").equals("app_update")) {
                PushSupport.showUpdate(this, payload);
                return;
            }
            // An empty type is treated the same as "reminder"; any other type is ignored.
            if (!payload.optString("type").isEmpty() && !payload.optString("type").equals("reminder")) return;
            if (payload.optString("reminderId").isEmpty() || payload.optString("deliveryId").isEmpty()) return;
            // The class lock makes the read, check and write of the seen list one step, so two
            // deliveries running at once in this process cannot both pass the duplicate check.
            synchronized (ReminderMessagingService.class) {
                JSONArray seen = new JSONArray(PushSupport.prefs(this).getString("seen", "[]"));
                for (int index = 0; index < seen.length(); index += 1)
                    if (payload.getString("deliveryId").equals(seen.getString(index))) return;
                // A delivery id is recorded only when show returns true, so a redelivery after a
                // failed display is tried again.
                if (PushSupport.show(this, payload, false)) {
                    // Keep only the last 200 delivery ids to drop duplicate pushes.
                    JSONArray updated = new JSONArray();
                    // Copies at most the last 199 ids before appending the new one; with 200
                    // stored, copying starts at index 1 and the list stays at 200.
                    for (int index = Math.max(0, seen.length() - 199); index < seen.length(); index += 1)
                        updated.put(seen.get(index));
                    updated.put(payload.getString("deliveryId"));
                    PushSupport.prefs(this).edit().putString("seen", updated.toString()).commit();
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewToken(@NonNull String token) {
        PushRegistrationWorker.enqueue(this);
    }
}
