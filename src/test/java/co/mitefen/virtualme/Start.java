package co.mitefen.virtualme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app as Android does, under Robolectric (App, then MainActivity from the
 * launcher intent), and prints what it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    // Must run before the activity is built, since setup() below starts the app and its page.
    TestSupport.backend();
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() drives the activity through create, start, resume and visible, so the WebView and
    // its bridge exist when they are read below.
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    System.out.println("page loaded: " + shadowOf(TestSupport.web(a)).getLastLoadedUrl());
    for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels())
      System.out.println("channel: " + c.getId() + " \"" + c.getName() + "\" importance " + c.getImportance());
    String token = App.prefs().getString("fcm", "");
    System.out.println("fcm token: " + token);
    // FCM's host hands a new install's token to the app, which registers it with the backend.
    Robolectric.buildService(FcmService.class).create().get().onNewToken(token);
    System.out.println("VMNative.info(): " + TestSupport.bridge(a).info());
  }
}
