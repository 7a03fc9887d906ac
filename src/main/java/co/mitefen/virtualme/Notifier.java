/*
 * Turns push data maps into local notifications. show posts message and social notices, and
 * incomingCall posts a ringing call notice that opens a full-screen call screen. cancelCall,
 * callTaken and cancelAllCalls take the ringing notice down, stop the ringing and may leave a
 * follow-up notice. Every notice is posted through notify with the fixed ID, so the tag alone
 * picks the slot and a later notice with the same tag replaces the earlier one. PendingIntent
 * request codes come from the tag plus an offset from 0 to 4, so the actions of one call stay
 * apart. CALLERS carries the caller's name from incomingCall to cancelCall, keyed by callId.
 */
package co.mitefen.virtualme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Construye y muestra las notificaciones locales a partir de los datos del push.
 */
public final class Notifier {
    /** Id fijo: un solo slot por tag. */
    static final int ID = 1;
    /** callId → nombre del que llama, para la notificación de llamada perdida. */
    static final Map<String, String> CALLERS = new ConcurrentHashMap<>();

    private Notifier() {}

    /**
     * Masking the sign bit keeps the request code non-negative; a hashCode of -5 becomes
     * 2147483643. A null tag gives 0.
     */
    static int code(String tag) {
        return tag == null ? 0 : (tag.hashCode() & 0x7fffffff);
    }

    /**
     * Every entry is copied as a string extra, so receivers of the Intent see the same keys as the
     * push map.
     */
    static Bundle bundle(Map<String, String> data) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
        return b;
    }

    /** Intent de la activity para abrir la URL del push. */
    static PendingIntent openApp(Context ctx, String url, int requestCode) {
        // SINGLE_TOP lets a MainActivity already on top take the URL as a new intent instead of a
        // second instance. NEW_TASK is needed because ctx is not necessarily an activity. A null
        // url opens "/".
        Intent open = new Intent(ctx, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("url", url == null ? "/" : url)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a newer push with the same tag opens its own URL.
        return PendingIntent.getActivity(ctx, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Audio/video: lo manda el push; si no, se adivina por el emoji en el título. */
    static String media(Map<String, String> data) {
        String m = data.get("media");
        // Any media value other than "video" counts as audio.
        if (m != null) return "video".equals(m) ? "video" : "audio";
        String t = data.get("title");
        return (t != null && t.contains("📹")) ? "video" : "audio";
    }

    /**
     * Prefers fromName; otherwise takes the text after the first " de ", or else the first " en ",
     * in the title. Both separators are 4 characters long, hence i + 4: "Llamada de Ana" gives
     * "Ana". With no title the result is "Virtual ME", and a title with neither separator is
     * returned whole.
     */
    static String callerName(Map<String, String> data) {
        String n = data.get("fromName");
        if (n != null && !n.isEmpty()) return n;
        String t = data.get("title");
        if (t == null) return "Virtual ME";
        int i = t.indexOf(" de ");
        if (i < 0) i = t.indexOf(" en ");
        return i >= 0 ? t.substring(i + 4) : t;
    }

    /** URL a la que se entra si se toca "Contestar". */
    static String answerUrl(Map<String, String> data, String media) {
        String url = data.get("url");
        if (url == null || url.isEmpty()) url = "/?call=" + data.get("callId");
        // Appends the answer flag with the right separator: "/?call=42" and "video" give
        // "/?call=42&answer=video", while "/c/9" and "audio" give "/c/9?answer=audio".
        return url + (url.contains("?") ? "&" : "?") + "answer=" + media;
    }

    // ── mensajes y el resto ──
    public static void show(Context ctx, Map<String, String> data) {
        // kind defaults to "message" and tag to "vme". The six social kinds go to the social
        // channel and everything else to the message channel, which then picks the category and
        // the priority.
        String kind = data.get("kind") == null ? "message" : data.get("kind");
        String tag = data.get("tag") == null ? "vme" : data.get("tag");
        String channel = "like".equals(kind) || "comment".equals(kind) || "follow".equals(kind)
                || "repost".equals(kind) || "save".equals(kind) || "story".equals(kind)
                ? App.CH_SOCIAL : App.CH_MSG;

        // Blocks on the network fetch; on failure this is null and the notice is posted without a
        // large icon.
        Bitmap icon = Net.avatar(data.get("icon"));

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF38BDF8)
                .setContentTitle(data.get("title") == null ? "Virtual ME" : data.get("title"))
                .setContentText(data.get("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("body")))
                .setAutoCancel(true)
                .setCategory(App.CH_SOCIAL.equals(channel) ? NotificationCompat.CATEGORY_SOCIAL : NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(App.CH_SOCIAL.equals(channel) ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{0, 120, 60, 120})
                .setContentIntent(openApp(ctx, data.get("url"), code(tag)));
        if (icon != null) b.setLargeIcon(icon);

        notify(ctx, tag, b.build());
    }

    // ── llamadas ──
    public static void incomingCall(Context ctx, Map<String, String> data) {
        // Call notices default to the "vme-call" tag, the same default that cancelCall, callTaken
        // and cancelTag use.
        String tag = data.get("tag") == null ? "vme-call" : data.get("tag");
        String name = callerName(data);
        String media = media(data);
        // The name is kept so that a later cancelCall for this callId can say who called.
        // cancelCall and callTaken remove the entry.
        if (data.get("callId") != null) CALLERS.put(data.get("callId"), name);
        Bitmap icon = Net.avatar(data.get("icon"));

        // Pantalla de llamada propia a pantalla completa.
        Intent call = new Intent(ctx, IncomingCallActivity.class)
                .putExtras(bundle(data))
                .putExtra("name", name)
                .putExtra("media", media)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The full-screen and content intents share code(tag). Answer uses +1, decline +2, missed
        // +3 and taken +4, so one tag's PendingIntents don't overwrite each other.
        PendingIntent fullScreen = PendingIntent.getActivity(ctx, code(tag), call,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent answer = openApp(ctx, answerUrl(data, media), code(tag) + 1);
        // Decline is a broadcast to CallActionReceiver that carries the whole push map.
        PendingIntent decline = PendingIntent.getBroadcast(ctx, code(tag) + 2,
                new Intent(ctx, CallActionReceiver.class).setAction(CallActionReceiver.DECLINE)
                        .putExtras(bundle(data)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The icon stays null when the avatar could not be fetched.
        Person caller = new Person.Builder().setName(name).setImportant(true)
                .setIcon(icon != null ? IconCompat.createWithBitmap(icon) : null)
                .build();

        // Ongoing and not auto-cancelled, so the notice stays until it is cancelled in code or
        // removed by the 50-second timeout.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, App.CH_CALLS)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF22C55E)
                .setContentTitle(name)
                .setContentText("video".equals(media) ? "Videollamada de Virtual ME" : "Llamada de Virtual ME")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(false)
                .setTimeoutAfter(50_000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(new long[]{0, 900, 700, 900, 700})
                .setFullScreenIntent(fullScreen, true)
                .setContentIntent(fullScreen)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer)
                        .setIsVideo("video".equals(media)));
        if (icon != null) b.setLargeIcon(icon);

        Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT; // el tono suena hasta contestar
        notify(ctx, tag, n);
    }

    /** La llamada terminó sin contestarse: quita el aviso y deja uno de llamada perdida. */
    public static void cancelCall(Context ctx, Map<String, String> data) {
        String tag = data.get("tag") == null ? "vme-call" : data.get("tag");
        // Same tag and ID as incomingCall, so this removes the ringing notice of that call.
        NotificationManagerCompat.from(ctx).cancel(tag, ID);

        // Apagar vibración y el ring de la WebView, con el motivo "ended".
        String callId = data.get("callId");
        // Silencing comes before closing the call screen, and it runs even when callId is null.
        silence(ctx, callId, "ended");

        // Si la pantalla de llamada llegó a levantarse, se cierra.
        IncomingCallActivity.finishIf(callId);

        // remove both reads and clears the name. It is null if incomingCall never stored one on
        // this device, and then the generic text is shown.
        String name = callId == null ? null : CALLERS.remove(callId);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, App.CH_MSG)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFFF87171)
                .setContentTitle("Llamada perdida")
                .setContentText(name != null ? name + " te llamó" : "No alcanzaste a contestar")
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx, data.get("fromId") != null ? "/?chat=" + data.get("fromId") : "/", code(tag) + 3));
        // The "-missed" suffix gives the notice its own slot, so the ringing notice's tag doesn't
        // replace it and cancelAllCalls skips it.
        notify(ctx, tag + "-missed", b.build());
    }

    /** Quita todos los avisos de llamada entrante y cierra la pantalla de llamada. */
    public static void cancelAllCalls(Context ctx) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Cancels by each notice's real tag and id. Only call tags with the "vme-call-" or
            // "vme-gcall-" prefix match, and follow-up notices ending in "-missed" or "-taken" are
            // left alone.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                String tag = sbn.getTag();
                if (tag != null && (tag.startsWith("vme-call-") || tag.startsWith("vme-gcall-"))
                        && !tag.endsWith("-missed") && !tag.endsWith("-taken")) {
                    nm.cancel(tag, sbn.getId());
                }
            }
        } catch (Exception ignored) {}
        // Outside the try, so the call screen is closed even when listing the notices fails.
        IncomingCallActivity.finishIf(null);
    }

    /** La contestó otro dispositivo. Solo se avisa si acá no hay llamada ni la app está al frente. */
    public static void callTaken(Context ctx, Map<String, String> data) {
        // Takes down the ringing notice, the sound and the screen the same way cancelCall does,
        // but passes the reason "taken".
        String tag = data.get("tag") == null ? "vme-call" : data.get("tag");
        NotificationManagerCompat.from(ctx).cancel(tag, ID);
        silence(ctx, data.get("callId"), "taken");
        IncomingCallActivity.finishIf(data.get("callId"));
        if (data.get("callId") != null) CALLERS.remove(data.get("callId"));
        // With a call in progress or the app in front, no notice is posted.
        if (App.inCall || App.foreground) return;

        // Silent, and removed by itself after 600000 ms, which is 10 minutes.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, App.CH_SOCIAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF22C55E)
                .setContentTitle(data.get("title") == null ? "Llamada contestada en otro dispositivo" : data.get("title"))
                .setContentText(data.get("body"))
                .setSilent(true)
                .setAutoCancel(true)
                .setTimeoutAfter(600_000)
                .setContentIntent(openApp(ctx, data.get("url"), code(tag) + 4));
        notify(ctx, tag + "-taken", b.build());
    }

    // Apaga la vibración y el ring de la WebView; el motivo viaja a la WebView.
    // El vibrador se corta solo si acá no hay una llamada en curso.
    static void silence(Context ctx, String callId, String reason) {
        try {
            Vibrator v = ctx.getSystemService(Vibrator.class);
            // The vibrator is left running while App.inCall is set. The WebView ringing is stopped
            // in every case.
            if (v != null && !App.inCall) v.cancel();
        } catch (Exception ignored) {}
        MainActivity.stopWebRinging(callId, reason);
    }

    /** Baja una notificación por su tag; sin tag, la de llamada por defecto. */
    public static void cancelTag(Context ctx, String tag) {
        // A null tag falls back to the same "vme-call" default that the call methods use.
        NotificationManagerCompat.from(ctx).cancel(tag == null ? "vme-call" : tag, ID);
    }

    /** Muestra la notificación; si falta el permiso, no hace nada. */
    static void notify(Context ctx, String tag, Notification n) {
        try {
            // Only SecurityException is swallowed; any other exception reaches the caller.
            ctx.getSystemService(NotificationManager.class).notify(tag, ID, n);
        } catch (SecurityException ignored) {}
    }
}
