/*
 * Scans for Bluetooth LE advertisements and keeps about the last ten seconds of parsed beacon
 * readings for callers to poll. One eagerly built instance owns the adapter, the scanner and two
 * parallel queues. The scan callback reads a UUID, a major and a minor value from fixed offsets in
 * each record, optionally drops UUIDs not in the filter list, then appends a comma-separated row
 * and its timestamp together under the instance lock and trims old rows. start and stop are
 * guarded by the started flag, and result copies the current rows under the same lock.
 */
package com.sensetime.argo;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.yasirkula.unity.RuntimePermissions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BeaconManagerCore {
    final private String TAG = "BeaconManagerCore";
    private final static BeaconManagerCore sInstance = new BeaconManagerCore();
    private boolean UUIDFilterEnable = false;
    private List<String> UUIDList = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    /**
     * Base offset into the raw scan record: the UUID is read at bytes 9 to 24 (5 + 4), major at 25
     * and 26, and minor at 27 and 28.
     */
    private int mStartIndex = 0x05;
    /**
     * Overwritten on each result() call with a fresh snapshot array.
     */
    private String[] mResult;
    private boolean started = false;

    /**
     * mData and mDataTimestamp are parallel queues: the n-th timestamp belongs to the n-th row, so
     * both are offered and polled together, only while holding the instance lock.
     */
    private Queue<String> mData = new LinkedList<>();
    private Queue<Long> mDataTimestamp = new LinkedList<>();

    private BeaconManagerCore() {
        // Low latency, aggressive matching and a report delay of 0 make each advertisement arrive
        // in onScanResult as soon as it is seen, not in batches.
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        builder.setReportDelay(0);
        scanSettings = builder.build();

        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                if (result.getScanRecord() == null) {
                    return;
                }
                byte[] src = result.getScanRecord().getBytes();
                // A record shorter than 5 + 24 = 29 bytes cannot hold the UUID, major and minor,
                // so it is ignored.
                if (src == null || src.length < mStartIndex + 24) {
                    return;
                }
                byte[] des = new byte[16];
                System.arraycopy(src, mStartIndex + 4, des, 0, 16);

                String uuidHex = bytesToHex(des);
                // The 16 copied bytes always give 32 hex digits, so parseUUID always returns the
                // dashed 8-4-4-4-12 lowercase form here.
                String uuid = parseUUID(uuidHex).toLowerCase();

                // Filter entries are lowercased in setUUIDList, so matching ignores case, but
                // entries must use the dashed form. When the filter is on and the list is empty,
                // every result is dropped.
                if (UUIDFilterEnable && !UUIDList.contains(uuid)) {
                    return;
                }

                // Major and minor are big-endian 16-bit values, for example bytes 0x01 and 0x2C
                // give 1 * 256 + 44 = 300.
                int major = (src[mStartIndex + 20] & 0xff) * 0x100 + (src[mStartIndex + 21] & 0xff);
                int minor = (src[mStartIndex + 22] & 0xff) * 0x100 + (src[mStartIndex + 23] & 0xff);

                synchronized (BeaconManagerCore.this) {
                    // Each row has nine comma-separated fields; only uuid, major, minor and RSSI
                    // are filled, and the rest are the literal text null.
                    String rd = "null,null,null," + uuid + "," + major + "," + minor + ",null,null,"+result.getRssi();
                    mData.offer(rd);
                    mDataTimestamp.offer(result.getTimestampNanos());
                    // Trimming is measured against the newest result's timestamp, so the window
                    // slides with each arriving reading.
                    pollData(result.getTimestampNanos());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // No scan runs, so the next start() tries again.
                started = false;
            }
        };
    }

    public static BeaconManagerCore getInstance() {
        return sInstance;
    }

    /**
     * Fetches the default adapter lazily. It stays null on a device without Bluetooth, so later
     * calls try again.
     */
    private void tryInitBluetoothAdapter() {
        if (bluetoothAdapter != null) {
            return;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The scanner is obtained once from the adapter. If the adapter is missing, scanner stays null
     * and start() returns early.
     */
    private void tryInitScanner() {
        if (scanner != null) {
            return;
        }

        tryInitBluetoothAdapter();
        if (bluetoothAdapter != null) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    public void enableUUIDFilter(boolean isUUIDFilterEnable) {
        this.UUIDFilterEnable = isUUIDFilterEnable;
    }

    /**
     * Supplying a list also switches filtering on. Empty or null entries are skipped, and the
     * previous list is replaced, not merged.
     */
    public void setUUIDList(String[] uuidList) {
        enableUUIDFilter(true);
        UUIDList.clear();
        for (String uuid : uuidList) {
            if (!TextUtils.isEmpty(uuid)) {
                UUIDList.add(uuid.toLowerCase());
            }
        }
    }

    public boolean isEnabled() {
        tryInitBluetoothAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Returns the state read right after the request, and on an adapter that is still switching
     * this can be the old state.
     */
    public boolean setBluetooth(boolean enable) {
        tryInitBluetoothAdapter();
        if (bluetoothAdapter != null) {
            if (enable) {
                this.bluetoothAdapter.enable();
            } else {
                this.bluetoothAdapter.disable();
            }
        }

        return isEnabled();
    }

    public interface BluetoothToggleResult {
        void onResult(boolean enabled);
    }

    /**
     * Android 12 (API S) and later need BLUETOOTH_CONNECT to toggle the adapter, while older
     * versions need BLUETOOTH_ADMIN. The result is delivered only through resultCore.
     */
    public void setBluetoothWithPermission(Activity activity, boolean enable, BluetoothToggleResult resultCore) {
        if (getAndroidVersion() >= Build.VERSION_CODES.S) {
            RuntimePermissions.RequestPermission(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, activity,
                    granted -> {
                        // Toggled only when granted; the value reported is the adapter state read
                        // after the toggle attempt, or as it stands when denied.
                        boolean ret = granted ? setBluetooth(enable) : isEnabled();
                        if (resultCore != null) {
                            resultCore.onResult(ret);
                        }
                    }, "-1");
        } else {
            RuntimePermissions.RequestPermission(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, activity,
                    granted -> {
                        boolean ret = granted ? setBluetooth(enable) : isEnabled();

                        if (resultCore != null) {
                            resultCore.onResult(ret);
                        }
                    }, "-1");
        }
    }

    /**
     * Does nothing when already started, when no scanner exists, or when the adapter is off. In
     * those cases started stays false, so a later call retries.
     */
    public void start() {
        if (started) {
            return;
        }
        tryInitScanner();

        if (scanner == null) {
            return;
        }

        if (isEnabled()) {
            // An empty filter list reports every advertisement; UUID filtering happens in the
            // callback instead.
            List<ScanFilter> filterList = new ArrayList<>();
            scanner.startScan(filterList, scanSettings, scanCallback);

            started = true;
        }
    }

    /**
     * stopScan is issued only while the adapter is on, but the started flag is cleared either way
     * so start() can run again.
     */
    public void stop() {
        if (!started) {
            return;
        }

        if (isEnabled() && scanner != null) {
            scanner.stopScan(scanCallback);
        }

        started = false;
    }

    /**
     * Copies the queue under the same lock the callback uses, so a scan result cannot be appended
     * halfway through the copy.
     */
    public String[] result() {
        synchronized (this) {
            mResult = mData.toArray(new String[0]);
        }

        return mResult;
    }

    /**
     * Produces two lowercase hex digits per byte, padding with a leading zero, for example 0x0A
     * gives "0a".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() < 2) {
                sb.append(0);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private String parseUUID(String s) {
        String uuid = "";
        // Splits 32 hex digits into the 8-4-4-4-12 dashed form. Any other length logs an error and
        // returns an empty string.
        if (s.length() == 32) {
            uuid = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-" + s.substring(20);
        } else {
            Log.e(TAG, "Do not support gravity sensor");
        }
        return uuid;
    }

    /**
     * data retains for 10 seconds
     *
     * @param timestamp timestamp of the newest scan result in nanoseconds
     */
    private void pollData(Long timestamp) {
        while (true) {
            Long p = mDataTimestamp.peek();
            // Nanosecond differences are divided by 1e9 to get seconds. For example, a head entry
            // at 1,000,000,000 ns and a newest one at 12,000,000,000 ns differ by 11 s, so the
            // head is removed, and removal stops at the first head that is 10 s old or less.
            if (p != null && (timestamp - p) / 1000000000.0f > 10.0f) {
                mData.poll();
                mDataTimestamp.poll();
            } else {
                break;
            }
        }
    }

    public int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }
}
