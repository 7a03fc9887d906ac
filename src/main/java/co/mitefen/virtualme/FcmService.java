package co.mitefen.virtualme;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

  @Override public void onNewToken(String token) {
    // Stored first, so later reads see the new token before the web and server are told.
    App.prefs().edit().putString("fcm", token).apply();
    MainActivity.tokenChanged(token);      // avisa a la web del token nuevo
    Net.registerToken(token);
  }

  @Override public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    // kind may be null. Every check uses "literal".equals, so null falls through to Notifier.show.
    String kind = d.get("kind");

    // Cierre del timbre: siempre, también con la app al frente.
    if ("call-cancel".equals(kind)) { Notifier.cancelCall(this, d); return; }
    // call-taken = llamada ya contestada en otro aparato: se cierran pantalla y notificación.
    if ("call-taken".equals(kind)) { Notifier.callTaken(this, d); return; }

    // Diagnóstico push: se muestra siempre.
    if ("test".equals(kind)) { Notifier.show(this, d); return; }

    // App al frente: no se dibuja notificación.
    if (App.foreground) return;

    // Reached only when the app is not in the foreground: calls ring natively, and everything else
    // becomes a notification.
    if ("call".equals(kind)) {
      Notifier.incomingCall(this, d);
      return;
    }

    Notifier.show(this, d);
  }
}
