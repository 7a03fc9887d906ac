package co.mitefen.virtualme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Salida de audio de la llamada: modo de comunicación, ruta (altavoz, teléfono, Bluetooth,
 * audífonos con cable), seguimiento de accesorios que se conectan o desconectan y sensor de
 * proximidad cuando se escucha por el auricular.
 */
public final class AudioRouter {
  /**
   * Delayed re-applies and device callbacks all run on the main thread.
   */
  private static final Handler H = new Handler(Looper.getMainLooper());
  private static AudioManager am;
  private static PowerManager.WakeLock proximity;
  /**
   * Route last requested through apply(). Null means no call, and then the re-apply timers and
   * hot-plug callbacks do nothing.
   */
  private static String want = null;

  // Tipo de la llamada en curso: "audio" o "video".
  private static String media = "audio";

  // El usuario eligió la salida a mano.
  private static boolean userChose = false;

  private static AudioDeviceCallback cb;

  private AudioRouter() {}

  /**
   * The BLE device types exist only from API 31, hence the version guard.
   */
  private static boolean isBt(int t) {
    return t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        || (Build.VERSION.SDK_INT >= 31
              && (t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_BLE_SPEAKER));
  }
  private static boolean isWired(int t) {
    return t == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        || t == AudioDeviceInfo.TYPE_USB_HEADSET;
  }
  /**
   * Maps a device type to a route id. Other types give null, so those devices never match any
   * route.
   */
  private static String kindOf(int t) {
    if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "speaker";
    if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return "earpiece";
    if (isBt(t)) return "bluetooth";
    if (isWired(t)) return "wired";
    return null;
  }

  /** Dispositivos de SALIDA; en S+ los dispositivos de comunicación disponibles. */
  private static AudioDeviceInfo[] outputs() {
    // On 31+ only devices that setCommunicationDevice accepts are listed, so find() returns
    // something apply() can select.
    if (Build.VERSION.SDK_INT >= 31) {
      return am.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
    }
    return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
  }
  private static AudioDeviceInfo find(String kind) {
    // Returns the first match in list order. Further devices of the same kind are ignored.
    for (AudioDeviceInfo d : outputs()) if (kind.equals(kindOf(d.getType()))) return d;
    return null;
  }
  private static boolean hasEarpiece(Context c) {
    if (Build.VERSION.SDK_INT >= 31) return find("earpiece") != null;
    // Before 31 the earpiece is inferred from the telephony feature. Without it, audio calls start
    // on the speaker.
    return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }
  /** Ruta de partida: un accesorio conectado manda; si no, el auricular en llamadas de audio;
   *  sin auricular o en video → altavoz. */
  private static String defaultRoute() {
    if (find("bluetooth") != null) return "bluetooth";
    if (find("wired") != null) return "wired";
    return (!"video".equals(media) && hasEarpiece(App.I)) ? "earpiece" : "speaker";
  }

  /** Al timbrar/marcar: modo + ruta por defecto + seguimiento de accesorios. */
  public static synchronized void start(Context c, String kind) {
    // The manager lives in a static field, so it is taken from the application context rather than
    // an activity.
    am = (AudioManager) c.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    media = "video".equals(kind) ? "video" : "audio";
    userChose = false;
    // Mode is set before routing so the route applies to call audio. A failure here is ignored and
    // routing still proceeds.
    try { am.setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception e) {}
    // Ruta de partida (ver defaultRoute).
    apply(defaultRoute(), false);
    // Reaplicar la ruta elegida a los 0,5, 1,5 y 3,5 s.
    for (int ms : new int[]{500, 1500, 3500}) {
      // Re-applies want rather than the default, so a later manual or hot-plug choice survives.
      // stop() cancels these runs.
      H.postDelayed(() -> { if (want != null) apply(want, userChose); }, ms);
    }

    // Registered once and kept until stop(). A second start() without stop() reuses it.
    if (cb == null) {
      cb = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
          // Llegó un accesorio (Bluetooth o cable): la llamada pasa a él.
          for (AudioDeviceInfo d : added) {
            String k = kindOf(d.getType());
            // Only the first added Bluetooth or wired device takes over, and it counts as a user
            // choice.
            if (want == null || (!"bluetooth".equals(k) && !"wired".equals(k))) continue;
            apply(k, true);
            return;
          }
        }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
          if (want == null) return;
          // Se fue la ruta que seguíamos → volver a la ruta por defecto.
          for (AudioDeviceInfo d : removed) {
            // Acts only when the removed device is of the kind being followed. Unplugging any
            // other accessory keeps the route.
            if (want.equals(kindOf(d.getType()))) { apply(defaultRoute(), false); return; }
          }
        }
      };
      am.registerAudioDeviceCallback(cb, H);
    }
  }

  /** Fija la salida. Devuelve la ruta REAL lograda (puede diferir → la UI debe mostrarla). `user` =
   *  el usuario la eligió a mano. */
  public static synchronized String apply(String t, boolean user) {
    // Before start() there is no manager: nothing changes and "" is returned.
    if (am == null) return "";
    want = t;              // recordar la intención (el hot-plug la usa)
    if (user) userChose = true;
    try {
      // On 31+, if no device of that kind is available the current device stays. The return value
      // then reports the real one.
      if (Build.VERSION.SDK_INT >= 31) {
        AudioDeviceInfo d = find(t);
        if (d != null) am.setCommunicationDevice(d);
      } else {
        switch (t) {
          case "speaker":
            // Each branch clears the other override, so speaker and SCO are not left on together.
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            am.setSpeakerphoneOn(true);
            break;
          case "bluetooth":
            am.setSpeakerphoneOn(false);
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            break;
          default: // earpiece / wired: quitar los overrides de altavoz y Bluetooth
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            am.setSpeakerphoneOn(false);
            break;
        }
      }
    } catch (Exception ignore) {}
    // Sensor de proximidad solo con el auricular y nunca en video.
    proximity("earpiece".equals(t) && !"video".equals(media));
    return current();
  }

  public static synchronized void stop() {
    // Pending re-applies are cancelled even when start() was never called.
    H.removeCallbacksAndMessages(null);
    if (am == null) return;
    try {
      if (cb != null) { am.unregisterAudioDeviceCallback(cb); cb = null; }
      if (Build.VERSION.SDK_INT >= 31) {
        am.clearCommunicationDevice();
      } else {
        am.setSpeakerphoneOn(false);
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
      }
      am.setMode(AudioManager.MODE_NORMAL);
    } catch (Exception ignore) {}
    proximity(false);
    // Cleared last, after the callback is unregistered, so nothing still running re-applies a
    // route.
    want = null;
  }

  /** La ruta realmente lograda: "speaker" | "wired" | "bluetooth" | "earpiece" | "". */
  public static String current() {
    if (am == null) return "";
    try {
      if (Build.VERSION.SDK_INT >= 31) {
        AudioDeviceInfo d = am.getCommunicationDevice();
        String k = d == null ? null : kindOf(d.getType());
        // With no communication device or an unknown type, the requested route is reported
        // instead.
        return k != null ? k : (want != null ? want : "");
      } else {
        if (am.isBluetoothScoOn()) return "bluetooth";
        if (am.isSpeakerphoneOn()) return "speaker";
        // Before 31, with neither SCO nor speaker on, a connected wired headset is assumed to be
        // in use, otherwise the earpiece.
        return find("wired") != null ? "wired" : "earpiece";
      }
    } catch (Exception e) { return want != null ? want : ""; }
  }

  /** Rutas disponibles + la real, como JSON para la web. El teléfono solo se lista si hay
   *  auricular. */
  public static String routes(Context c) {
    // May run before start(). It then sets up the shared manager without touching the mode.
    if (am == null) am = (AudioManager) c.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    JSONObject o = new JSONObject();
    try {
      JSONArray r = new JSONArray();
      // Speaker is always listed. Example output:
      // {"routes":[{"id":"speaker","name":"Altavoz","detail":"Manos
      // libres"}],"current":"speaker"}.
      r.put(route("speaker", "Altavoz", "Manos libres"));
      if (hasEarpiece(c)) r.put(route("earpiece", "Teléfono", "Al oído"));
      AudioDeviceInfo bt = find("bluetooth");
      // String.valueOf keeps detail a string even when the product name is absent.
      if (bt != null) r.put(route("bluetooth", "Bluetooth", String.valueOf(bt.getProductName())));
      AudioDeviceInfo wired = find("wired");
      if (wired != null) r.put(route("wired", "Audífonos", String.valueOf(wired.getProductName())));
      o.put("routes", r);
      o.put("current", current());
    } catch (Exception ignore) {}
    return o.toString();
  }

  private static JSONObject route(String id, String name, String detail) throws Exception {
    JSONObject d = new JSONObject();
    d.put("id", id); d.put("name", name); d.put("detail", detail);
    return d;
  }

  private static void proximity(boolean on) {
    try {
      if (on) {
        // The wake lock is created once and reused across calls. Devices without proximity support
        // never get one.
        if (proximity == null) {
          PowerManager pm = (PowerManager) App.I.getSystemService(Context.POWER_SERVICE);
          // Sin soporte del nivel de proximidad en el dispositivo: no se usa el sensor.
          if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
          proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "virtualme:call");
        }
        // 4*60*60*1000 = 14,400,000 ms. Past that the lock drops by itself even if it is never
        // released.
        if (!proximity.isHeld())
          proximity.acquire(4 * 60 * 60 * 1000L); // máximo 4 horas
      } else if (proximity != null && proximity.isHeld()) {
        // The screen stays off until nothing is near the sensor, so leaving the earpiece while at
        // the ear does not light it.
        proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
      }
    } catch (Exception ignore) {}
  }
}
