package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service: the push service that would call it can't be had
 * here, so its callbacks are called by whoever delivers a message or a new token.
 */
public abstract class FirebaseMessagingService extends Service {
  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override public IBinder onBind(Intent intent) { return null; }
}
