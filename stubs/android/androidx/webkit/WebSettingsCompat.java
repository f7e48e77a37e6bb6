// Stand-in per androidx.webkit.WebSettingsCompat: la WebView di Android non espone il modo
// WebAuthn senza androidx.webkit, quindi l'impostazione non ha effetto qui.
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {

    public static final int WEB_AUTHENTICATION_SUPPORT_FOR_APP = 1;

    private WebSettingsCompat() {}

    public static void setWebAuthenticationSupport(WebSettings settings, int support) {
        // Nessun effetto: stand-in.
    }
}
