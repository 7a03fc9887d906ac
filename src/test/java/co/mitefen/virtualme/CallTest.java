/*
 * Robolectric tests of call state driven through `MainActivity.Bridge`. `callStarted` and
 * `callEnded` switch `App.inCall`, the keep-screen-on flag, the audio mode and `CallService`
 * together. `AudioRouter` picks the audio route as communication devices appear and disappear, and
 * holds a proximity wake lock only on the earpiece. Screen sharing asks for the user's consent and
 * reports the outcome to the page. Every field is rebuilt per test, with a fresh activity and
 * bridge.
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
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
  Application app = RuntimeEnvironment.getApplication();
  AudioManager am = app.getSystemService(AudioManager.class);
  ShadowAudioManager sam = shadowOf(am);
  MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
  MainActivity.Bridge bridge = TestSupport.bridge(a);

  /**
   * `App.inCall` and `AudioRouter`'s state are static, so every test ends the call to keep the
   * next test from starting inside one.
   */
  @After public void end() { bridge.callEnded(); }

  static AudioDeviceInfo device(int type) {
    return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
  }
  /**
   * Reads the window flags directly, because `FLAG_KEEP_SCREEN_ON` is the only sign that the
   * activity holds the screen on.
   */
  boolean keepsScreenOn() {
    return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test public void callStartedAndEnded() {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // A ringing notice is posted first, to show that starting the call clears it.
    nm.notify("vme-call-1", Notifier.ID, new Notification.Builder(app, App.CH_CALLS).build());
    bridge.callStarted("video");
    assertTrue(App.inCall);
    assertEquals(0, nm.getActiveNotifications().length);
    assertTrue(keepsScreenOn());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    // A video call starts on the speaker when no accessory is present.
    assertEquals("speaker", AudioRouter.current());
    // `callStarted` only requests `CallService`, so the recorded intent is replayed through a
    // built service to inspect its foreground notice.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CallService.class.getName(), started.getComponent().getClassName());
    CallService s = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
    assertEquals("Videollamada en curso", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    // While a call is running, pausing the activity must not pause the WebView.
    a.onPause();
    assertFalse(shadowOf(TestSupport.web(a)).wasOnPauseCalled());

    bridge.callEnded();
    assertFalse(App.inCall);
    assertFalse(keepsScreenOn());
    assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    // Ending the call must stop `CallService` and put the audio mode and screen flag back.
    assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  /**
   * Reads `AudioRouter`'s private static "proximity" field by reflection; a null value means the
   * lock was never created.
   */
  boolean proximityHeld() {
    PowerManager.WakeLock w = ReflectionHelpers.getStaticField(AudioRouter.class, "proximity");
    return w != null && w.isHeld();
  }
  /**
   * Adds or removes a device and notifies listeners. The main looper is then idled so that
   * `AudioRouter`'s callbacks run before the next assertion.
   */
  void plug(AudioDeviceInfo d, boolean in) {
    if (in) sam.addAvailableCommunicationDevice(d, true); else sam.removeAvailableCommunicationDevice(d, true);
    ShadowLooper.idleMainLooper();
  }

  /**
   * For an audio call, the earpiece is the default and holds the proximity lock. Bluetooth takes
   * over when it appears and drops the lock, and the earpiece returns when Bluetooth leaves.
   */
  @Test public void audioRoutesFollowAccessoriesAndTheUsersChoice() throws Exception {
    AudioDeviceInfo bt = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    sam.setAvailableCommunicationDevices(new ArrayList<>(List.of(
        device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))));
    // The proximity wake-lock level is marked as supported so the router can hold it on the
    // earpiece.
    shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    bridge.callStarted("audio");
    assertEquals("earpiece", AudioRouter.current());
    assertTrue(proximityHeld());
    plug(bt, true);
    JSONObject r = new JSONObject(bridge.audioRoutes());
    assertEquals("bluetooth", r.getString("current"));
    // Routes are listed as built-ins first (speaker, earpiece), then the accessory.
    assertEquals("[speaker, earpiece, bluetooth]", List.of(0, 1, 2).stream()
        .map(i -> r.optJSONArray("routes").optJSONObject(i).optString("id")).toList().toString());
    assertFalse(proximityHeld());
    plug(bt, false);
    assertEquals("earpiece", AudioRouter.current());
    assertEquals("speaker", bridge.setAudioRoute("speaker"));
    // `setAudioRoute` returns the route actually in use, so asking for a missing Bluetooth device
    // leaves "speaker".
    assertEquals("speaker", bridge.setAudioRoute("bluetooth")); // none left: the route really reached
    assertFalse(proximityHeld());
    plug(wired, true);
    assertEquals("wired", AudioRouter.current());
    // A plugged wired headset takes over and is listed third, with the device's product name as
    // its detail.
    JSONObject w = new JSONObject(bridge.audioRoutes()).getJSONArray("routes").getJSONObject(2);
    assertEquals("wired", w.getString("id"));
    assertEquals(String.valueOf(wired.getProductName()), w.getString("detail"));
  }

  /**
   * In a video call a BLE headset counts as "bluetooth". When it leaves, the route falls back to
   * the speaker, not the earpiece.
   */
  @Test public void videoCallFallsBackToTheSpeakerWithoutProximity() {
    AudioDeviceInfo bt = device(AudioDeviceInfo.TYPE_BLE_HEADSET);
    sam.setAvailableCommunicationDevices(new ArrayList<>(List.of(
        device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), bt)));
    bridge.callStarted("video");
    assertEquals("bluetooth", AudioRouter.current());
    plug(bt, false);
    assertEquals("speaker", AudioRouter.current());
    // The proximity level is never marked as supported in this test, so choosing the earpiece
    // holds no lock.
    assertEquals("earpiece", bridge.setAudioRoute("earpiece"));
    assertFalse(proximityHeld());
  }

  /**
   * `screenStart` opens Android's consent screen through an activity result. A cancelled result
   * reports "denied" to the page.
   */
  @Test public void screenSharingAsksConsentAndReportsDenied() {
    bridge.screenStart(2000, 0);
    ShadowActivity sa = shadowOf(a);
    TestSupport.ready(a);
    Intent consent = sa.getNextStartedActivityForResult().intent;
    sa.receiveResult(consent, Activity.RESULT_CANCELED, null);
    assertTrue(shadowOf(TestSupport.web(a)).getLastEvaluatedJavascript().contains("VMScreen._state(\"denied\")"));
    // The asked size and rate are not passed through as given: 100 and 99 reach `ScreenService` as
    // a width of 360 and 15 fps.
    bridge.screenStart(100, 99);
    sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(360, start.getIntExtra("w", 0));
    assertEquals(15, start.getIntExtra("fps", 0));
    ScreenService s = Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 1).get();
    // The sharing notice uses id 78 and the media-projection service type.
    assertEquals(78, shadowOf(s).getLastForegroundNotificationId());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, s.getForegroundServiceType());
    // With the empty result intent, the page's last state is still "denied" and the service has
    // stopped itself.
    assertTrue(shadowOf(TestSupport.web(a)).getLastEvaluatedJavascript().contains("VMScreen._state(\"denied\")"));
    assertTrue(shadowOf(s).isStoppedBySelf());
    // `screenStop` sends the service a stop intent, which also makes it stop itself.
    bridge.screenStop();
    Intent stop = shadowOf(app).getNextStartedService();
    assertTrue(shadowOf(Robolectric.buildService(ScreenService.class, stop).create().startCommand(0, 2).get()).isStoppedBySelf());
    // `FLAG_NO_CREATE` returns only an existing `PendingIntent` with request code 79 and an equal
    // intent. A non-null result therefore shows that the notice's stop action uses this same
    // intent.
    PendingIntent action = PendingIntent.getService(app, 79, stop, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    assertNotNull(action); // the notice's stop action
  }
}
