package it.gallatix.nebula;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** La parte dell'ospite (Robolectric) comune ai test e all'avvio. */
final class Ospite {

    private Ospite() {}

    /** Dimentica l'identità che GallatixMachine tiene in memoria per il processo. */
    static void azzeraIdentita() throws Exception {
        final Field cached = GallatixMachine.class.getDeclaredField("cached");
        cached.setAccessible(true);
        // The field is static, hence the null target. If it is renamed in GallatixMachine,
        // getDeclaredField throws NoSuchFieldException.
        cached.set(null, null);
    }

    /** Attende i controlli in corso, poi esegue ciò che hanno messo sul thread UI. */
    static void attendiControlli() throws InterruptedException {
        // Every thread with a default name is joined, even one not started by the app. Each wait
        // is capped at 20 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // I controlli sono thread anonimi: new Thread(...) li chiama "Thread-N".
            if (t.getName().matches("Thread-\\d+")) t.join(20000);
        }
        // Idled after the joins so that UI work posted by finished checks runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WebView che ricorda ogni pagina caricata, in ordine: @Config(shadows = Ospite.WebViewRegistrata.class). */
    @Implements(WebView.class)
    public static class WebViewRegistrata extends ShadowWebView {

        /**
         * Static, shared by every WebView and kept across tests until cleared.
         */
        static final List<String> pagine = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            pagine.add(url);
            super.loadUrl(url);
        }
    }
}
