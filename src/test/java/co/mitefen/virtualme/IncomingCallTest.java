/*
 * Robolectric tests of the full-screen incoming-call screen. Each test posts a ringing notice and
 * opens `IncomingCallActivity` with the extras a call push carries. Its buttons, found by content
 * description, either start `MainActivity` with an answer URL or send a reject signal to the stub
 * `Backend`. The tests also cover the loaded avatar, the ignored back press and the 50-second
 * timeout.
 */
package co.mitefen.virtualme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
  Application app = RuntimeEnvironment.getApplication();
  NotificationManager nm = app.getSystemService(NotificationManager.class);

  @Before public void start() throws Exception { TestSupport.backend(); }

  /**
   * The fromId is "4" followed by the callId, so call "5" comes from caller 45, which is the key
   * the decline test waits for.
   */
  IncomingCallActivity screen(String callId, String media, String url) {
    nm.notify("vme-call-" + callId, Notifier.ID, new Notification.Builder(app, App.CH_CALLS).build());
    return Robolectric.buildActivity(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class)
        .putExtra("callId", callId).putExtra("tag", "vme-call-" + callId).putExtra("fromId", "4" + callId)
        .putExtra("media", media).putExtra("name", "Ana").putExtra("url", url).putExtra("icon", "/ana.png")).setup().get();
  }
  /**
   * Buttons are found by content description. The first match is clicked, so each label must be
   * unique on the screen.
   */
  static void click(IncomingCallActivity a, String label) {
    ArrayList<View> found = new ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.get(0).performClick();
  }
  /**
   * Answering must open `MainActivity` with the answer URL and the "call" flag set.
   */
  void answered(String url) {
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(url, i.getStringExtra("url"));
    assertTrue(i.getBooleanExtra("call", false));
  }

  /**
   * The answer media is appended to the given URL with "&" when it already has a query. With a
   * null or empty URL it is built as "/?call=<id>&answer=". "Solo voz" answers a video call as
   * audio.
   */
  @Test public void answerOpensTheCallAndStopsTheRinging() {
    IncomingCallActivity a = screen("1", "video", null);
    click(a, "Video");
    answered("/?call=1&answer=video");
    assertTrue(a.isFinishing());
    assertEquals(0, nm.getActiveNotifications().length);
    click(screen("2", "video", "/c/2?x=1"), "Solo voz");
    answered("/c/2?x=1&answer=audio");
    click(screen("3", "audio", ""), "Contestar");
    answered("/?call=3&answer=audio");
  }

  @Test public void declineSendsTheRejectSignal() throws Exception {
    IncomingCallActivity a = screen("5", "audio", null);
    click(a, "Rechazar");
    assertTrue(a.isFinishing());
    assertEquals(0, nm.getActiveNotifications().length);
    // The reject is sent asynchronously, and key 45 comes from fromId "4" + "5".
    TestSupport.waitFor(() -> Backend.signals.containsKey(45L));
    assertTrue(Backend.signals.get(45L).get(0).contains("\"callId\":\"5\""));
  }

  @Test public void backIsIgnoredTheScreenClosesAfter50sAndShowsTheAvatar() throws Exception {
    IncomingCallActivity a = screen("6", "audio", null);
    ViewGroup content = a.findViewById(android.R.id.content);
    // The avatar is the second child of the content's first inner layout; the path breaks if that
    // layout changes.
    ImageView avatar = (ImageView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(1);
    // The avatar loads off the main thread, so the looper is idled while polling until the round
    // 30-pixel bitmap appears.
    TestSupport.waitFor(() -> { ShadowLooper.idleMainLooper(); return avatar.getDrawable() instanceof BitmapDrawable
        && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 30; });  // the 40 x 30 avatar, round
    assertEquals(30, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
    a.onBackPressed();
    assertFalse(a.isFinishing());
    // Nothing happens at 49 seconds. The screen closes only once the clock reaches 50.
    shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(49));
    assertFalse(a.isFinishing());
    shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(a.isFinishing());
  }
}
