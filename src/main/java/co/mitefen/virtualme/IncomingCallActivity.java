package co.mitefen.virtualme;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pantalla de llamada entrante a pantalla completa, también sobre la pantalla de bloqueo:
 * rechazar, contestar o (en video) contestar solo con voz.
 */
public class IncomingCallActivity extends Activity {
  /** La pantalla de llamada entrante, si la hay: un rechazo local la cierra antes del timeout
   *  de 50 s. WeakReference: no retener actividades muertas. */
  private static java.lang.ref.WeakReference<IncomingCallActivity> current = new java.lang.ref.WeakReference<>(null);
  /**
   * A null callId closes whatever incoming screen is showing; otherwise only the screen for that
   * call closes. finish is posted because callers may be on any thread.
   */
  static void finishIf(String callId) {
    IncomingCallActivity a = current.get();
    if (a != null && (callId == null || callId.equals(a.callId))) a.runOnUiThread(a::finish);
  }

  private String callId, from, media, tag;

  private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
  private final Handler h = new Handler(Looper.getMainLooper());

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // The newest screen replaces the reference to any older one.
    current = new java.lang.ref.WeakReference<>(this);
    // 8.1+: métodos de la actividad; antes, flags de ventana.
    if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
    else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    // Keeps the screen lit while ringing, until the 50 s timeout or a button.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Intent in = getIntent();
    callId = in.getStringExtra("callId");
    tag = in.getStringExtra("tag");
    // Quien llama: "fromId" si viene; si no, "from".
    from = in.getStringExtra(in.getStringExtra("fromId") == null ? "from" : "fromId");
    // Any value other than "video", including a missing one, is treated as audio.
    media = "video".equals(in.getStringExtra("media")) ? "video" : "audio";
    String name = in.getStringExtra("name");
    // Group calls are recognised by tag prefix, the same test CallActionReceiver uses to skip the
    // 1-to-1 reject.
    boolean group = tag != null && tag.startsWith("vme-gcall-");

    // Fondo en degradado azul oscuro.
    FrameLayout root = new FrameLayout(this);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{ 0xFF0B3B5C, 0xFF020617, 0xFF020617 }));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(dp(24), dp(96), dp(24), 0);

    // Rótulo arriba.
    col.addView(text(group ? ("video".equals(media) ? "Videollamada grupal · Virtual ME" : "Llamada grupal · Virtual ME")
        : ("video".equals(media) ? "Videollamada de Virtual ME" : "Llamada de Virtual ME"),
        15, 0xFF94A3B8, false));

    // Avatar circular: el icono de la app, redondo y con borde, hasta que baje la foto.
    ImageView av = new ImageView(this);
    GradientDrawable avBg = new GradientDrawable();
    avBg.setShape(GradientDrawable.OVAL); avBg.setColor(0xFF1E293B); avBg.setStroke(dp(3), 0xFF38BDF8);
    av.setBackground(avBg);
    av.setPadding(dp(4), dp(4), dp(4), dp(4));
    av.setImageResource(R.mipmap.ic_launcher_round);
    // A 132 dp square; the oval background makes it round.
    LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(dp(132), dp(132));
    avLp.topMargin = dp(36); col.addView(av, avLp);

    // Nombre grande.
    TextView title = text(name != null ? name : "Virtual ME", 30, 0xFFFFFFFF, true);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); tlp.topMargin = dp(22);
    col.addView(title, tlp);
    col.addView(text("Sonando…", 15, 0xFF38BDF8, false));

    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
    root.addView(col, flp);

    // Botones abajo: rechazar a la izquierda, contestar a la derecha.
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    row.addView(button("Rechazar", "✕", 0xFFEF4444, v -> decline()));
    // Solo si la llamada entró en video: contestar solo con voz.
    if ("video".equals(media)) row.addView(button("Solo voz", "🎙", 0xFF334155, v -> answer("audio")));
    // The main button answers with the media the call came in with.
    row.addView(button("video".equals(media) ? "Video" : "Contestar",
        "video".equals(media) ? "📹" : "📞", 0xFF22C55E, v -> answer(media)));
    FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
    blp.bottomMargin = dp(72);
    root.addView(row, blp);

    setContentView(root);

    // Foto del contacto (como avatar) cuando baje; el logo ya está como placeholder.
    String icon = in.getStringExtra("icon");
    // The network fetch runs off the main thread. The view is touched only inside runOnUiThread.
    new Thread(() -> {
      Bitmap bm = Net.avatar(icon);
      if (bm != null) runOnUiThread(() -> {
        av.setPadding(dp(4), dp(4), dp(4), dp(4));
        av.setImageBitmap(bm);
      });
    }).start();

    // Si nadie contesta, la pantalla se va sola.
    h.postDelayed(this::finish, 50_000);
  }

  private TextView text(String s, int sp, int color, boolean bold) {
    TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color); t.setGravity(Gravity.CENTER);
    if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    return t;
  }

  private View button(String label, String emoji, int color, View.OnClickListener click) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
    TextView c = text(emoji, 28, 0xFFFFFFFF, false);
    GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(color);
    c.setBackground(bg); c.setOnClickListener(click); c.setContentDescription(label);
    col.addView(c, new LinearLayout.LayoutParams(dp(74), dp(74)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.topMargin = dp(10);
    col.addView(text(label, 14, 0xFFCBD5E1, false), lp);
    // Zero width with weight 1 gives the two or three buttons equal shares of the row.
    col.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    return col;
  }

  private void answer(String mediaSel) {
    Notifier.cancelTag(this, tag); // se acabó el timbre: cerrar la notificación
    // Abrir la app en la llamada con ?answer=<audio|video>.
    String url = getIntent().getStringExtra("url");
    // Example: callId "abc" gives "/?call=abc", then "/?call=abc&answer=video".
    if (url == null || url.isEmpty()) url = "/?call=" + callId; // sin url en el push: la de la llamada
    // Uses "&" if the url already has a query, otherwise "?".
    url += (url.contains("?") ? "&" : "?") + "answer=" + mediaSel;
    // SINGLE_TOP hands the intent to a running MainActivity at the top instead of stacking a
    // second copy.
    startActivity(new Intent(this, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .putExtra("url", url)
        .putExtra("call", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    // Pedir quitar el bloqueo de pantalla solo si está bloqueada sin PIN/patrón.
    if (Build.VERSION.SDK_INT >= 26) {
      KeyguardManager km = getSystemService(KeyguardManager.class);
      // Only a lock without PIN or pattern is dismissed. A secure lock stays for the user to
      // unlock.
      if (km != null && km.isKeyguardLocked() && !km.isKeyguardSecure())
        km.requestDismissKeyguard(this, null);
    }
    finish();
  }

  private void decline() {
    // Passes no PendingResult, since there is no broadcast here. decline() starts its own network
    // thread.
    CallActionReceiver.decline(this, tag, callId, from, null); // red + cierre local, sin hilos a mano
    finish();
  }

  /**
   * Back is ignored, so the screen closes only through a button, the timeout or finishIf.
   */
  @Override public void onBackPressed() {} // se sale por Rechazar/Contestar

  /**
   * Cancels the 50 s timeout. current is cleared only if it still points here, so a newer screen
   * stays registered.
   */
  @Override protected void onDestroy() { h.removeCallbacksAndMessages(null); if (current.get() == this) current = new java.lang.ref.WeakReference<>(null); super.onDestroy(); }
}
