/*
 * Mirrors the default display through MediaProjection into an ImageReader while running as a
 * foreground service. On its own HandlerThread it throttles the frames, encodes each one as a
 * Base64 JPEG and passes it to MainActivity.screenFrame. start forwards the result of a
 * screen-capture permission request, and onStartCommand must enter the foreground before begin
 * obtains the projection. Outcomes reach the WebView through MainActivity.screenState as "ok",
 * "denied" or "stopped". finish releases everything and is reached from STOP, from the
 * projection's onStop, from failures and from onDestroy, so it is synchronized and can run again
 * on fields already cleared.
 */
package co.mitefen.virtualme;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Comparte la pantalla del teléfono durante una llamada: captura con
 * MediaProjection y manda cada fotograma como JPEG en Base64 a la WebView,
 * limitado a los fps pedidos (máximo 15).
 */
public class ScreenService extends Service {
    /**
     * Used by both stop() and the notification's "stop sharing" action.
     */
    private static final String STOP = "co.mitefen.virtualme.SCREEN_STOP";
    /**
     * Also the base of the two PendingIntent request codes, NOTIF_ID and NOTIF_ID + 1.
     */
    private static final int NOTIF_ID = 78;

    /** true mientras se está capturando. */
    static volatile boolean running = false;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Reused from frame to frame and reallocated only when the stride width or the height changes.
     */
    private Bitmap scratch;
    /**
     * Uptime of the last frame sent; starting at 0 lets the first frame through.
     */
    private long lastFrame = 0;
    /**
     * begin overwrites this from the requested fps.
     */
    private int intervalMs = 125; // 8 fps
    /**
     * One reusable buffer, reset before each frame.
     */
    private final ByteArrayOutputStream jpeg = new ByteArrayOutputStream(96 * 1024);

    /**
     * data is the permission result Intent and is forwarded as a parcel; width is the target
     * length of the screen's shorter side.
     */
    static void start(Context ctx, int resultCode, Intent data, int width, int fps) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, ScreenService.class)
                .putExtra("code", resultCode).putExtra("data", data)
                .putExtra("w", width).putExtra("fps", fps));
    }

    static void stop(Context ctx) {
        // Sent through startService so the STOP action reaches onStartCommand and runs finish.
        ctx.startService(new Intent(ctx, ScreenService.class).setAction(STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            finish(true);
            return START_NOT_STICKY;
        }
        // Without an intent there is no permission data to capture with, so the service ends.
        if (intent == null) {
            finish(true);
            return START_NOT_STICKY;
        }

        PendingIntent open = PendingIntent.getActivity(this, NOTIF_ID,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, NOTIF_ID + 1,
                new Intent(this, ScreenService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, App.CH_ONGOING)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF0891B2)
                .setContentTitle("Compartiendo tu pantalla")
                .setContentText("Los demás en la llamada ven lo que muestras")
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(0, "Dejar de compartir", stop)
                .build();

        // El servicio en primer plano se declara del tipo MediaProjection.
        try {
            // Below API 29 no foreground type is passed. If this fails nothing has started yet, so
            // the service just reports "denied" and stops.
            ServiceCompat.startForeground(this, NOTIF_ID, n,
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
        } catch (Exception e) {
            MainActivity.screenState("denied");
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // Falls back to 720 px and 8 fps when the extras are missing.
            begin(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"),
                    intent.getIntExtra("w", 720), intent.getIntExtra("fps", 8));
            MainActivity.screenState("ok");
        } catch (Exception e) {
            MainActivity.screenState("denied");
            // finish(false), because "denied" has just been reported and "stopped" must not
            // follow.
            finish(false);
        }
        return START_NOT_STICKY;
    }

    private void begin(int code, Intent data, int baseW, int fps) {
        // fps is clamped to 1..15: 8 gives 125 ms, 30 gives 66 ms, and 0 gives 1000 ms.
        intervalMs = 1000 / Math.max(1, Math.min(fps, 15));
        MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = mgr.getMediaProjection(code, data);
        // Throwing here makes onStartCommand report "denied" and clean up.
        if (projection == null) throw new IllegalStateException("sin permiso");

        thread = new HandlerThread("vme-screen");
        thread.start();
        handler = new Handler(thread.getLooper());

        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                finish(true);
            }
        }, handler);

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        // Scales so that the shorter side matches baseW, never enlarging. With 1080x2400 and baseW
        // 720 the scale is 0.667, giving 720x1600. & ~1 clears the lowest bit to make each side
        // even, so 1081 becomes 1080.
        float scale = Math.min(1f, (float) baseW / Math.min(dm.widthPixels, dm.heightPixels));
        int w = Math.round(dm.widthPixels * scale) & ~1;
        int h = Math.round(dm.heightPixels * scale) & ~1;

        // Room for two images; acquireLatestImage drops the older one.
        reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::onImage, handler);
        display = projection.createVirtualDisplay("vme-screen", w, h, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        // Set only after every step succeeded, which is how finish knows whether to report
        // "stopped".
        running = true;
    }

    private void onImage(ImageReader r) {
        Image img = null;
        try {
            img = r.acquireLatestImage();
            if (img == null) return;
            long now = SystemClock.uptimeMillis();
            // A skipped frame is still closed in finally, so the two-image reader does not fill up
            // and stall.
            if (now - lastFrame < intervalMs) return;
            lastFrame = now;

            Image.Plane plane = img.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            int pixStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            int w = img.getWidth(), h = img.getHeight();
            // Pixels per padded row: a rowStride of 2944 at 4 bytes per pixel gives 736 against a
            // real width of 720, so the frame is cropped below.
            int bufWidth = rowStride / pixStride;

            // Las filas pueden traer relleno a la derecha: se copia con el ancho
            // del stride y, si hace falta, se recorta al ancho real.
            if (scratch == null || scratch.getWidth() != bufWidth || scratch.getHeight() != h) {
                if (scratch != null) scratch.recycle();
                scratch = Bitmap.createBitmap(bufWidth, h, Bitmap.Config.ARGB_8888);
            }
            // Rewinds so the copy starts at the beginning of the plane.
            buf.rewind();
            scratch.copyPixelsFromBuffer(buf);
            // The crop creates a new bitmap, which is recycled after compressing. scratch itself
            // is kept.
            Bitmap frame = bufWidth == w ? scratch
                    : Bitmap.createBitmap(scratch, 0, 0, w, h);

            jpeg.reset();
            // JPEG quality 62.
            frame.compress(Bitmap.CompressFormat.JPEG, 62, jpeg);
            if (frame != scratch) frame.recycle();
            // NO_WRAP keeps the Base64 string on a single line.
            MainActivity.screenFrame(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        } catch (Exception ignored) {
        } finally {
            // Closing hands the image back to the reader.
            if (img != null) img.close();
        }
    }

    private synchronized void finish(boolean notifyWeb) {
        // Reading the flag before clearing it reports "stopped" only for a capture that actually
        // started, and only once.
        boolean wasRunning = running;
        running = false;
        try { if (display != null) display.release(); } catch (Exception ignored) {}
        try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        try { if (projection != null) projection.stop(); } catch (Exception ignored) {}
        display = null; reader = null; projection = null;
        // quitSafely lets messages already queued on the thread finish first.
        if (thread != null) { thread.quitSafely(); thread = null; }
        if (notifyWeb && wasRunning) MainActivity.screenState("stopped");
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
        // stopSelf leads to onDestroy, which calls finish again; by then the fields are null and
        // running is false, so nothing is repeated.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // No "stopped" report from here.
        finish(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }
}
