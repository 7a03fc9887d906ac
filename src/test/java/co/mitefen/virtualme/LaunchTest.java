/*
 * Robolectric test of a cold start from the launcher. It checks the four notification channels and
 * their importance, and the start page loaded with its source marker. It also checks that
 * notification permission is asked, and that the push token is stored and reported through the
 * bridge's `info()`.
 */
package co.mitefen.virtualme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launchOpensStartPageWithBridgeAndToken() throws Exception {
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Calls and messages use high importance, social notices default, and ongoing notices low.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("calls_v1").getImportance());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("messages_v1").getImportance());
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("social_v1").getImportance());
    assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("ongoing_v1").getImportance());

    // The real launcher intent from the manifest is used, so no deep link is present and the start
    // page must load.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("co.mitefen.virtualme");
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    ShadowWebView sw = shadowOf(TestSupport.web(a));
    assertEquals(App.BASE + "/?source=android-app", sw.getLastLoadedUrl());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    // A token is already stored right after launch, and `info()` must report the same one with
    // "fcmReady" true.
    String tok = App.prefs().getString("fcm", "");
    assertFalse(tok.isEmpty());
    JSONObject info = new JSONObject(TestSupport.bridge(a).info());
    assertEquals(tok, info.getString("fcm"));
    assertTrue(info.getBoolean("fcmReady"));
  }
}
