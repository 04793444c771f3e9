/*
 * Registers this device's Firebase push token with the backend as one named WorkManager job.
 * enqueue puts a snapshot into the job input: a hash of the session token, the stored registration
 * id and an epoch. doWork checks that snapshot against preferences under the PushSupport class
 * lock at three points: before the slow token fetch, after it, and before saving the id the server
 * returns. If a logout or re-registration happens in between, the job ends quietly.
 */
package ru.syronor.nezabyt;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PushRegistrationWorker extends Worker {
  static final String TAG = "push-registration";
  public PushRegistrationWorker(Context context, WorkerParameters params) { super(context, params); }

  /**
   * Does nothing unless push is enabled and both a session token and a registration id are stored.
   * Every exception is swallowed, so callers never see a failure.
   */
  static void enqueue(Context context) {
    try {
      synchronized(PushSupport.class) {
          if (!PushSupport.prefs(context).getBoolean("enabled", false)) return;
          String token = SessionVaultPlugin.readToken(context);
          String registration = PushSupport.prefs(context).getString("registration", "");
          if (token.isEmpty() || registration.isEmpty()) return;
          String epoch = PushSupport.prefs(context).getString("epoch", "");
          // A missing epoch is generated once and committed before the job input is built, so
          // later current() checks compare against the same value.
          if (epoch.isEmpty()) { epoch = UUID.randomUUID().toString(); PushSupport.prefs(context).edit().putString("epoch", epoch).commit(); }
          Data data = new Data.Builder().putString("sessionHash", PushRegistrationPolicy.hash(token)).putString("registration", registration).putString("epoch", epoch).build();
          OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PushRegistrationWorker.class).setInputData(data).addTag(TAG).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build();
          // APPEND_OR_REPLACE chains this job after any unfinished one of the same name. Runs wait
          // for a connected network and back off exponentially from 30 seconds.
          WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND_OR_REPLACE, work);
      }
    } catch (Exception ignored) {}
  }
  /**
   * True only while the job is not stopped and its input still matches the current token, enable
   * flag, registration id and epoch.
   */
  private boolean current(Context context, String currentToken) {
      return !isStopped() && PushRegistrationPolicy.matches(getInputData().getString("sessionHash"), getInputData().getString("registration"), getInputData().getString("epoch"), currentToken, PushSupport.prefs(context).getBoolean("enabled", false), PushSupport.prefs(context).getString("registration", ""), PushSupport.prefs(context).getString("epoch", ""));
  }
  @Override public Result doWork() {
    Context context = getApplicationContext();
    try {
      String activeToken, fcmToken;
      synchronized(PushSupport.class) {
          activeToken = SessionVaultPlugin.readToken(context);
          // A stale job ends as success rather than retry, so it is dropped.
          if (!current(context, activeToken)) return Result.success();
      }
      // Blocks up to 20 seconds outside the lock. A timeout or fetch error falls to the generic
      // catch and retries.
      fcmToken = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
      synchronized(PushSupport.class) { if (!current(context, SessionVaultPlugin.readToken(context))) return Result.success(); }
      JSONObject body = new JSONObject().put("platform", "android").put("token", fcmToken).put("installationId", PushSupport.installation(context));
      try {
          JSONObject health = PushSupport.apiWithToken(activeToken, "/health", "GET", null);
          // Update-notice settings join the body only when health advertises appUpdatePush. Any
          // error there leaves them out, and registration still proceeds.
          if (health.optJSONObject("features") != null && health.getJSONObject("features").optBoolean("appUpdatePush")) body.put("appUpdate", new JSONObject().put("protocol", 1).put("version", "0.7.1").put("enabled", PushSupport.prefs(context).getBoolean("updates", true)));
      } catch (Exception ignored) {}
      // Uses the token read under the first lock, which the later checks confirmed is still
      // current.
      JSONObject registration = PushSupport.apiWithToken(activeToken, "/push/registrations", "POST", body);
      // The server's id is saved only if the job is still current, so a session change during the
      // request cannot overwrite newer state.
      synchronized(PushSupport.class) { if (current(context, SessionVaultPlugin.readToken(context))) PushSupport.prefs(context).edit().putString("registration", registration.getString("id")).commit(); }
      return Result.success();
    } catch (PushSupport.HttpError error) { return PushRegistrationPolicy.retryStatus(error.status) ? Result.retry() : Result.failure(); }
    catch (Exception error) { return isStopped() ? Result.success() : Result.retry(); }
  }
}
