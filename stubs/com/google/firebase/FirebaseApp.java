package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's FirebaseApp (the real SDK and its server are Google's). The default app
 * exists, as after the real SDK's start-up, when the app's google_app_id string is not empty.
 */
public class FirebaseApp {
  private static FirebaseApp app;
  private final Context context;

  private FirebaseApp(Context context) { this.context = context; }

  /**
   * The default app is made only inside getApps, so getInstance throws until getApps has run,
   * unlike the real SDK, which makes it at start-up.
   */
  public static synchronized List<FirebaseApp> getApps(Context c) {
    if (app == null) {
      int id = c.getResources().getIdentifier("google_app_id", "string", c.getPackageName());
      if (id != 0 && !c.getString(id).isEmpty()) app = new FirebaseApp(c.getApplicationContext());
    }
    List<FirebaseApp> apps = new ArrayList<>();
    if (app != null) apps.add(app);
    return apps;
  }

  public static synchronized FirebaseApp getInstance() {
    if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
    return app;
  }

  public Context getApplicationContext() { return context; }
}
