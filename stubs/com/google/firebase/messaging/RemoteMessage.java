package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage, made from the Bundle in which FCM delivers a push.
 * getData() is the push's data: its string entries, less FCM's own keys ("from", "google.*",
 * "gcm.*").
 */
public class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String k : bundle.keySet()) {
      Object v = bundle.get(k);
      if (v instanceof String && !k.equals("from") && !k.startsWith("google.") && !k.startsWith("gcm."))
        data.put(k, (String) v);
    }
    return data;
  }
}
