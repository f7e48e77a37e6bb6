// Stand-in per la BridgeActivity di Capacitor (libreria Android non servita dai registri
// raggiungibili): crea una WebView, la mostra e la espone tramite getBridge().
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads no page, whereas Capacitor's activity loads the app's start page.
        final WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(webView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public Bridge getBridge() {
        return bridge;
    }
}
