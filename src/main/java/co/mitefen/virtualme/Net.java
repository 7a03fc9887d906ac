package co.mitefen.virtualme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Llamadas al backend (registro de token FCM, avatares) con la cookie de
 * sesión de la WebView.
 */
public final class Net {
    private Net() {}

    private static String cookie() {
        try {
            // Any failure here, including an Error, yields null, and the request is then sent
            // without a Cookie header.
            return CookieManager.getInstance().getCookie(App.BASE);
        } catch (Throwable t) {
            return null;
        }
    }

    /** POST JSON. Devuelve el código HTTP, o 0 si falló la red. */
    public static int post(String path, JSONObject body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(App.BASE + path).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(6000);
            con.setReadTimeout(8000);
            String ck = cookie();
            if (ck != null) con.setRequestProperty("Cookie", ck);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Origin", App.BASE);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // HTTP error statuses come back as their code. Only exceptions are turned into 0.
            return con.getResponseCode();
        } catch (Exception e) {
            return 0;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Descarga un avatar y lo devuelve recortado en círculo, listo para un
     *  push. Usa la misma cookie que la WebView. null si falla o no hay nada. */
    public static Bitmap avatar(String src) {
        // Only paths that start with "/" are fetched, so the request always goes to the fixed
        // host. A null path or an absolute URL returns null without any network access.
        if (src == null || !src.startsWith("/")) return null;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(App.BASE + src).openConnection();
            con.setConnectTimeout(4000);
            con.setReadTimeout(5000);
            String ck = cookie();
            if (ck != null) con.setRequestProperty("Cookie", ck);
            // Any status other than 200 returns null without reading the body.
            if (con.getResponseCode() != 200) return null;
            Bitmap b;
            try (InputStream is = con.getInputStream()) {
                b = BitmapFactory.decodeStream(is);
            }
            return b == null ? null : circle(b);
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Recorta un bitmap en círculo. */
    static Bitmap circle(Bitmap src) {
        // The side of the output square is the shorter edge. For example, a 200x120 source gives a
        // 120x120 result.
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps source pixels only where the circle is already drawn. The source is
        // centred, so the longer side is cropped equally on both ends: 200x120 is drawn at x =
        // -40.
        canvas.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, p);
        return out;
    }

    /** Registra el token FCM en el backend, pidiendo que reemplace al web push. */
    public static void registerToken(String token) {
        if (token == null || token.isEmpty()) return;
        try {
            JSONObject b = new JSONObject();
            b.put("token", token);
            b.put("device", Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE);
            b.put("replaceWebPush", true);
            // The response code is ignored, so a failed registration is silent.
            post("/api/push/fcm", b);
        } catch (Exception ignored) {}
    }
}
