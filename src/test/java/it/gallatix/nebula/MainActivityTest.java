/*
 * Launches MainActivity under Robolectric with WebViewRegistrata recording every loadUrl. A
 * CanaleDiStato is started before each test and stopped after it. The tests check that startup
 * shows the local #verifica page and then follows the channel's verdict. An alive device moves on
 * to APP_URL. A revoked one stays on #fuori, loses its cookie and app configuration, and keeps its
 * machine id. The avvia helper builds the activity, waits for the check threads and drains the
 * main looper, so assertions see the page after the verdict.
 */
package it.gallatix.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import example.vendor.status.CanaleDiStato;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ospite.WebViewRegistrata.class)
public class MainActivityTest {

    private static final String LOCALE = "file:///android_asset/public/index.html";
    private static final String VERIFICA = LOCALE + "#verifica";
    private static final String APP_URL = "https://app.vendor.example/";

    /**
     * JUnit 4 makes a new test-class instance for each test, so registrations never carry from one
     * test to the next.
     */
    private final CanaleDiStato canale = new CanaleDiStato();
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void prepara() throws Exception {
        Ospite.azzeraIdentita();
        // The list is static and outlives each test, so it is cleared to keep each test's page
        // sequence separate.
        Ospite.WebViewRegistrata.pagine.clear();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("gallatix_device", Context.MODE_PRIVATE);
        canale.avvia();
    }

    @After
    public void chiudi() {
        canale.ferma();
    }

    /** Lancia l'app e attende i controlli partiti all'avvio. */
    private ActivityController<MainActivity> avvia() throws Exception {
        // setup() drives the activity through create, start and resume, so any checks started at
        // launch are already running when the wait begins.
        final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Ospite.attendiControlli();
        return app;
    }

    @Test
    public void avvioPiantaCookieSalvaAppEMostraLaVerifica() throws Exception {
        avvia();

        final String id = GallatixMachine.machineId(context);
        // Compares the whole cookie string, so any extra cookie for APP_URL would also fail here.
        assertEquals("gallatix_machine=" + id, CookieManager.getInstance().getCookie(APP_URL));
        assertEquals("nebula-web", prefs.getString("app_code", null));
        assertEquals("1.0.0", prefs.getString("app_version", null));
        assertTrue(ShadowLog.getLogsForTag("Gallatix").stream()
                .anyMatch(l -> l.msg.startsWith("WebAuthn abilitato")));
        // The verification anchor is the first page loaded, before any verdict from the channel.
        assertEquals(VERIFICA, Ospite.WebViewRegistrata.pagine.get(0));
    }

    @Test
    public void unDispositivoRegistratoEntraUnaVolta() throws Exception {
        // The id is derived and stored before launch, so the app queries the same id that was
        // registered. Exactly two loads are expected, #verifica and then APP_URL.
        canale.registra(GallatixMachine.machineId(context));
        avvia();
        assertEquals(List.of(VERIFICA, APP_URL), Ospite.WebViewRegistrata.pagine);
    }

    @Test
    public void unDispositivoRevocatoRestaFuoriFinoAlRitornoInPrimoPiano() throws Exception {
        final String id = GallatixMachine.machineId(context);
        canale.revoca(id);
        final ActivityController<MainActivity> app = avvia();

        assertEquals(LOCALE + "#fuori", app.get().getBridge().getWebView().getUrl());
        assertNull(CookieManager.getInstance().getCookie(APP_URL));
        assertNull(prefs.getString("app_code", null));
        assertNull(prefs.getString("app_version", null));
        assertEquals(id, prefs.getString("machine_id", null));
        assertTrue(GallatixMachine.ponteAlzatoRicordato(context));

        // Senza risposta dal canale vale il verdetto ricordato.
        canale.ferma();
        app.pause().resume();
        Ospite.attendiControlli();
        assertEquals(LOCALE + "#fuori", app.get().getBridge().getWebView().getUrl());
        assertTrue(GallatixMachine.ponteAlzatoRicordato(context));

        // The id is registered and the channel restarted on port 443 before resuming. The next
        // foreground check then answers alive and the WebView moves to APP_URL.
        canale.registra(id);
        canale.avvia();
        app.pause().resume();
        Ospite.attendiControlli();
        assertEquals(APP_URL, app.get().getBridge().getWebView().getUrl());
    }

    @Test
    public void laPaginaLocaleHaEntrambeLeAncore() throws Exception {
        // Both anchors the app navigates to must exist in the bundled page as element ids.
        try (InputStream in = context.getAssets().open("public/index.html")) {
            final String pagina = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(pagina.contains("id=\"verifica\""));
            assertTrue(pagina.contains("id=\"fuori\""));
        }
    }
}
