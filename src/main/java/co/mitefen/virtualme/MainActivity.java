/*
 * Hosts the app's web client in a full-screen WebView and links it to Android features. onCreate
 * builds the WebView and loads a start address taken from the launching intent, then asks for
 * notification permission and fetches the FCM token. onNewIntent routes later links into the page
 * that is already loaded. Page script calls native code through the Bridge object registered as
 * VMNative. Native code calls back into the page through evalJs, which runs nothing until a page
 * has finished loading. Static helpers find the live activity through a weak reference, and call
 * state in App.inCall is set by callStarted and cleared by endCall.
 */
package co.mitefen.virtualme;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes that tell results apart in onRequestPermissionsResult and onActivityResult, so
     * each value must stay distinct.
     */
    private static final int REQ_NOTIF = 43, REQ_MEDIA = 42, REQ_FILE = 41, REQ_SCREEN = 44;
    /**
     * Most recently created activity, used by the static helpers to reach the page. It is held
     * weakly so a finished activity can still be collected, and onDestroy clears it only while it
     * still points at that same instance.
     */
    private static WeakReference<MainActivity> current = new WeakReference<MainActivity>(null);

    private FrameLayout root;
    private WebView web;
    /**
     * customView and customCb hold the full-screen video view shown by the WebView until
     * hideCustom removes it.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCb;
    /**
     * A web camera or microphone request waiting on the system permission dialog; only one is kept
     * at a time.
     */
    private PermissionRequest pendingPerm;
    /**
     * WebView callback for an open file chooser; it is answered once in onActivityResult and then
     * cleared.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Size and rate from the last screenStart call, already clamped, and read when the capture
     * consent result arrives.
     */
    private int screenW = 720, screenFps = 8;
    /**
     * Set by onPageFinished and reset whenever a WebView is created; it gates evalJs and in-page
     * navigation.
     */
    private boolean pageReady = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        current = new WeakReference<MainActivity>(this);
        getWindow().setStatusBarColor(0xFF0B1120);
        getWindow().setNavigationBarColor(0xFF020617);
        // A call intent makes the window show over the lock screen and turn the screen on before
        // the content is built.
        if (getIntent().getBooleanExtra("call", false)) showOverLock(true);
        stopRingingIfAnswer(getIntent());
        root = new FrameLayout(this);
        setContentView(root);
        createWebView();
        web.loadUrl(startUrl(getIntent()));
        askNotifications();
        fetchToken();
    }

    /**
     * Picks the first page in order. A url extra starting with "/" is joined to App.BASE, so
     * "/chat" becomes App.BASE + "/chat". Otherwise intent data on App.HOST is used unchanged, and
     * otherwise the home page with a source tag loads. A full address in the url extra is ignored
     * here.
     */
    private String startUrl(Intent i) {
        String nav = i == null ? null : i.getStringExtra("url");
        if (nav != null && nav.startsWith("/")) return App.BASE + nav;
        Uri d = i == null ? null : i.getData();
        if (d != null && App.HOST.equals(d.getHost())) return d.toString();
        return App.BASE + "/?source=android-app";
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if (i.getBooleanExtra("call", false)) showOverLock(true);
        stopRingingIfAnswer(i);
        String nav = i.getStringExtra("url");
        // A full address in the url extra is followed only on App.HOST, as deep links are.
        if (nav != null && !nav.startsWith("/") && !App.HOST.equals(Uri.parse(nav).getHost())) nav = null;
        // With no usable url extra, an App.HOST data link is taken instead.
        if (nav == null && i.getData() != null && App.HOST.equals(i.getData().getHost()))
            nav = i.getData().toString();
        if (nav == null) return;
        if (nav.startsWith("/")) nav = App.BASE + nav;
        // Once a page has loaded, the link is handed to the running client so its state is kept.
        if (pageReady) {
            // deep link minimizado o app ya abierta: navegar dentro del WebView
            final String target = nav;
            // The script yields 1 only when vmNativeOpen exists and was called; any other result
            // reloads the WebView at the target. JSONObject.quote turns the address into a
            // JavaScript string literal.
            web.evaluateJavascript("window.vmNativeOpen ? (vmNativeOpen(" + JSONObject.quote(nav) + "), 1) : 0",
                v -> { if (!"1".equals(v)) web.loadUrl(target); });
        } else {
            // Before the first page finishes, the client's handler may not exist yet, so the
            // address is loaded directly.
            web.loadUrl(nav);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        App.foreground = true;
        if (web != null) web.onResume();
        // limpiar pushes nativos viejos al verse en pantalla (quedan los de llamada que timbran)
        try {
            android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
            // Cancels shown notifications whose tag lacks the call prefixes, so ringing calls
            // remain; untagged notifications are also left alone. Failures are ignored because
            // this cleanup is not required.
            for (android.service.notification.StatusBarNotification sn : nm.getActiveNotifications()) {
                String t = sn.getTag();
                if (t != null && !t.startsWith("vme-call-") && !t.startsWith("vme-gcall-")) nm.cancel(t, sn.getId());
            }
        } catch (Exception ignored) { }
    }
    @Override protected void onPause() {
        super.onPause();
        App.foreground = false;
        // Writes cookies to disk so the login survives if the process is killed in the background.
        CookieManager.getInstance().flush();
        if (web != null && !App.inCall) web.onPause(); // en llamada el WebView sigue (audio/pantalla)
    }
    @Override protected void onDestroy() {
        // Clears the shared reference only if no newer instance has replaced it.
        if (current.get() == this) current = new WeakReference<MainActivity>(null);
        // An activity closing mid-call still stops the screen, audio and call services.
        if (App.inCall) endCall();
        // The WebView leaves the view tree before it is destroyed.
        if (web != null) { root.removeView(web); web.destroy(); }
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Full-screen video is closed first by telling the WebView and then removing the view.
        if (customView != null) { customCb.onCustomViewHidden(); hideCustom(); return; }
        // Before any page has loaded, there is no client to ask, so the task goes to the
        // background.
        if (!pageReady) { moveTaskToBack(true); return; }
        // primero deja que la PWA cierre su capa superior; si no, minimiza en vez de salir
        web.evaluateJavascript("(window.VMNav && VMNav.closeTop()) ? 1 : 0",
            v -> { if (!"1".equals(v)) moveTaskToBack(true); });
    }

    /* ---------- ciclo de llamada ---------- */
    private void stopRingingIfAnswer(Intent i) {
        // An answer link stops every ringing call notification.
        String url = i == null ? null : i.getStringExtra("url");
        if (url != null && url.contains("answer=")) Notifier.cancelAllCalls(this);
    }
    private void showOverLock(boolean on) {
        // From API 27 the activity methods are used; older versions set or clear the matching
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
        } else if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void createWebView() {
        // A fresh WebView has no loaded page, so bridge scripts stay blocked until onPageFinished.
        pageReady = false;
        web = new WebView(this);
        web.setBackgroundColor(0xFF020617);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Local file access is off, content URIs stay readable for pickers, and http content on
        // https pages is blocked.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The suffix lets the server tell app traffic and its version apart from a browser.
        s.setUserAgentString(s.getUserAgentString() + " VirtualMEApp/" + BuildConfig.VERSION_NAME);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        // Page script reaches Bridge as VMNative.*; these methods run on a WebView background
        // thread, so UI work inside them is posted with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "VMNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Solo el host de la app navega dentro; lo demás y las rutas /download/ se abren fuera.
                if (App.HOST.equals(u.getHost()) && !u.getPath().startsWith("/download/")) return false;
                openExternal(u);
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Marks the client ready for evalJs and in-page navigation, and saves the session
                // cookies.
                pageReady = true;
                CookieManager.getInstance().flush();
            }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // el proceso del WebView murió — recrear sin matar la app
                root.removeView(web); web.destroy(); createWebView();
                // After a crash the home page loads, not the page that was open.
                web.loadUrl(App.BASE + "/?source=android-app");
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(final PermissionRequest r) {
                // Moved to the UI thread because handlePermission may open the system permission
                // dialog.
                runOnUiThread(() -> handlePermission(r));
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser still waiting is answered with null before the new callback replaces
                // it.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    Intent it = p.createIntent();
                    if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(Intent.createChooser(it, "Elegir archivo"), REQ_FILE);
                    return true;
                } catch (ActivityNotFoundException e) { fileCb = null; return false; }
            }
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                customView = view;
                customCb = cb;
                // Stacked above the WebView in root; hideCustom removes it again.
                root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
            @Override public void onHideCustomView() { hideCustom(); }
        });
        // Content-disposition and MIME type feed the file name guess in download.
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, cd, mime));
    }

    private void hideCustom() {
        if (customView != null) { root.removeView(customView); customView = null; }
    }

    private void openExternal(Uri u) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { Toast.makeText(this, "No hay una app para abrir este enlace", Toast.LENGTH_SHORT).show(); }
    }

    private void download(String url, String cd, String mime) {
        Uri u = Uri.parse(url);
        // Other hosts and the app's own APK link go to an outside handler; other same-host files
        // go through DownloadManager.
        if (!App.HOST.equals(u.getHost()) || url.contains("/download/virtualme.apk")) { openExternal(u); return; }
        try {
            DownloadManager.Request req = new DownloadManager.Request(u);
            // The request carries the WebView's cookies for that address so the server sees the
            // same login.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            // The name is guessed from the address, the content-disposition header and the MIME
            // type; it is also the file name in Downloads.
            String name = URLUtil.guessFileName(url, cd, mime);
            req.setMimeType(mime);
            req.setTitle(name);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "Descargando " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) { openExternal(u); }
    }

    private void handlePermission(PermissionRequest r) {
        // Only pages on App.HOST may use the camera or microphone.
        if (!App.HOST.equals(r.getOrigin().getHost())) { r.deny(); return; }
        List<String> need = new ArrayList<>();
        // Collects the Android permissions still missing for the requested video and audio
        // resources; other resource types add nothing.
        for (String res : r.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                if (!has(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                if (!has(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        // With nothing missing, every requested resource is granted as asked.
        if (need.isEmpty()) { r.grant(r.getResources()); return; }
        // An earlier request still waiting is denied so only one awaits the dialog.
        if (pendingPerm != null) pendingPerm.deny();
        pendingPerm = r;
        requestPermissions(need.toArray(new String[0]), REQ_MEDIA);
    }
    private boolean has(String p) { return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Grants only the resources whose permission is now held. For example, if camera and
        // microphone were asked and the user allows only the microphone, the audio resource alone
        // is granted. An empty result denies the request.
        if (code == REQ_MEDIA && pendingPerm != null) {
            PermissionRequest r = pendingPerm; pendingPerm = null;
            List<String> granted = new ArrayList<>();
            for (String q : r.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(q) && has(Manifest.permission.CAMERA)) granted.add(q);
                else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(q) && has(Manifest.permission.RECORD_AUDIO)) granted.add(q);
            }
            if (granted.isEmpty()) r.deny(); else r.grant(granted.toArray(new String[0]));
        }
        // After the notification dialog, the client redraws its push settings.
        if (code == REQ_NOTIF) evalJs("window.VMPush && VMPush.render && VMPush.render()");
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Consent for screen capture starts ScreenService with the stored size and rate;
        // cancelling, or a failed start, reports "denied" to the page.
        if (code == REQ_SCREEN) {
            if (result == RESULT_OK && data != null) {
                try { ScreenService.start(this, result, data, screenW, screenFps); }
                catch (Exception e) { screenState("denied"); }
            } else screenState("denied");
            return;
        }
        // Other results, or a result with no chooser waiting, are ignored.
        if (code != REQ_FILE || fileCb == null) return;
        Uri[] out = null;
        if (result == RESULT_OK && data != null) {
            ClipData cd = data.getClipData();
            // Multi-select answers arrive as ClipData, while a single pick comes in getData; a
            // cancel leaves out null.
            if (cd != null) {
                out = new Uri[cd.getItemCount()];
                for (int k = 0; k < out.length; k++) out[k] = cd.getItemAt(k).getUri();
            } else if (data.getData() != null) out = new Uri[]{ data.getData() };
        }
        // The WebView callback must be answered exactly once, and clearing it lets the next
        // chooser open.
        fileCb.onReceiveValue(out);
        fileCb = null;
    }

    private void askNotifications() {
        // Asks only on API 33 and above, and only once ever, because the askedNotif flag is saved
        // before the request.
        if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)
                && !App.prefs().getBoolean("askedNotif", false)) {
            App.prefs().edit().putBoolean("askedNotif", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
        }
    }

    /* ---------- FCM ---------- */
    static boolean firebaseReady() { return !com.google.firebase.FirebaseApp.getApps(App.I).isEmpty(); }
    private void fetchToken() {
        // Without an initialized Firebase app there is no token to fetch.
        if (!firebaseReady()) return;
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(t -> {
                    if (t.isSuccessful() && t.getResult() != null) {
                        String tok = t.getResult();
                        // The token is always stored, but only a change is pushed to the page;
                        // with nothing stored it is compared to "", so a first token counts as
                        // changed.
                        boolean changed = !tok.equals(App.prefs().getString("fcm", ""));
                        App.prefs().edit().putString("fcm", tok).apply();
                        if (changed) tokenChanged(tok);
                    }
                });
        } catch (Exception ignored) { }
    }
    /**
     * Static so it can run without an activity reference; it is dropped if no activity is alive.
     */
    static void tokenChanged(String tok) {
        MainActivity a = current.get();
        if (a != null) a.evalJs("window.vmNativeToken && vmNativeToken(" + JSONObject.quote(tok) + ")");
    }

    /* ---------- puente hacia el cliente web ---------- */
    void evalJs(final String js) {
        // Runs on the UI thread as the WebView requires; scripts sent before a page is ready are
        // dropped, not queued.
        runOnUiThread(() -> { if (web != null && pageReady) web.evaluateJavascript(js, null); });
    }
    static void stopWebRinging(String callId, String reason) {
        MainActivity a = current.get();
        if (a == null) return;
        // A null call id is sent as "", which the script turns into null through "||".
        String id = JSONObject.quote(callId == null ? "" : callId);
        // Stops ringing in both the chat and group-call modules; a null reason is sent as "ended".
        a.evalJs("window.VMChat&&VMChat.stopRingingFor&&VMChat.stopRingingFor(" + id + "||null," + JSONObject.quote(reason == null ? "ended" : reason) + ");"
               + "window.VMGCall&&VMGCall.stopRingingFor&&VMGCall.stopRingingFor(" + id + "||null)");
    }
    static void screenFrame(String b64) {
        MainActivity a = current.get();
        // Hands one base64 frame from the capture to the page's VMScreen module.
        if (a != null) a.evalJs("window.VMScreen&&VMScreen._frame('" + b64 + "')");
    }
    static void screenState(String st) {
        MainActivity a = current.get();
        // Reports capture state, such as "denied", to the page's VMScreen module.
        if (a != null) a.evalJs("window.VMScreen&&VMScreen._state(" + JSONObject.quote(st) + ")");
    }

    /**
     * Clears the call flag first, then stops screen capture, audio routing and the call service.
     * The window flags change on the UI thread because this can run from the bridge thread.
     */
    void endCall() {
        App.inCall = false;
        if (ScreenService.running) ScreenService.stop(this);
        AudioRouter.stop();
        CallService.stop(this);
        runOnUiThread(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showOverLock(false);
        });
    }

    class Bridge {
        /**
         * A concurrent map because bridge calls and the screenshot thread both reach it; each
         * entry lives from saveStart until saveEnd removes it.
         */
        private final Map<String, Object[]> saves = new ConcurrentHashMap<>(); // id -> [stream, uri, file, mime]

        /**
         * Returns a JSON snapshot of device and permission state; a failure part way through
         * returns the fields filled so far.
         */
        @JavascriptInterface public String info() {
            JSONObject o = new JSONObject();
            try {
                o.put("version", BuildConfig.VERSION_NAME);
                o.put("versionCode", BuildConfig.VERSION_CODE);
                o.put("sdk", Build.VERSION.SDK_INT);
                o.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                o.put("fcm", App.prefs().getString("fcm", ""));
                o.put("fcmReady", firebaseReady());
                String notif;
                // On API 33 and above without the permission, the state is "denied" once asked and
                // "default" before; otherwise it follows the system switch for the app.
                if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS))
                    notif = App.prefs().getBoolean("askedNotif", false) ? "denied" : "default";
                else notif = getSystemService(android.app.NotificationManager.class).areNotificationsEnabled()
                        ? "granted" : "denied";
                o.put("notifications", notif);
                PowerManager pm = getSystemService(PowerManager.class);
                o.put("batteryFree", pm != null && pm.isIgnoringBatteryOptimizations(getPackageName()));
                // Full-screen intents count as allowed below API 34, where no separate user
                // setting exists.
                o.put("fullScreen", Build.VERSION.SDK_INT < 34
                        || getSystemService(android.app.NotificationManager.class).canUseFullScreenIntent());
                o.put("inCall", App.inCall);
            } catch (Exception ignored) { }
            return o.toString();
        }

        @JavascriptInterface public void requestNotifications() {
            runOnUiThread(() -> {
                // Counts as already asked only when the flag is set and no rationale is due, since
                // then the system would not show the dialog again and the settings page is opened
                // instead.
                boolean asked = App.prefs().getBoolean("askedNotif", false)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
                if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS) && !asked) {
                    App.prefs().edit().putBoolean("askedNotif", true).apply();
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                } else openSettings("notifications");
            });
        }

        @JavascriptInterface public void openSettings(String what) {
            runOnUiThread(() -> {
                try {
                    Intent it;
                    // Chooses the settings screen by name. The full-screen page needs API 34 and
                    // the notification page needs API 26, and anything else opens the app details
                    // page, which is also the fallback when starting the chosen screen fails.
                    if ("battery".equals(what))
                        it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName()));
                    else if ("fullscreen".equals(what) && Build.VERSION.SDK_INT >= 34)
                        it = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:" + getPackageName()));
                    else if ("notifications".equals(what) && Build.VERSION.SDK_INT >= 26)
                        it = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    else it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                    startActivity(it);
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                }
            });
        }

        @JavascriptInterface public void callStarted(String kind) {
            // The flag is set at once on the bridge thread, so info reports the call before the UI
            // work runs; ringing notifications are cleared too.
            App.inCall = true;
            Notifier.cancelAllCalls(MainActivity.this);
            runOnUiThread(() -> {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                AudioRouter.start(MainActivity.this, kind);
                CallService.start(MainActivity.this, kind); // FGS fuera del hilo Binder
            });
        }
        @JavascriptInterface public void callEnded() { endCall(); }

        @JavascriptInterface public void screenStart(int w, int fps) {
            // Clamps the request, so a width of 2000 becomes 1080, a width of 100 becomes 360, 30
            // fps becomes 15, and 0 fps becomes 1.
            screenW = Math.max(360, Math.min(w, 1080));
            screenFps = Math.max(1, Math.min(fps, 15));
            runOnUiThread(() -> {
                try {
                    MediaProjectionManager mpm = (MediaProjectionManager)
                            getSystemService(MEDIA_PROJECTION_SERVICE);
                    // The user's answer returns through onActivityResult under REQ_SCREEN.
                    startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN);
                } catch (Exception e) { screenState("denied"); }
            });
        }
        @JavascriptInterface public void screenStop() { ScreenService.stop(MainActivity.this); }

        @JavascriptInterface public String audioRoutes() { return AudioRouter.routes(MainActivity.this); }
        @JavascriptInterface public String setAudioRoute(String id) {
            return AudioRouter.apply(id, true);
        }

        /** Abre un guardado por trozos en la galería pública (MediaStore o carpeta pública) y devuelve su id, o "" si falla. */
        @JavascriptInterface public String saveStart(String name, String mime) {
            // A random id keys the save across the saveChunk and saveEnd calls.
            String id = java.util.UUID.randomUUID().toString();
            boolean video = mime != null && mime.startsWith("video/");
            // Every character other than letters, digits, dot, underscore or dash becomes an
            // underscore, so "my photo!.jpg" becomes "my_photo_.jpg".
            String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Virtual ME");
                    // The item stays hidden from other apps until saveEnd clears the pending flag.
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri coll = video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                                     : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    Uri u = getContentResolver().insert(coll, cv);
                    // A failed insert returns "", the same value used for any other failure.
                    if (u == null) return "";
                    saves.put(id, new Object[]{ getContentResolver().openOutputStream(u), u, null, mime });
                } else {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(
                        video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "Virtual ME");
                    // Falls back to the app's own media folder when there is no write permission
                    // or the public folder cannot be made.
                    if (!has(Manifest.permission.WRITE_EXTERNAL_STORAGE) || (!dir.exists() && !dir.mkdirs()))
                        dir = new File(getExternalFilesDir(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "Virtual ME");
                    dir.mkdirs();
                    File f = new File(dir, safe);
                    // The file is kept so saveEnd can have it scanned into the gallery.
                    saves.put(id, new Object[]{ new FileOutputStream(f), null, f, mime });
                }
                return id;
            } catch (Exception e) { return ""; }
        }
        @JavascriptInterface public boolean saveChunk(String id, String bytesB64) {
            Object[] s = saves.get(id);
            if (s == null) return false;
            // Each chunk is decoded from base64 and appended, so the page must send the chunks in
            // byte order; an unknown id, or a write error, returns false.
            try { ((OutputStream) s[0]).write(Base64.decode(bytesB64, Base64.DEFAULT)); return true; }
            catch (Exception e) { return false; }
        }
        @JavascriptInterface public boolean saveEnd(String id) {
            // Removing the entry first means a second saveEnd for the same id returns false.
            Object[] s = saves.remove(id);
            if (s == null) return false;
            try {
                ((OutputStream) s[0]).close();
                // MediaStore items are made visible by clearing IS_PENDING, while public files are
                // scanned so galleries index them.
                if (s[1] != null && Build.VERSION.SDK_INT >= 29) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update((Uri) s[1], cv, null, null);
                } else if (s[2] != null) {
                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{((File) s[2]).getAbsolutePath()},
                        new String[]{(String) s[3]}, null);
                }
                return true;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public void captureScreen(final String name) {
            // copia la ventana con PixelCopy y la guarda como JPEG en la galería
            runOnUiThread(() -> {
                try {
                    View dv = getWindow().getDecorView();
                    // Copying a window with PixelCopy needs API 26, and a zero width means the
                    // window has not been laid out.
                    if (Build.VERSION.SDK_INT < 26 || dv.getWidth() == 0) {
                        evalJs("window.vmShotDone && vmShotDone(false)");
                        return;
                    }
                    // The bitmap matches the decor view, so it holds the whole window.
                    final Bitmap bmp = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
                    // The copy result comes back on the main looper; compressing and writing then
                    // move to a new thread.
                    PixelCopy.request(getWindow(), bmp, result -> {
                        if (result != PixelCopy.SUCCESS) {
                            evalJs("window.vmShotDone && vmShotDone(false)");
                            return;
                        }
                        new Thread(() -> {
                            boolean ok = false;
                            try {
                                java.io.ByteArrayOutputStream bs = new java.io.ByteArrayOutputStream();
                                // JPEG quality 92 on a scale of 0 to 100.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 92, bs);
                                // Goes through saveStart and saveEnd, so the shot takes the same
                                // pending or scan path as a chunked save.
                                String sid = saveStart(name, "image/jpeg");
                                if (!sid.isEmpty()) {
                                    Object[] s = saves.get(sid);
                                    // A failed write closes the stream and drops the pending item.
                                    try { ((OutputStream) s[0]).write(bs.toByteArray()); }
                                    catch (Exception e) {
                                        saves.remove(sid); ((OutputStream) s[0]).close();
                                        if (s[1] != null) getContentResolver().delete((Uri) s[1], null, null);
                                        throw e;
                                    }
                                    ok = saveEnd(sid);
                                }
                            } catch (Exception ignored) { }
                            // The bitmap is freed once the save attempt ends, and the page is
                            // always told the result.
                            bmp.recycle();
                            evalJs("window.vmShotDone && vmShotDone(" + ok + ")");
                        }).start();
                    }, new Handler(Looper.getMainLooper()));
                } catch (Exception e) { evalJs("window.vmShotDone && vmShotDone(false)"); }
            });
        }

        @JavascriptInterface public void openExternal(String url) {
            Uri u = Uri.parse(url);
            // Only web, mail and phone links leave the app; any other scheme is ignored with no
            // reply.
            if ("https".equals(u.getScheme()) || "http".equals(u.getScheme())
                    || "mailto".equals(u.getScheme()) || "tel".equals(u.getScheme()))
                runOnUiThread(() -> MainActivity.this.openExternal(u));
        }
    }
}
