/*
 * Robolectric tests of incoming pushes handled by `FcmService` and drawn by `Notifier`. `push()`
 * turns key/value pairs into a `RemoteMessage`. `shown()` reads the notice by tag, since every
 * notice uses `Notifier.ID`. The push "kind" picks the channel and, for calls, a CallStyle notice
 * with answer, decline and full-screen intents. "call-cancel" and "call-taken" remove the ringing
 * notice, close the call screen and may leave a follow-up notice. `App.foreground` and
 * `App.inCall` decide what is drawn, so they are reset before each test.
 */
package co.mitefen.virtualme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  Application app = RuntimeEnvironment.getApplication();
  ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

  @Before public void start() throws Exception {
    TestSupport.backend();
    // Both flags are static and may be left set by another test.
    App.foreground = false; // no MainActivity is resumed here
    App.inCall = false;
  }

  /**
   * Takes alternating keys and values, for example ("kind", "call") becomes kind=call, and
   * delivers them through a fresh `FcmService`.
   */
  void push(String... kv) {
    Bundle b = new Bundle();
    for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
    Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(b));
  }
  /**
   * Returns null when no notice with that tag is showing.
   */
  Notification shown(String tag) { return nm.getNotification(tag, Notifier.ID); }
  static Intent saved(PendingIntent pi) { return shadowOf(pi).getSavedIntent(); }

  @Test public void messagePushShowsWithAvatarAndOpensItsUrl() {
    push("kind", "message", "tag", "vme-msg-1", "title", "Ana", "body", "Hola", "icon", "/ana.png", "url", "/chat/1");
    Notification n = shown("vme-msg-1");
    assertEquals("messages_v1", n.getChannelId());
    assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hola", n.extras.getString(Notification.EXTRA_TEXT));
    // The "icon" path is fetched and used as the large icon.
    assertNotNull(n.getLargeIcon());
    // Tapping the notice opens `MainActivity` at the push's "url".
    MainActivity a = Robolectric.buildActivity(MainActivity.class, saved(n.contentIntent)).setup().get();
    assertEquals(App.BASE + "/chat/1", shadowOf(TestSupport.web(a)).getLastLoadedUrl());
  }

  @Test public void channelByKindAndNothingDrawnInFront() {
    // A "like" goes to the social channel. A push with no kind defaults to the messages channel.
    push("kind", "like", "tag", "t-like");
    push("tag", "t-none");
    assertEquals("social_v1", shown("t-like").getChannelId());
    assertEquals("messages_v1", shown("t-none").getChannelId());
    // While the app is in front, message, follow and call pushes draw nothing, but a "test" push
    // is still shown.
    App.foreground = true;
    push("kind", "message", "tag", "f-msg");
    push("kind", "follow", "tag", "f-follow");
    push("kind", "call", "tag", "vme-call-f", "callId", "f");
    push("kind", "test", "tag", "f-test");
    assertNull(shown("f-msg"));
    assertNull(shown("f-follow"));
    assertNull(shown("vme-call-f"));
    assertNotNull(shown("f-test"));
  }

  @Test public void callPushRingsWithCallStyleAndFullScreenScreen() {
    push("kind", "call", "tag", "vme-call-5", "callId", "5", "fromId", "42", "title", "📹 Videollamada de Ana", "icon", "/ana.png");
    Notification n = shown("vme-call-5");
    assertEquals("calls_v1", n.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, n.category);
    // Decline goes to `CallActionReceiver`.
    Intent decline = saved(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
    assertEquals(CallActionReceiver.DECLINE, decline.getAction());
    Intent answer = saved(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
    // With no "media" key, the camera emoji in the title makes the call a video call, and the
    // answer URL is built from the callId.
    assertEquals("/?call=5&answer=video", answer.getStringExtra("url"));
    // The full-screen intent opens `IncomingCallActivity` with the caller name taken from the
    // title, the media and fromId.
    Intent screen = saved(n.fullScreenIntent);
    assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("Ana", screen.getStringExtra("name"));
    assertEquals("video", screen.getStringExtra("media"));
    assertEquals("42", screen.getStringExtra("fromId"));
  }

  @Test public void callRules() {
    // "fromName" wins. Otherwise the name is the text after "Llamada de " or "Llamada en " in the
    // title, then the whole title, then "Virtual ME".
    assertEquals("Eva", Notifier.callerName(Map.of("fromName", "Eva", "title", "Llamada de Ana")));
    assertEquals("Ana", Notifier.callerName(Map.of("title", "Llamada de Ana")));
    assertEquals("Amigos", Notifier.callerName(Map.of("title", "Llamada en Amigos")));
    assertEquals("Hola", Notifier.callerName(Map.of("title", "Hola")));
    assertEquals("Virtual ME", Notifier.callerName(Map.of()));
    assertEquals("video", Notifier.media(Map.of("media", "video", "title", "x")));
    // An explicit media other than "video" gives audio even with a camera title, and a plain title
    // gives audio.
    assertEquals("audio", Notifier.media(Map.of("media", "screen", "title", "📹")));
    assertEquals("audio", Notifier.media(Map.of("title", "Llamada")));
    // The answer is appended with "&" or "?" as the URL needs. An empty URL becomes
    // "/?call=<callId>&answer=…".
    assertEquals("/c?id=1&answer=audio", Notifier.answerUrl(Map.of("url", "/c?id=1"), "audio"));
    assertEquals("/c?answer=audio", Notifier.answerUrl(Map.of("url", "/c"), "audio"));
    assertEquals("/?call=9&answer=video", Notifier.answerUrl(Map.of("url", "", "callId", "9"), "video"));
  }

  @Test public void callCancelLeavesAMissedCallNoticeAndStopsRinging() {
    push("kind", "call", "tag", "vme-call-6", "callId", "6", "fromName", "Ana");
    Activity screen = Robolectric.buildActivity(IncomingCallActivity.class, saved(shown("vme-call-6").fullScreenIntent)).setup().get();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestSupport.ready(a);
    // The cancel removes the ringing notice, posts a "-missed" notice under the same tag, closes
    // the call screen and stops the ringing in the page.
    push("kind", "call-cancel", "tag", "vme-call-6", "callId", "6");
    assertNull(shown("vme-call-6"));
    assertEquals("Llamada perdida", shown("vme-call-6-missed").extras.getString(Notification.EXTRA_TITLE));
    // The caller's name was known from "fromName", so the missed notice names them.
    assertEquals("Ana te llamó", shown("vme-call-6-missed").extras.getString(Notification.EXTRA_TEXT));
    assertTrue(screen.isFinishing());
    assertTrue(shadowOf(TestSupport.web(a)).getLastEvaluatedJavascript().contains("stopRingingFor(\"6\"||null,\"ended\")"));
    // This cancel carries no name, so the missed notice uses the generic text.
    push("kind", "call-cancel", "tag", "vme-call-6", "callId", "6");
    assertEquals("No alcanzaste a contestar", shown("vme-call-6-missed").extras.getString(Notification.EXTRA_TEXT));
    // A tag-less call rings under "vme-call", and its cancel leaves "vme-call-missed".
    push("kind", "call", "callId", "10"); // no tag: shown under "vme-call"
    push("kind", "call-cancel", "callId", "10");
    assertNull(shown("vme-call"));
    assertNotNull(shown("vme-call-missed"));
  }

  @Test public void callTakenElsewhereClosesTheRingingAndTellsWhenIdle() {
    push("kind", "call", "tag", "vme-call-7", "callId", "7");
    Activity screen = Robolectric.buildActivity(IncomingCallActivity.class, saved(shown("vme-call-7").fullScreenIntent)).setup().get();
    // A call answered on another device closes the ringing notice and screen and leaves a "-taken"
    // notice.
    push("kind", "call-taken", "tag", "vme-call-7", "callId", "7");
    assertNull(shown("vme-call-7"));
    assertTrue(screen.isFinishing());
    assertEquals("Llamada contestada en otro dispositivo", shown("vme-call-7-taken").extras.getString(Notification.EXTRA_TITLE));
    push("kind", "call", "callId", "11"); // no tag: shown under "vme-call"
    push("kind", "call-taken", "callId", "11");
    assertNull(shown("vme-call"));
    // No "-taken" notice is left while a call is running or while the app is in front.
    App.inCall = true;
    push("kind", "call-taken", "tag", "vme-call-8", "callId", "8");
    App.inCall = false;
    App.foreground = true;
    push("kind", "call-taken", "tag", "vme-call-9", "callId", "9");
    assertNull(shown("vme-call-8-taken"));
    assertNull(shown("vme-call-9-taken"));
  }
}
