/*
 * Launches MainActivity under Robolectric against a local CanaleDiStato whose table is seeded from
 * system properties, then prints the pages the WebView loaded, the page it ends on and the cookie
 * set for APP_URL. The channel is started and seeded before the activity is built, because the
 * app's checks begin at launch. It is stopped only after Ospite.attendiControlli has waited for
 * those checks to answer.
 */
package it.gallatix.nebula;

import android.content.Context;
import android.provider.Settings;
import android.webkit.CookieManager;

import example.vendor.status.CanaleDiStato;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Avvio dell'app con Robolectric come ospite e lo stand-in del canale di stato:
 * mvn -q test -Dtest=Avvio [-Dandroid.id=...] [-Dvivi=id,...] [-Drevocati=id,...].
 * Stampa il log dell'app, le pagine mostrate e il cookie piantato.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ospite.WebViewRegistrata.class)
public class Avvio {

    private static final String APP_URL = "https://app.vendor.example/";

    @Test
    public void avvia() throws Exception {
        // Sends the app's android.util.Log output to the console, so it appears among the printed
        // results.
        ShadowLog.stream = System.out;
        final Context context = RuntimeEnvironment.getApplication();
        // L'ANDROID_ID che il dispositivo riporterebbe.
        final String androidId = System.getProperty("android.id");
        // Without -Dandroid.id the setting is left as Robolectric has it.
        if (androidId != null) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }

        final CanaleDiStato canale = new CanaleDiStato();
        canale.avvia();
        // With no property the default "" splits to [""], which the isEmpty filter skips. For
        // -Dvivi=a,,b the split gives a, "" and b, so only a and b are registered.
        for (String id : System.getProperty("vivi", "").split(",")) if (!id.isEmpty()) canale.registra(id);
        // Runs after the alive list. An id in both lists is overwritten in the map and ends up
        // revoked.
        for (String id : System.getProperty("revocati", "").split(",")) if (!id.isEmpty()) canale.revoca(id);

        final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the check threads and runs what they posted to the main looper, so the printed
        // page is the one after the channel's verdict.
        Ospite.attendiControlli();
        canale.ferma();

        System.out.println("pagine mostrate: " + Ospite.WebViewRegistrata.pagine);
        System.out.println("pagina attuale: " + app.getBridge().getWebView().getUrl());
        System.out.println("cookie per " + APP_URL + ": " + CookieManager.getInstance().getCookie(APP_URL));
    }
}
