/*
 * Robolectric tests of how the app talks to the stub Backend: a refreshed push token, declining a
 * call from its notification, and fetching a caller avatar. Before each test
 * `TestSupport.backend()` runs, and the assertions then read what `Backend` recorded.
 * `Backend.tokens` holds the registered tokens, `Backend.log` one line per request, and
 * `Backend.signals` the call signal bodies keyed by the numeric receiver id.
 */
package co.mitefen.virtualme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
  Application app = RuntimeEnvironment.getApplication();

  @Before public void start() throws Exception { TestSupport.backend(); }

  /**
   * One new token must land in three places: the "fcm" preference, a `vmNativeToken` call
   * evaluated in the page, and a registration request to the backend.
   */
  @Test public void newTokenIsStoredToldToThePageAndRegistered() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The page is made ready before the token arrives, because the check on the evaluated
    // JavaScript expects the token to reach it.
    TestSupport.ready(a);
    // The session cookie is set before the service runs, so the registration request can carry it
    // and its log line ends with "cookie=sid=16".
    CookieManager.getInstance().setCookie(App.BASE, "sid=16");
    Robolectric.buildService(FcmService.class).create().get().onNewToken("tok-16");
    assertEquals("tok-16", App.prefs().getString("fcm", null));
    assertTrue(shadowOf(TestSupport.web(a)).getLastEvaluatedJavascript().contains("vmNativeToken(\"tok-16\")"));
    assertTrue(Backend.tokens.get("tok-16").contains("Android"));
    // The registration must name the token, set "replaceWebPush" to true, and send the page's
    // cookie.
    assertTrue(Backend.log.stream().anyMatch(l -> l.contains("tok-16") && l.contains("\"replaceWebPush\":true") && l.endsWith("cookie=sid=16")));
  }

  /**
   * Four ringing notices share `Notifier.ID` and differ only by tag. Declining any of them removes
   * its notice, but only the 1-to-1 call from numeric caller 7 produces a reject signal.
   */
  @Test public void declineFromTheNotificationSendsTheRejectSignal() throws Exception {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    for (String tag : new String[]{"vme-gcall-9", "vme-call-x", "vme-call-7", "vme-call"})
      nm.notify(tag, Notifier.ID, new Notification.Builder(app, App.CH_CALLS).build());
    decline("vme-gcall-9", "9");   // group call: no 1-to-1 reject
    decline("vme-call-x", "ana");  // caller id not a number: no signal
    decline("vme-call-7", "7");
    decline(null, "ana");          // a call pushed without a tag rings under "vme-call"
    // The signal is sent asynchronously, so the test polls until the backend has recorded it.
    TestSupport.waitFor(() -> Backend.signals.containsKey(7L));
    String body = Backend.signals.get(7L).get(0);
    // The raw body is checked because a JSON parse would hide whether "to" was sent as a number or
    // as the string "7".
    assertTrue(body.contains("\"to\":7,")); // a number
    JSONObject s = new JSONObject(body);
    assertEquals("c-vme-call-7", s.getString("callId"));
    assertEquals("reject", s.getString("kind"));
    assertFalse(Backend.signals.containsKey(9L));
    // No notice is left, including the tag-less one that had been posted under "vme-call".
    assertEquals(0, nm.getActiveNotifications().length);
  }

  /**
   * Builds the same DECLINE broadcast a notification action would send. The callId is "c-" plus
   * the tag, so the signal shows which notice produced it; for example, tag "vme-call-7" gives
   * "c-vme-call-7".
   */
  private void decline(String tag, String fromId) {
    new CallActionReceiver().onReceive(app, new Intent(CallActionReceiver.DECLINE)
        .putExtra("tag", tag).putExtra("callId", "c-" + tag).putExtra("fromId", fromId));
  }

  /**
   * The 40 x 30 test image comes back as a 30 x 30 bitmap cut to the shorter side. A path the
   * backend does not serve yields null.
   */
  @Test public void avatarIsACircleOfTheShorterSide() {
    Bitmap b = Net.avatar("/ana.png"); // 40 x 30
    assertEquals(30, b.getWidth());
    assertEquals(30, b.getHeight());
    assertNull(Net.avatar("/none.png"));
    // An absolute URL on another host also yields null, and the unchanged log size shows that no
    // request was made for it.
    int requests = Backend.log.size();
    assertNull(Net.avatar("http://127.0.0.1/ana.png"));
    assertEquals(requests, Backend.log.size());
  }
}
