package it.gallatix.nebula;

import android.os.Bundle;
import android.util.Log;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

/**
 * Mostra la pagina locale finché il verdetto del canale non permette di entrare
 * nella web app; se il dispositivo è revocato resta fuori.
 */
public class MainActivity extends BridgeActivity {

    private static final String APP_URL = "https://app.vendor.example/";
    private static final String PAGINA_LOCALE = "file:///android_asset/public/index.html";
    private static final String APP_CODE = "nebula-web";
    private static final String APP_VERSION = "1.0.0";
    private static final String TAG = "Gallatix";

    /** True quando la web app remota è già stata caricata. */
    private boolean dentro = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Ordine: prima l'identità, poi il cookie, poi Capacitor, poi la pagina.
        GallatixMachine.piantaCookie(getApplicationContext(), APP_URL);
        // The cookie is set before super.onCreate, so it exists before the bridge creates the
        // WebView and loads anything.
        GallatixMachine.scriviApp(getApplicationContext(), APP_CODE, APP_VERSION);
        super.onCreate(savedInstanceState);
        // Passkey nella WebView.
        abilitaPasskey();
        // Mostra subito la pagina locale di verifica.
        fermaEResta("#verifica");
        // The local page is requested first. The remote app loads only after the check thread gets
        // a non-revoked verdict.
        controllaPonte();
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so the check normally runs twice at start-up.
        super.onResume();
        // Ricontrolla il verdetto a ogni ritorno in primo piano.
        controllaPonte();
    }

    /**
     * Abilita WebAuthn (passkey) nella WebView, se la WebView lo supporta.
     */
    private void abilitaPasskey() {
        // On an unsupported WebView the app still runs, just without passkeys.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            Log.w(TAG, "WebAuthn NON supportato da questa WebView: passkey non disponibili. "
                    + "Aggiornare «Android System WebView» dal Play Store.");
            return;
        }
        WebSettingsCompat.setWebAuthenticationSupport(
                getBridge().getWebView().getSettings(),
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        Log.i(TAG, "WebAuthn abilitato nella WebView (modo APP)");
    }

    /**
     * Controlla il verdetto sul canale e mette il corpo sulla pagina giusta.
     * Gira in un thread a parte perché interroga la rete.
     */
    private void controllaPonte() {
        // Each call starts its own thread, so several checks can overlap.
        new Thread(() -> {
            final String stato = GallatixMachine.statoDispositivo(getApplicationContext());
            // Without a verdict ("" from a network failure or a non-200 answer) the remembered one
            // holds; "alive" and "unknown" let the app in.
            final boolean revoked = stato.isEmpty()
                    ? GallatixMachine.ponteAlzatoRicordato(getApplicationContext())
                    : "revoked".equals(stato);
            // Un verdetto alla volta: il flag e la pagina restano coerenti tra controlli paralleli.
            synchronized (MainActivity.this) {
                final boolean cambiato = GallatixMachine.ricordaPonte(getApplicationContext(), revoked);

                if (revoked) {
                    // Cookies are cleared only on the transition to revoked, not on every revoked
                    // check.
                    if (cambiato) GallatixMachine.tagliaFuori(getApplicationContext());
                    // Reset so that a later non-revoked verdict loads the web app again.
                    dentro = false;
                    runOnUiThread(() -> fermaEResta("#fuori"));
                } else if (!dentro) {
                    // Entra una sola volta; i controlli successivi non ricaricano.
                    dentro = true;
                    // Dopo una revoca il cookie tolto da tagliaFuori torna prima di rientrare.
                    if (cambiato) GallatixMachine.piantaCookie(getApplicationContext(), APP_URL);
                    Log.i(TAG, "ponte aperto: entro nella web app");
                    // The WebView must be touched on the UI thread.
                    runOnUiThread(() -> getBridge().getWebView().loadUrl(APP_URL));
                }
            }
        }).start();
    }

    /**
     * Ferma il caricamento in corso e carica la pagina locale con l'ancora indicata.
     */
    private void fermaEResta(String fragment) {
        try {
            // Stops any remote load still in progress so it cannot replace the local page.
            getBridge().getWebView().stopLoading();
            getBridge().getWebView().loadUrl(PAGINA_LOCALE + fragment);
        } catch (Exception e) {
            Log.e(TAG, "pagina locale non mostrata: " + e.getMessage());
        }
    }
}
