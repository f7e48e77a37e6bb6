package it.gallatix.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ospite.WebViewRegistrata.class)
public class MainActivityTest {

    private static final String VERIFICA = "file:///android_asset/public/index.html#verifica";

    private Context context;

    @Before
    public void prepara() throws Exception {
        Ospite.azzeraIdentita();
        Ospite.WebViewRegistrata.pagine.clear();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void avvioPiantaCookieSalvaAppEMostraLaVerifica() throws Exception {
        final Set<Thread> prima = Ospite.thread();
        Robolectric.buildActivity(MainActivity.class).setup();
        Ospite.attendiControlli(prima);

        final String id = GallatixMachine.machineId(context);
        assertEquals("gallatix_machine=" + id,
                CookieManager.getInstance().getCookie("https://app.vendor.example/"));
        final SharedPreferences prefs = context.getSharedPreferences("gallatix_device", Context.MODE_PRIVATE);
        assertEquals("nebula-web", prefs.getString("app_code", null));
        assertEquals("1.0.0", prefs.getString("app_version", null));
        assertTrue(ShadowLog.getLogsForTag("Gallatix").stream()
                .anyMatch(l -> l.msg.startsWith("WebAuthn abilitato")));
        assertEquals(VERIFICA, Ospite.WebViewRegistrata.pagine.get(0));
    }

    @Test
    public void laPaginaLocaleHaEntrambeLeAncore() throws Exception {
        try (InputStream in = context.getAssets().open("public/index.html")) {
            final String pagina = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(pagina.contains("id=\"verifica\""));
            assertTrue(pagina.contains("id=\"fuori\""));
        }
    }
}
