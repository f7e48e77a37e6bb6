// Stand-in per il server del canale di stato dei dispositivi (status.vendor.example), che qui non
// si può avere. HTTPS sulla porta 443 di questa macchina; GET /oauth/device/status?machine_id=ID
// risponde dalla propria tabella: alive per un id registrato, revoked per uno revocato, unknown per
// gli altri; 400 per un machine_id assente o non in forma di UUID, 404 per ogni altro percorso.
// Chiave e certificato stanno nel file di -Djavax.net.ssl.trustStore (con la sua password).
package example.vendor.status;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CanaleDiStato {

    private static final Pattern UUID =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** machine_id → alive | revoked. */
    private final Map<String, String> dispositivi = new ConcurrentHashMap<>();
    private HttpsServer server;

    public void avvia() throws Exception {
        final char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        final KeyStore chiavi = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            chiavi.load(in, password);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chiavi, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::rispondi);
        server.start();
    }

    public void ferma() {
        server.stop(0);
    }

    public void registra(String machineId) {
        dispositivi.put(machineId, "alive");
    }

    public void revoca(String machineId) {
        dispositivi.put(machineId, "revoked");
    }

    private void rispondi(HttpExchange scambio) throws IOException {
        final String id = parametro(scambio.getRequestURI().getRawQuery(), "machine_id");
        final int codice;
        final String corpo;
        if (!"/oauth/device/status".equals(scambio.getRequestURI().getPath())) {
            codice = HttpURLConnection.HTTP_NOT_FOUND;
            corpo = "{\"error\":\"not_found\"}";
        } else if (id == null || !UUID.matcher(id).matches()) {
            codice = HttpURLConnection.HTTP_BAD_REQUEST;
            corpo = "{\"error\":\"invalid_machine_id\"}";
        } else {
            codice = HttpURLConnection.HTTP_OK;
            corpo = "{\"machine_id\":\"" + id + "\",\"status\":\""
                    + dispositivi.getOrDefault(id, "unknown") + "\"}";
        }
        final byte[] dati = corpo.getBytes(StandardCharsets.UTF_8);
        scambio.getResponseHeaders().set("Content-Type", "application/json");
        scambio.sendResponseHeaders(codice, dati.length);
        try (OutputStream out = scambio.getResponseBody()) {
            out.write(dati);
        }
    }

    private static String parametro(String query, String nome) {
        if (query == null) return null;
        for (String coppia : query.split("&")) {
            if (coppia.startsWith(nome + "=")) {
                return URLDecoder.decode(coppia.substring(nome.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
