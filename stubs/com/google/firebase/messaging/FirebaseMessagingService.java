package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService. FCM's host delivers a new token and each push
 * by calling onNewToken and onMessageReceived; here the tests and the README's example do that.
 */
public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override public IBinder onBind(Intent intent) { return null; }
}
