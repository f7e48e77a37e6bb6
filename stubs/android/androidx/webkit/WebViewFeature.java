// Stand-in per androidx.webkit.WebViewFeature (androidx.webkit non servito dai registri
// raggiungibili): la WebView del dispositivo supporta WebAuthn.
package androidx.webkit;

public final class WebViewFeature {

    public static final String WEB_AUTHENTICATION = "WEB_AUTHENTICATION";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        // Fixed answer here; androidx asks the device's installed WebView.
        return WEB_AUTHENTICATION.equals(feature);
    }
}
