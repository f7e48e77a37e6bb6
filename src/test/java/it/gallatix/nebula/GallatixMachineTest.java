/*
 * Tests GallatixMachine's static helpers under Robolectric. They cover how the machine id is
 * derived and kept, writing and clearing the app configuration, the remembered bridge flag, and
 * the device status read from a local CanaleDiStato. The @Before step clears the identity held in
 * memory through Ospite.azzeraIdentita. The tests read and seed stored values directly in the
 * gallatix_device preferences under the keys machine_id, app_code and app_version. dimentica
 * clears both the memory and the stored id, so the next machineId call has to derive the id again.
 */
package it.gallatix.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.CookieManager;

import example.vendor.status.CanaleDiStato;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GallatixMachineTest {

    /**
     * Lowercase hex in 8-4-4-4-12 groups, the same pattern CanaleDiStato accepts, so a matching id
     * gets a 200 answer there and not a 400.
     */
    private static final String UUID_LAYOUT = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String APP_URL = "https://app.vendor.example/";

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void prepara() throws Exception {
        Ospite.azzeraIdentita();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("gallatix_device", Context.MODE_PRIVATE);
    }

    private void androidId(String valore) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, valore);
    }

    /** Dimentica l'identità in memoria e nelle preferenze. */
    private void dimentica() throws Exception {
        Ospite.azzeraIdentita();
        // commit writes before returning, so the next machineId call cannot still see the old
        // value.
        prefs.edit().remove("machine_id").commit();
    }

    @Test
    public void loStessoAndroidIdDaLoStessoMachineId() throws Exception {
        // With a fixed ANDROID_ID, the id is expected to be derived the same way each time. After
        // forgetting memory and preferences, a fresh derivation must give the identical UUID.
        androidId("0123456789abcdef");
        final String id = GallatixMachine.machineId(context);
        assertTrue(id.matches(UUID_LAYOUT));

        dimentica();
        assertEquals(id, GallatixMachine.machineId(context));
    }

    @Test
    public void ilValoreSalvatoVinceSullaDerivazione() {
        androidId("0123456789abcdef");
        // The stored value is not in UUID form yet is returned as is. This shows the stored id is
        // read before any derivation and is not checked for shape.
        prefs.edit().putString("machine_id", "salvato").commit();
        assertEquals("salvato", GallatixMachine.machineId(context));
    }

    @Test
    public void androidIdAssenteODegenereDannoUnIdCasualePoiTenuto() throws Exception {
        // Both values, null and the one the test name calls degenerate, must lead to a random id.
        // Each pass starts from a clean state.
        for (String valore : new String[] {null, "9774d56d682e549c"}) {
            dimentica();
            androidId(valore);
            final String id = GallatixMachine.machineId(context);
            // Tenuto nelle preferenze: sopravvive alla memoria del processo.
            Ospite.azzeraIdentita();
            assertEquals(id, GallatixMachine.machineId(context));
            // Casuale: una nuova derivazione ne dà un altro.
            dimentica();
            // A second random derivation from a clean state must differ. Two random UUIDs almost
            // never collide.
            assertNotEquals(id, GallatixMachine.machineId(context));
        }
    }

    @Test
    public void scriviAppScriveESaltaGliStessiValori() {
        GallatixMachine.scriviApp(context, "nebula-web", "1.0.0");
        // Repeats the call with identical values. Only one "configurazione app scritta" log line
        // may appear, so the second call must skip the write.
        GallatixMachine.scriviApp(context, "nebula-web", "1.0.0");
        assertEquals("nebula-web", prefs.getString("app_code", null));
        assertEquals("1.0.0", prefs.getString("app_version", null));
        assertEquals(1, ShadowLog.getLogsForTag("GallatixMachine").stream()
                .filter(l -> l.msg.startsWith("configurazione app scritta")).count());
    }

    @Test
    public void tagliaFuoriTogliCookieEAppETieneLaMacchina() {
        // Sets the cookie, the app configuration and the id first, so the test can check what
        // tagliaFuori removes and what it leaves.
        GallatixMachine.piantaCookie(context, APP_URL);
        GallatixMachine.scriviApp(context, "nebula-web", "1.0.0");
        final String id = GallatixMachine.machineId(context);

        GallatixMachine.tagliaFuori(context);
        assertNull(CookieManager.getInstance().getCookie(APP_URL));
        assertNull(prefs.getString("app_code", null));
        assertNull(prefs.getString("app_version", null));
        assertEquals(id, prefs.getString("machine_id", null));
    }

    @Test
    public void ricordaPonteDiceSoloICambi() {
        // Returns true only when the stored flag changes. The first false matches the unset state,
        // true is a change, and true again is not. The flag still reads true afterwards.
        assertFalse(GallatixMachine.ricordaPonte(context, false));
        assertTrue(GallatixMachine.ricordaPonte(context, true));
        assertFalse(GallatixMachine.ricordaPonte(context, true));
        assertTrue(GallatixMachine.ponteAlzatoRicordato(context));
    }

    @Test
    public void statoDispositivoDalCanale() throws Exception {
        final CanaleDiStato canale = new CanaleDiStato();
        canale.avvia();
        try {
            androidId("0123456789abcdef");
            final String id = GallatixMachine.machineId(context);
            // Nothing is registered yet, so the channel answers unknown for this UUID-shaped id.
            assertEquals("unknown", GallatixMachine.statoDispositivo(context));
            canale.registra(id);
            assertEquals("alive", GallatixMachine.statoDispositivo(context));
            canale.revoca(id);
            assertEquals("revoked", GallatixMachine.statoDispositivo(context));

            // Un machine_id salvato non in forma di UUID: il canale risponde 400.
            dimentica();
            prefs.edit().putString("machine_id", "salvato").commit();
            assertEquals("", GallatixMachine.statoDispositivo(context));
        } finally {
            canale.ferma();
        }
        // Canale fermo.
        assertEquals("", GallatixMachine.statoDispositivo(context));
    }
}
