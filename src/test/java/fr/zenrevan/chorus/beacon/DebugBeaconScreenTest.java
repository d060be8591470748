/*
 * Tests the debug beacon screen reached from MainActivity while the static Config.DEBUG_BEACON
 * flag is on. openScreen sets the flag and endProcess clears it, so it does not leak into other
 * tests. The first test records a trace under the reference walk1 while the beacons play, checks
 * its shape, uploads it and compares the uploaded file byte for byte, then resets it. The second
 * test checks that a one-letter reference disables the buttons and that a reference never recorded
 * has nothing to upload.
 */
package fr.zenrevan.chorus.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.fragments.DebugBeaconFragment;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2DatasourceDefault;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug beacon screen (Config.DEBUG_BEACON): record the raw beacon trace, upload it, reset it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = BeaconHostApp.Located.class)
public class DebugBeaconScreenTest {

    /**
     * Set by openScreen; every test calls openScreen first.
     */
    private MainActivity main;

    @After
    public void endProcess() {
        // The flag is static, so it is cleared here to keep later tests from starting with it on.
        Config.DEBUG_BEACON = false;
        BeaconHostApp.endProcess();
    }

    @Test
    public void aRecordedTraceIsUploadedThenReset() throws Exception {
        openScreen();
        EditText ref = main.findViewById(R.id.debug_beacon_ref);
        Button startStop = main.findViewById(R.id.debug_beacon_start_stop);
        TextView legend = main.findViewById(R.id.debug_beacon_legende);
        RSiBeaconV2DatasourceDefault traces = RSiBeaconV2DatasourceDefault.getInstance();

        ref.setText("walk1");
        startStop.performClick();
        assertEquals("Started", legend.getText().toString());
        assertEquals("STOP", startStop.getText().toString());
        // Recording goes on until the trace holds an entry with "mi":6.
        assertTrue(BeaconHostApp.runBeacons(300, () -> new String(trace(traces), StandardCharsets.UTF_8).contains("\"mi\":6")));
        startStop.performClick();
        assertEquals("Stopped", legend.getText().toString());

        // the trace is in the simulator's format: [time, region, [{reg, ma, mi, rssi, ...}], ...]
        byte[] recorded = trace(traces);
        JsonArray entries = new JsonParser().parse(new String(recorded, StandardCharsets.UTF_8)).getAsJsonArray();
        // Entries come in groups of three, so the size is a multiple of three and index 1 is the
        // first group's region.
        assertEquals(0, entries.size() % 3);
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", entries.get(1).getAsString());

        main.findViewById(R.id.debug_beacon_upload).performClick();
        assertTrue(HostApp.idleUntil(() -> legend.getText().toString().startsWith("Uploaded to ")));
        // The upload ends in the app's files directory under echoBeacon, named after the
        // reference.
        File uploaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/echoBeacon/walk1.json");
        assertArrayEquals(recorded, Files.readAllBytes(uploaded.toPath()));

        main.findViewById(R.id.debug_beacon_reset).performClick();
        assertEquals("Reseted", legend.getText().toString());
        // Because trace() also returns an empty array when reading fails, this passes whether the
        // trace is emptied or removed.
        assertEquals(0, trace(traces).length);
    }

    @Test
    public void aShortReferenceDisablesTheButtonsAndAnUnrecordedOneHasNothingToUpload() {
        openScreen();
        EditText ref = main.findViewById(R.id.debug_beacon_ref);
        // A one-letter reference disables both buttons; "never", at five letters, enables them
        // again, so its upload click goes through.
        ref.setText("w");
        assertFalse(main.findViewById(R.id.debug_beacon_start_stop).isEnabled());
        assertFalse(main.findViewById(R.id.debug_beacon_upload).isEnabled());

        ref.setText("never");
        main.findViewById(R.id.debug_beacon_upload).performClick();
        assertEquals("Trace 'never' does not exits", ((TextView) main.findViewById(R.id.debug_beacon_legende)).getText().toString());
    }

    private void openScreen() {
        Config.DEBUG_BEACON = true;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.text_view_debugbeacon).performClick();
        // Runs the pending fragment transaction now, so the container already holds the debug
        // fragment when it is checked.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DebugBeaconFragment);
    }

    /**
     * Reads walk1's raw trace, or an empty array when reading throws, so runBeacons can poll
     * before any trace exists.
     */
    private static byte[] trace(RSiBeaconV2DatasourceDefault traces) {
        try {
            return traces.getEchoBrut("walk1");
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
