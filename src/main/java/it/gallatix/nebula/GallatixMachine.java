package it.gallatix.nebula;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Identità di questo dispositivo, cookie di dispositivo e stato sul canale di revoca.
 */
public final class GallatixMachine {

    private GallatixMachine() {}

    private static final String TAG = "GallatixMachine";

    // Etichetta della partizione: cambiarla cambia il machine_id derivato.
    private static final String NAMESPACE = "gallatix-machine:";

    private static final String PREFS = "gallatix_device";
    private static final String KEY_MACHINE_ID = "machine_id";
    private static final String KEY_APP_CODE = "app_code";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String ANDROID_ID_DEGENERE = "9774d56d682e549c";

    /**
     * Process-wide copy of the identity; once set, later calls never read preferences again.
     */
    private static String cached;

    /** L'identità del dispositivo, calcolata una volta e poi ricordata. */
    public static synchronized String machineId(Context context) {
        // Order of lookup: memory, then preferences, then derivation. A stored value always wins
        // over a fresh derivation.
        if (cached != null) return cached;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String salvato = prefs.getString(KEY_MACHINE_ID, null);
        // An empty stored string counts as absent and gets derived again.
        if (salvato != null && !salvato.isEmpty()) {
            cached = salvato;
            return cached;
        }

        String nuovo = daAndroidId(context);
        // A null from the derivation means ANDROID_ID was missing, degenerate or failed to hash.
        if (nuovo == null) {
            // Rete di sicurezza: identità solo-locale, non sopravvive alla disinstallazione.
            nuovo = UUID.randomUUID().toString();
            Log.w(TAG, "ANDROID_ID non utilizzabile: identita' solo-locale, non sopravvive alla disinstallazione");
        }

        // The identity is persisted even when random, so it stays stable until app data is
        // cleared.
        prefs.edit().putString(KEY_MACHINE_ID, nuovo).apply();
        cached = nuovo;
        // Only the first 8 characters are logged. Every value here is a 36-character UUID string,
        // so substring cannot overflow.
        Log.i(TAG, "machine_id = " + cached.substring(0, 8) + "...");
        return cached;
    }

    @SuppressLint("HardwareIds")
    private static String daAndroidId(Context context) {
        try {
            final String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Null or empty ANDROID_ID falls through to the random fallback in machineId.
            if (androidId == null || androidId.isEmpty()) return null;
            // Il valore degenere noto non identifica il dispositivo: si scarta.
            if (ANDROID_ID_DEGENERE.equals(androidId)) return null;

            final MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // Same NAMESPACE plus same ANDROID_ID always gives the same hash, so a reinstall
            // yields the same machine_id.
            final byte[] h = sha.digest((NAMESPACE + androidId).getBytes(StandardCharsets.UTF_8));

            // Primi 16 byte dell'hash → UUID.
            long msb = 0, lsb = 0;
            // Big-endian packing: h[0] ends up in the top byte of msb and h[7] in the lowest. The
            // mask stops sign extension of negative bytes.
            for (int i = 0; i < 8; i++) msb = (msb << 8) | (h[i] & 0xFF);
            for (int i = 8; i < 16; i++) lsb = (lsb << 8) | (h[i] & 0xFF);
            // Bytes 16 to 31 of the hash are dropped. Version and variant bits are not set, so the
            // string has UUID layout only.
            return new UUID(msb, lsb).toString();
        } catch (Exception e) {
            Log.e(TAG, "derivazione machine_id non riuscita: " + e.getMessage());
            return null;
        }
    }

    /**
     * Pianta il cookie gallatix_machine sulla WebView per l'indirizzo dato.
     *
     * Va chiamata prima di caricare la pagina.
     */
    public static void piantaCookie(Context context, String url) {
        try {
            // This may trigger the identity derivation and the preference write on first run.
            final String id = machineId(context);
            final CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // The value has no quotes or semicolons because it is always a UUID string. Max-Age
            // 31536000 s is 365 days.
            cm.setCookie(url, "gallatix_machine=" + id
                    + "; Domain=.vendor.example"
                    + "; Path=/; Secure; SameSite=Lax; Max-Age=31536000");
            cm.flush();  // scrive su disco subito
            Log.i(TAG, "cookie dispositivo piantato su " + url);
        } catch (Exception e) {
            Log.e(TAG, "cookie dispositivo NON piantato: " + e.getMessage());
        }
    }

    /**
     * Salva codice e versione dell'app nelle preferenze del dispositivo.
     */
    public static void scriviApp(Context context, String appCode, String appVersion) {
        try {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // idempotente: rimettere gli stessi valori non scrive niente.
            if (appCode.equals(prefs.getString(KEY_APP_CODE, null))
                    && appVersion.equals(prefs.getString(KEY_APP_VERSION, null)))
                return;
            // Both values must match to skip the write. A null appCode or appVersion throws and is
            // only logged.
            prefs.edit().putString(KEY_APP_CODE, appCode).putString(KEY_APP_VERSION, appVersion).apply();
            Log.i(TAG, "configurazione app scritta: " + appCode + " " + appVersion);
        } catch (Exception e) {
            Log.e(TAG, "configurazione app NON scritta: " + e.getMessage());
        }
    }

    /**
     * Stato del dispositivo sul canale.
     *
     * Restituisce una striscia vuota quando non si sa (risposta non 200, risposta
     * non riconosciuta, rete assente).
     *
     * @return one of {@code alive|revoked|unknown|""}
     */
    public static String statoDispositivo(Context context) {
        HttpURLConnection conn = null;
        try {
            final URL url = new URL("https://status.vendor.example/oauth/device/status?machine_id="
                    + URLEncoder.encode(GallatixMachine.machineId(context), "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/json");
            // Any non-200 status becomes "" without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";

            final BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();
            // Lines are joined without separators. Only token presence matters below, not layout.
            for (String riga; (riga = br.readLine()) != null; ) sb.append(riga);
            br.close();

            final String r = sb.toString();
            // Check order sets priority: a body containing both "revoked" and "alive" reports
            // revoked.
            if (r.contains("\"revoked\"")) return "revoked";
            if (r.contains("\"alive\"")) return "alive";
            if (r.contains("\"unknown\"")) return "unknown";
            return "";
        } catch (Exception e) {
            Log.w(TAG, "canale non raggiungibile: " + e.getMessage());
            return "";
        } finally {
            // Runs on every path, including the early return on non-200.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Cancella i cookie della WebView e la configurazione app salvata.
     */
    public static void tagliaFuori(Context context) {
        try {
            final CookieManager cm = CookieManager.getInstance();
            // Removes every WebView cookie, not only gallatix_machine. The gallatix_machine cookie is
            // set again only by piantaCookie.
            cm.removeAllCookies(null);  // cancella tutti i cookie della WebView
            cm.flush();
            // machine_id and ponte_alzato are kept. Only the app configuration is removed.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(KEY_APP_CODE).remove(KEY_APP_VERSION).apply();
            Log.i(TAG, "dispositivo tagliato fuori: sessione e configurazione app rimosse");
        } catch (Exception e) {
            Log.e(TAG, "pulizia non riuscita: " + e.getMessage());
        }
    }

    /** L'ultimo verdetto ricordato. */
    private static final String KEY_PONTE = "ponte_alzato";

    /** Ultimo verdetto ricordato — si legge senza toccare la rete. */
    public static boolean ponteAlzatoRicordato(Context context) {
        try {
            // A missing key or an error reads as not raised.
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PONTE, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** Ricorda il verdetto. `true` se è cambiato rispetto a quello ricordato. */
    public static boolean ricordaPonte(Context context, boolean alzato) {
        try {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Compares against the default false, so the first call with false reports no change
            // and writes nothing.
            if (prefs.getBoolean(KEY_PONTE, false) == alzato) return false;
            prefs.edit().putBoolean(KEY_PONTE, alzato).apply();
            Log.i(TAG, "ponte " + (alzato ? "ALZATO" : "aperto") + " (verdetto cambiato)");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
