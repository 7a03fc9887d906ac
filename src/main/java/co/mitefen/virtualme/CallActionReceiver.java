package co.mitefen.virtualme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Rechazo rápido desde la notificación (goAsync): la señal de red se manda en un hilo aparte.
 */
public class CallActionReceiver extends BroadcastReceiver {
  public static final String DECLINE = "co.mitefen.virtualme.DECLINE";

  @Override
  public void onReceive(Context ctx, Intent in) {
    if (!DECLINE.equals(in.getAction())) return;
    // Caller id comes from "fromId" when present, otherwise from "from".
    String fromId = in.getStringExtra(in.getStringExtra("fromId") == null ? "from" : "fromId");
    // goAsync keeps the broadcast alive until the network thread calls finish().
    decline(ctx, in.getStringExtra("tag"), in.getStringExtra("callId"), fromId, goAsync());
  }

  /** Red + cierre de superficies, en cualquier hilo. `fromId` tal como vino en el push (String). */
  static void decline(Context ctx, String tag, String callId, String fromId, BroadcastReceiver.PendingResult pr) {
    // Local cleanup runs first and synchronously. pr is null when called from the activity, and
    // then nothing is finished.
    Notifier.cancelTag(ctx, tag);
    IncomingCallActivity.finishIf(callId); // la pantalla "Contestar/Rechazar" cierra sola
    if (callId != null) Notifier.CALLERS.remove(callId);
    // En llamadas de grupo no se manda el `reject` 1-a-1.
    boolean group = tag != null && tag.startsWith("vme-gcall-");
    new Thread(() -> {
      try {
        if (!group && callId != null && fromId != null) {
          JSONObject p = new JSONObject();
          // fromId must parse as a long. Otherwise the exception skips the signal, but the local
          // decline still stands.
          p.put("to", Long.parseLong(fromId)); p.put("callId", callId); p.put("kind", "reject");
          Net.post("/api/call/signal", p);
        }
      } catch (Exception ignore) {
        // Sin señal: el rechazo local vale igual.
      } finally {
        if (pr != null) pr.finish();
      }
    }).start();
  }
}
