/*
 * Keeps a call alive as a foreground service while the user is outside the app. start() launches
 * it with the call's media kind. onStartCommand then posts an ongoing notification that brings
 * MainActivity back to the front and promotes the service with the microphone type, adding the
 * camera type only for video when camera permission is granted. stop() ends the service.
 */
package co.mitefen.virtualme;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

public class CallService extends Service {
  static void start(Context c, String media) {
    try {
      Intent i = new Intent(c, CallService.class).putExtra("media", media);
      ContextCompat.startForegroundService(c, i);
    } catch (Exception ignore) {}
  }
  static void stop(Context c) {
    c.stopService(new Intent(c, CallService.class));
  }

  @Override public int onStartCommand(Intent in, int flags, int id) {
    // A null intent falls back to audio. A missing extra gives null, which shows the plain call
    // title.
    String media = in == null ? "audio" : in.getStringExtra("media");
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // A fixed request code with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and API 31 and
    // later require a mutability flag.
    PendingIntent pi = PendingIntent.getActivity(this, 77, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new NotificationCompat.Builder(this, App.CH_ONGOING)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(0xFF22C55E)
        .setContentTitle("video".equals(media) ? "Videollamada en curso" : "Llamada en curso")
        .setContentText("Toca para volver a la llamada")
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(pi)
        .build();

    // Below API 30 no type is passed. Declaring the camera type without the permission would make
    // startForeground fail.
    int fgType = 0;
    if (Build.VERSION.SDK_INT >= 30) {
      fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      if ("video".equals(media) && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        fgType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
    }
    try {
      ServiceCompat.startForeground(this, 77, n, fgType);
    } catch (Exception e) {
      // No se pudo pasar a primer plano → detener el servicio en vez de fallar
      stopSelf();
    }
    // If the system kills the service, it is not recreated.
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
