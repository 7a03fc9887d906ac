/*
 * Robolectric tests of `MainActivity`'s page handling: deep links, which URLs stay in the WebView,
 * downloads, and web permission requests. They also cover file choosing, full-screen video and
 * back, notice clearing on resume, and the bridge's info, settings, saving, screenshot and
 * external-link calls. Each test gets a fresh activity whose WebView is made ready, with its
 * shadow and bridge kept in fields. Activities started at launch are cleared so that `opened()`
 * sees only what the test itself caused.
 */
package co.mitefen.virtualme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
  /**
   * The URL loaded when no usable deep link is given.
   */
  static final String START = App.BASE + "/?source=android-app";
  Application app = RuntimeEnvironment.getApplication();
  NotificationManager nm = app.getSystemService(NotificationManager.class);
  ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
  MainActivity a = c.get();
  ShadowActivity sa = shadowOf(a);
  WebView web = TestSupport.ready(a);
  ShadowWebView sw = shadowOf(web);
  MainActivity.Bridge bridge = TestSupport.bridge(a);
  { shadowOf(app).clearNextStartedActivities(); } // the notification permission asked at launch

  /**
   * Returns and consumes the next started activity, or null when nothing was started.
   */
  Intent opened() { return shadowOf(app).getNextStartedActivity(); }
  /**
   * Launches a separate `MainActivity` with the intent and returns the URL its WebView loaded, so
   * cold-start links can be checked one by one.
   */
  String loaded(Intent i) {
    return shadowOf(TestSupport.web(Robolectric.buildActivity(MainActivity.class, i).setup().get())).getLastLoadedUrl();
  }
  void notice(String tag) { nm.notify(tag, Notifier.ID, new Notification.Builder(app, App.CH_MSG).build()); }

  @Test public void deepLinksOpenInThePage() {
    // A relative "url" extra resolves against `App.BASE`. A VIEW link on the app's host loads as
    // given, and one on another host falls back to `START`.
    assertEquals(App.BASE + "/chat/3", loaded(new Intent().putExtra("url", "/chat/3")));
    assertEquals(App.BASE + "/p/1?x=2", loaded(new Intent(Intent.ACTION_VIEW, Uri.parse(App.BASE + "/p/1?x=2"))));
    assertEquals(START, loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/p/1"))));
    // With the activity already running, a new link is first offered to the page through
    // `vmNativeOpen`. If the callback gets "1", the page handled it and nothing loads; if it gets
    // "null", the URL is loaded natively.
    c.newIntent(new Intent().putExtra("url", "/chat/4"));
    assertTrue(sw.getLastEvaluatedJavascript().contains("vmNativeOpen(" + JSONObject.quote(App.BASE + "/chat/4") + ")"));
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertEquals(START, sw.getLastLoadedUrl());
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertEquals(App.BASE + "/chat/4", sw.getLastLoadedUrl());
    notice("vme-call-2");
    // Opening an answer URL for call 2 removes that call's ringing notice.
    c.newIntent(new Intent().putExtra("url", "/?call=2&answer=audio"));
    assertEquals(0, nm.getActiveNotifications().length);
    // A link to another host is never passed to the page.
    c.newIntent(new Intent().putExtra("url", "https://example.com/x"));
    assertFalse(sw.getLastEvaluatedJavascript().contains("example.com"));
  }

  /**
   * Every method of the proxied request returns the parsed Uri, so only `getUrl()` gives a usable
   * value.
   */
  boolean override(String url) {
    WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (p, m, x) -> Uri.parse(url));
    return sw.getWebViewClient().shouldOverrideUrlLoading(web, r);
  }

  @Test public void onlyTheAppsHostStaysInside() {
    // Pages on the app's host stay in the WebView (false). Download paths on that host and every
    // other host are handed to a VIEW intent (true).
    assertFalse(override(App.BASE + "/feed"));
    assertTrue(override(App.BASE + "/download/app.apk"));
    assertEquals(App.BASE + "/download/app.apk", opened().getDataString());
    assertTrue(override("https://example.com/x"));
    assertEquals("https://example.com/x", opened().getDataString());
    // Once Robolectric resolves activities and none matches, the user gets a toast instead of a
    // crash.
    shadowOf(app).checkActivities(true);
    override("https://example.com/y");
    assertEquals("No hay una app para abrir este enlace", ShadowToast.getTextOfLatestToast());
  }

  @Test public void sameHostDownloadsGoToDownloadManagerWithTheSessionCookie() {
    CookieManager.getInstance().setCookie(App.BASE, "sid=abc");
    // Same-host files go to `DownloadManager`, named after the last path segment and sending the
    // session cookie.
    sw.getDownloadListener().onDownloadStart(App.BASE + "/files/doc.pdf", "ua", null, "application/pdf", 10);
    DownloadManager.Request r = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
    assertEquals("doc.pdf", shadowOf(r).getTitle());
    assertTrue(shadowOf(r).getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
    // Files on another host are opened outside the app.
    sw.getDownloadListener().onDownloadStart("https://example.com/f.zip", "ua", null, "application/zip", 10);
    assertEquals("https://example.com/f.zip", opened().getDataString());
    // An APK under "/download" is opened outside the app even on the app's own host.
    sw.getDownloadListener().onDownloadStart(App.BASE + "/download/virtualme.apk", "ua", null, null, 10);
    assertEquals(App.BASE + "/download/virtualme.apk", opened().getDataString());
  }

  /**
   * A fake web permission request that records what was granted, or whether it was denied.
   */
  static class Request extends PermissionRequest {
    final String origin; final String[] asked; String[] granted; boolean denied;
    Request(String origin, String... asked) { this.origin = origin; this.asked = asked; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return asked; }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { denied = true; }
  }

  @Test public void cameraAndMicrophoneOnlyForTheAppAndOnlyWhatAndroidGranted() {
    String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE, audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    // Granting this first leaves no launch dialog open, so the camera request below is the last
    // one Android records.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // no dialog open at launch
    MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebChromeClient wc = shadowOf(TestSupport.web(m)).getWebChromeClient();
    Request other = new Request("https://example.com", audio), held = new Request(App.BASE, audio);
    // Requests from any origin other than the app's are denied outright.
    wc.onPermissionRequest(other);
    assertTrue(other.denied);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Audio is already held by the app, so it is granted at once without asking Android.
    wc.onPermissionRequest(held);
    assertArrayEquals(new String[]{audio}, held.granted);
    Request older = new Request(App.BASE, video, audio), both = new Request(App.BASE, video, audio);
    // Only the missing camera permission is requested from Android, and the page's request stays
    // open until the answer comes.
    wc.onPermissionRequest(older);
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(m).getLastRequestedPermission().requestedPermissions);
    assertFalse(older.denied);
    // While Android's dialog is open, a new request is answered at once with what is held.
    wc.onPermissionRequest(both);
    // The newer request supersedes the open one: the older request is denied, and the newer one
    // gets only the resources already held.
    assertTrue(older.denied);
    assertArrayEquals(new String[]{audio}, both.granted);
    Request none = new Request(App.BASE, video);
    // A request for nothing the app holds is denied.
    wc.onPermissionRequest(none);
    assertTrue(none.denied);
  }

  /**
   * A minimal chooser spec: only the mode varies, and `createIntent` yields a GET_CONTENT for any
   * type.
   */
  static FileChooserParams params(int mode) {
    return new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
  }

  @Test public void fileChooserAnswersThePage() {
    List<Uri[]> got = new ArrayList<>();
    Uri one = Uri.parse("content://x/1"), two = Uri.parse("content://x/2");
    WebChromeClient wc = sw.getWebChromeClient();
    // Multiple mode sets `EXTRA_ALLOW_MULTIPLE` on the intent wrapped inside the chooser.
    assertTrue(wc.onShowFileChooser(web, got::add, params(FileChooserParams.MODE_OPEN_MULTIPLE)));
    Intent chooser = sa.getNextStartedActivityForResult().intent;
    assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent picks = new Intent();
    picks.setClipData(ClipData.newRawUri("", one));
    picks.getClipData().addItem(new ClipData.Item(two));
    // Picks arrive as `ClipData` and reach the page in order.
    sa.receiveResult(chooser, Activity.RESULT_OK, picks);
    assertArrayEquals(new Uri[]{one, two}, got.get(0));
    wc.onShowFileChooser(web, got::add, params(FileChooserParams.MODE_OPEN));
    // Opening a chooser while one is pending answers the earlier callback with null.
    wc.onShowFileChooser(web, got::add, params(FileChooserParams.MODE_OPEN));
    assertNull(got.get(1));
    // A single pick in the intent's data comes back as a one-element array.
    sa.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
    assertArrayEquals(new Uri[]{one}, got.get(2));
    wc.onShowFileChooser(web, got::add, params(FileChooserParams.MODE_OPEN));
    // Cancelling answers the page with null, giving four callbacks in total.
    sa.receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertEquals(4, got.size());
    assertNull(got.get(3));
  }

  @Test public void fullScreenVideoAndBack() {
    // In an activity whose page was never made ready, back moves the task to the background.
    MainActivity loading = Robolectric.buildActivity(MainActivity.class).setup().get();
    loading.onBackPressed();
    assertTrue(shadowOf(loading).isTaskMovedToBack());
    View video = new View(a);
    boolean[] told = {false};
    // A full-screen view is attached, and back detaches it and calls the page's hide callback.
    sw.getWebChromeClient().onShowCustomView(video, () -> told[0] = true);
    assertNotNull(video.getParent());
    a.onBackPressed();
    assertNull(video.getParent());
    assertTrue(told[0]);
    // The next back asks the page to close its top layer. A "1" means the page closed something,
    // and a "0" sends the app to the background.
    a.onBackPressed();
    assertTrue(sw.getLastEvaluatedJavascript().contains("VMNav.closeTop()"));
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(sa.isTaskMovedToBack());
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(sa.isTaskMovedToBack());
  }

  @Test public void resumeClearsOldNoticesButNotRingingCalls() {
    // One message notice, one call and one group call are posted.
    for (String tag : new String[]{"vme-msg-1", "vme-call-1", "vme-gcall-2"}) notice(tag);
    c.pause();
    assertFalse(App.foreground);
    c.resume();
    assertTrue(App.foreground);
    // Resume leaves the two call notices and clears the "vme-msg" one.
    assertEquals(2, nm.getActiveNotifications().length);
    assertFalse(nm.getActiveNotifications()[0].getTag().startsWith("vme-msg"));
    assertFalse(nm.getActiveNotifications()[1].getTag().startsWith("vme-msg"));
  }

  @Test public void infoReportsThisDevice() throws Exception {
    // "notifications" reads "default" while the app has never asked. It reads "denied" after
    // asking without a grant, and "granted" once the permission is held.
    App.prefs().edit().remove("askedNotif").commit();
    JSONObject o = new JSONObject(bridge.info());
    assertEquals("2.6", o.getString("version"));
    assertEquals(35, o.getInt("sdk"));
    assertEquals(App.prefs().getString("fcm", null), o.getString("fcm"));
    assertEquals("default", o.getString("notifications"));
    assertFalse(o.getBoolean("batteryFree"));
    assertFalse(o.getBoolean("inCall"));
    App.prefs().edit().putBoolean("askedNotif", true).commit();
    assertEquals("denied", new JSONObject(bridge.info()).getString("notifications"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // "batteryFree" follows whether the package ignores battery optimizations.
    shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    o = new JSONObject(bridge.info());
    assertEquals("granted", o.getString("notifications"));
    assertTrue(o.getBoolean("batteryFree"));
  }

  @Test public void notificationPermissionAndSettingsScreens() {
    // Without a rationale Android would not show the dialog again, so the app opens its
    // notification settings instead.
    bridge.requestNotifications(); // asked at launch and no rationale: Android will not ask again
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened().getAction());
    // With a rationale allowed, a new permission request is made and no screen is opened.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
    ShadowActivity.PermissionsRequest launch = sa.getLastRequestedPermission();
    bridge.requestNotifications();
    assertNotSame(launch, sa.getLastRequestedPermission());
    assertNull(opened());
    // "battery" opens the ignore-optimizations request for this package. "fullscreen" opens the
    // full-screen-intent setting, and anything else opens the app details.
    bridge.openSettings("battery");
    Intent battery = opened();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals("package:co.mitefen.virtualme", battery.getDataString());
    bridge.openSettings("fullscreen");
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened().getAction());
    bridge.openSettings("other");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().getAction());
  }

  /** The first item inserted into the images collection. */
  ByteArrayOutputStream firstImage() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stream is registered under id 1 of the images collection, so bytes written to the first
    // inserted item can be read back.
    shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), out);
    return out;
  }
  /**
   * Returns the values of the i-th insert made through the content resolver.
   */
  ContentValues inserted(int i) { return shadowOf(a.getContentResolver()).getInsertStatements().get(i).getContentValues(); }

  @Test public void chunkedSaveLandsInTheGallery() {
    ByteArrayOutputStream out = firstImage();
    // A save is opened with a name and MIME type. Each chunk is Base64 that is decoded and
    // appended, here "ab" then "cd".
    String id = bridge.saveStart("my pic.jpg", "image/jpeg");
    assertTrue(bridge.saveChunk(id, Base64.encodeToString("ab".getBytes(), 0)));
    assertTrue(bridge.saveChunk(id, Base64.encodeToString("cd".getBytes(), 0)));
    // The space in the name becomes "_". Images go under "Pictures", and the item stays pending
    // until `saveEnd`.
    assertEquals("my_pic.jpg", inserted(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("Pictures/Virtual ME", inserted(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(1, (int) inserted(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    // `saveEnd` writes the content and clears the pending flag.
    assertTrue(bridge.saveEnd(id));
    assertEquals("abcd", out.toString());
    assertEquals(0, (int) shadowOf(a.getContentResolver()).getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    // A finished or unknown id is rejected.
    assertFalse(bridge.saveEnd(id));
    assertFalse(bridge.saveChunk("unknown", ""));
    bridge.saveStart("clip.mp4", "video/mp4");
    // Video types go under "Movies".
    assertEquals("Movies/Virtual ME", inserted(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
  }

  @Test public void screenshotIsSavedAsJpeg() throws Exception {
    ByteArrayOutputStream out = firstImage();
    // The capture completes asynchronously, and the page is told through `vmShotDone`.
    bridge.captureScreen("shot.jpg");
    TestSupport.waitFor(() -> { ShadowLooper.idleMainLooper(); return String.valueOf(sw.getLastEvaluatedJavascript()).contains("vmShotDone"); });
    assertTrue(sw.getLastEvaluatedJavascript().contains("vmShotDone(true)"));
    // The written bytes begin with the JPEG start-of-image marker FF D8.
    assertEquals((byte) 0xFF, out.toByteArray()[0]);
    assertEquals((byte) 0xD8, out.toByteArray()[1]);
    // This activity is created but never laid out, so its capture must fail and report false.
    MainActivity unsized = Robolectric.buildActivity(MainActivity.class).create().get();
    TestSupport.ready(unsized);
    TestSupport.bridge(unsized).captureScreen("x.jpg");
    assertTrue(shadowOf(TestSupport.web(unsized)).getLastEvaluatedJavascript().contains("vmShotDone(false)"));
  }

  @Test public void openExternalOnlyForWebMailAndPhone() {
    // Web and telephone links are opened outside the app.
    bridge.openExternal("https://example.com/a");
    assertEquals("https://example.com/a", opened().getDataString());
    bridge.openExternal("tel:123");
    assertEquals("tel:123", opened().getDataString());
    // A file URI starts nothing.
    bridge.openExternal("file:///sdcard/x");
    assertNull(opened());
  }

  @Test public void renderProcessGoneLoadsTheStartPageInANewWebView() {
    // When the render process dies, the old WebView is destroyed and replaced. The new one loads
    // `START`, and a bridge is available again.
    sw.getWebViewClient().onRenderProcessGone(web, null);
    WebView fresh = TestSupport.web(a);
    assertNotSame(web, fresh);
    assertTrue(sw.wasDestroyCalled());
    assertEquals(START, shadowOf(fresh).getLastLoadedUrl());
    assertNotNull(TestSupport.bridge(a));
  }
}
