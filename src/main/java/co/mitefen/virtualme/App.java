/*
 * Holds app-wide configuration and state for the rest of the code. On startup the Application
 * stores itself in the static I, so static helpers such as prefs() can reach a Context. It also
 * registers the four notification channels used for ringing, messages, social activity and ongoing
 * calls. prefs() depends on I, so it works only after onCreate has run.
 */
package co.mitefen.virtualme;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class App extends Application {
  /**
   * A JVM system property named vme.base overrides the compiled base URL. HOST is parsed from
   * whichever value wins.
   */
  public static final String BASE = System.getProperty("vme.base", BuildConfig.BASE_URL);
  public static final String HOST = Uri.parse(BASE).getHost();
  /**
   * Android keeps a channel's sound and importance once it is created, so changes to those
   * settings below take effect only under a new ID.
   */
  public static final String CH_CALLS = "calls_v1";
  public static final String CH_MSG = "messages_v1";
  public static final String CH_SOCIAL = "social_v1";
  public static final String CH_ONGOING = "ongoing_v1";

  // La app está en primer plano.
  public static volatile boolean foreground = false;
  // Hay una llamada en curso.
  public static volatile boolean inCall = false;

  static App I;

  @Override
  public void onCreate() {
    super.onCreate();
    I = this;
    createChannels();
  }

  public static SharedPreferences prefs() {
    return I.getSharedPreferences("vme", MODE_PRIVATE);
  }

  private void createChannels() {
    // Notification channels exist only from API 26, so nothing is registered on older versions.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager n = getSystemService(NotificationManager.class);

    NotificationChannel calls = new NotificationChannel(CH_CALLS, "Llamadas entrantes", NotificationManager.IMPORTANCE_HIGH);
    calls.setDescription("Timbre de llamadas y videollamadas de Virtual ME");
    Uri rt = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    calls.setSound(rt, new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    calls.enableVibration(true);
    // Durations alternate off and on in milliseconds: start at once, buzz 900, pause 700, buzz
    // 900, pause 700.
    calls.setVibrationPattern(new long[] { 0, 900, 700, 900, 700 });
    calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

    NotificationChannel msgs = new NotificationChannel(CH_MSG, "Mensajes", NotificationManager.IMPORTANCE_HIGH);
    msgs.setDescription("Mensajes, grupos, solicitudes de amistad y llamadas perdidas");
    msgs.enableVibration(true);
    msgs.setVibrationPattern(new long[] { 0, 120, 60, 120 });

    NotificationChannel social = new NotificationChannel(CH_SOCIAL, "Me gusta, comentarios y seguidores", NotificationManager.IMPORTANCE_DEFAULT);
    social.setDescription("Actividad en tus publicaciones");

    NotificationChannel ongoing = new NotificationChannel(CH_ONGOING, "Llamada en curso", NotificationManager.IMPORTANCE_LOW);
    ongoing.setDescription("Mantiene la llamada activa cuando sales de la app");
    ongoing.setShowBadge(false);

    // Creating a channel whose ID already exists leaves its user-visible settings alone, so
    // repeating this on every start is harmless.
    n.createNotificationChannel(calls);
    n.createNotificationChannel(msgs);
    n.createNotificationChannel(social);
    n.createNotificationChannel(ongoing);
  }
}
