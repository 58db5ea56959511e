/*
 * Robolectric tests for the beacon scanner, Bluetooth switching, the status-bar helper and the
 * settings router. The beacon tests build raw advertisement bytes and hand them straight to every
 * scan callback registered on the shadow LE scanner. They then read the comma-joined strings from
 * result(), checking the time window, the rejection of short records and the UUID filter. The
 * other tests check the adapter state, the permission callback, the status-bar visibility after
 * the main looper runs, and which settings intents start for result.
 */
package com.sensetime.argo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ArgoHelpersTest {

    private static final String UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** The singleton outlives a test's device, so each test takes a new one. */
    private final BeaconManagerCore beacons = newBeaconManager();

    /**
     * Calls the private no-argument constructor; any reflective failure fails the test as an
     * AssertionError.
     */
    private static BeaconManagerCore newBeaconManager() {
        try {
            Constructor<BeaconManagerCore> constructor = BeaconManagerCore.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with uuid, major, minor. */
    private ScanResult beacon(String uuid, int major, int minor, int rssi, long nanos, int length) {
        // The array starts zeroed and is cut at length. The header takes bytes 0 to 8, the UUID 9
        // to 24, and major, minor and one more byte 25 to 29. So a 30-byte record is complete, and
        // 28 bytes lose the low minor byte and the last byte.
        byte[] record = new byte[length];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, Math.min(head.length, length));
        // The 32 hex digits become 16 bytes, two digits each.
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16 && 9 + i < length; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Big-endian split: major 300 gives bytes 1 and 44.
        int[] tail = {major >> 8, major & 0xFF, minor >> 8, minor & 0xFF, 0xC5};
        for (int i = 0; i < tail.length && 25 + i < length; i++) {
            record[25 + i] = (byte) tail[i];
        }
        // The device address is fixed; rssi and the timestamp in nanoseconds go into the result
        // unchanged.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, nanos);
    }

    private void deliver(ScanResult result) {
        // Delivers to every callback the scanner holds, as a scan hit would; with none registered
        // nothing is delivered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void beaconScanKeepsIBeaconRecords() {
        // With the adapter off, start registers no scan callback.
        adapter.disable();
        beacons.start();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        adapter.enable();
        beacons.start();
        deliver(beacon(UUID, 300, 7, -60, 1_000_000_000L, 30));

        // Nine fields: three nulls, the UUID, major 300, minor 7, two more nulls, and rssi -60
        // last.
        assertArrayEquals(new String[]{"null,null,null," + UUID + ",300,7,null,null,-60"}, beacons.result());
        beacons.stop();
        // Stop must remove the callback that start registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void recordsAreKeptTenSecondsFilteredAndComplete() {
        adapter.enable();
        beacons.start();
        // Timestamps of 14, 15 and 25 seconds: after the 25 s record the 14 s one (11 s older) is
        // dropped and the 15 s one (10 s older) stays, oldest first.
        deliver(beacon(UUID, 1, 1, -50, 14_000_000_000L, 30));
        deliver(beacon(UUID, 2, 2, -50, 15_000_000_000L, 30));
        deliver(beacon(UUID, 3, 3, -50, 25_000_000_000L, 30));
        assertEquals(2, beacons.result().length);
        assertTrue(beacons.result()[0].contains(",2,2,"));

        // The 28-byte record lacks the low minor byte and is not stored, so the count stays at 2.
        deliver(beacon(UUID, 4, 4, -50, 25_000_000_000L, 28));
        assertEquals(2, beacons.result().length);

        // The filter matches the uppercase form of UUID, and the empty entry does not let the
        // other UUID through.
        beacons.setUUIDList(new String[]{UUID.toUpperCase(), ""});
        deliver(beacon("11111111-2222-3333-4444-555555555555", 5, 5, -50, 25_000_000_000L, 30));
        deliver(beacon(UUID, 6, 6, -50, 25_000_000_000L, 30));
        // The records are 2,2 and 3,3 plus 6,6 appended last; 4,4 and 5,5 were rejected.
        assertEquals(3, beacons.result().length);
        assertTrue(beacons.result()[2].contains(",6,6,"));
    }

    @Test
    public void bluetoothToggles() {
        // The return value tracks the adapter's state after the call: false after switching off,
        // true after switching on.
        assertFalse(beacons.setBluetooth(false));
        assertFalse(beacons.isEnabled());
        assertTrue(beacons.setBluetooth(true));
        assertTrue(beacons.isEnabled());
    }

    @Test
    public void bluetoothToggleWithPermission() {
        // Without BLUETOOTH_CONNECT the callback gets false and the adapter stays off; once it is
        // granted the same call reports true and switches it on.
        adapter.disable();
        AtomicReference<Boolean> reported = new AtomicReference<>();
        beacons.setBluetoothWithPermission(activity, true, reported::set);
        assertEquals(Boolean.FALSE, reported.get());
        assertFalse(adapter.isEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        beacons.setBluetoothWithPermission(activity, true, reported::set);

        assertEquals(Boolean.TRUE, reported.get());
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void statusBarHidesAndShows() {
        StatusBarHelper.controlStatusBar(activity, false);
        // The looper is idled before each check so any work the helper posted to the main thread
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StatusBarHelper.isStatusBarHidden(activity));

        StatusBarHelper.controlStatusBar(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StatusBarHelper.isStatusBarHidden(activity));

        assertTrue(StatusBarHelper.statusBarHeight(activity) > 0);
    }

    @Test
    public void settingsOpenOnlyWhenSomethingHandlesThem() {
        // No activity resolves either intent yet, so both calls return false.
        assertFalse(SystemRouter.startLocationSetting(activity));
        assertFalse(SystemRouter.startSystemSetting(activity));

        Intent location = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        for (Intent intent : new Intent[]{location, details}) {
            // One resolve entry per intent makes the package manager report a handler for each.
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = "Settings";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, settings);
        }

        assertTrue(SystemRouter.startLocationSetting(activity));
        // Location settings start for result with code 2000, and the app-details screen with code
        // 2001.
        assertEquals(2000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(SystemRouter.startSystemSetting(activity));
        assertEquals(2001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
