package co.mitefen.virtualme;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.function.BooleanSupplier;

import stubs.Backend;

/** Shared steps of the tests: the backend stand-in, the page in MainActivity, waiting. */
final class TestSupport {
  private static boolean started;

  /** Starts the backend stand-in once, on the loopback port that App.BASE names. */
  static synchronized void backend() throws Exception {
    if (!started) Backend.main(new String[]{"" + Uri.parse(App.BASE).getPort(), "target/test-classes/avatars"});
    started = true;
  }

  static WebView web(MainActivity a) {
    // Assumes MainActivity's content view holds a FrameLayout whose first child is the WebView;
    // other nesting makes these casts throw.
    FrameLayout root = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    return (WebView) root.getChildAt(0);
  }

  static MainActivity.Bridge bridge(MainActivity a) {
    return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("VMNative");
  }

  /** The page finished loading, so evalJs reaches it. */
  static WebView ready(MainActivity a) {
    WebView w = web(a);
    // Robolectric's WebView loads nothing and never calls onPageFinished itself, so it is called
    // here by hand.
    shadowOf(w).getWebViewClient().onPageFinished(w, App.BASE);
    return w;
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls every 50 ms for at most 100 tries (about five seconds) and returns quietly on timeout,
    // so callers must check the condition again.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
  }
}
