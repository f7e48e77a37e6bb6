package it.gallatix.nebula;

import android.content.Context;
import android.provider.Settings;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

/**
 * Avvio dell'app con Robolectric come ospite: mvn -q test -Dtest=Avvio [-Dandroid.id=...].
 * Stampa il log dell'app, le pagine mostrate e il cookie piantato.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ospite.WebViewRegistrata.class)
public class Avvio {

    private static final String APP_URL = "https://app.vendor.example/";

    @Test
    public void avvia() throws Exception {
        ShadowLog.stream = System.out;
        final Context context = RuntimeEnvironment.getApplication();
        // L'ANDROID_ID che il dispositivo riporterebbe.
        final String androidId = System.getProperty("android.id");
        if (androidId != null) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }

        final Set<Thread> prima = Ospite.thread();
        final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ospite.attendiControlli(prima);

        System.out.println("pagine mostrate: " + Ospite.WebViewRegistrata.pagine);
        System.out.println("pagina attuale: " + app.getBridge().getWebView().getUrl());
        System.out.println("cookie per " + APP_URL + ": " + CookieManager.getInstance().getCookie(APP_URL));
    }
}
