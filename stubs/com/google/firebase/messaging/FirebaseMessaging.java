package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseMessaging: getToken() completes with this install's token, made
 * once at random and kept in the app's storage.
 */
public class FirebaseMessaging {
  private final SharedPreferences store;

  private FirebaseMessaging(SharedPreferences store) { this.store = store; }

  public static FirebaseMessaging getInstance() {
    Context c = FirebaseApp.getInstance().getApplicationContext();
    return new FirebaseMessaging(c.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE));
  }

  /**
   * Completes at once with a random token kept locally, unlike FCM, whose token comes from its
   * server.
   */
  public synchronized Task<String> getToken() {
    String token = store.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "");
      store.edit().putString("token", token).apply();
    }
    return new Task<>(token);
  }
}
