/*
 * Robolectric tests of MainActivity. With permissions granted it scans, updates the range of
 * stored devices from what it sees and opens MyDevicesListActivity. With permissions denied it
 * opens that list without scanning. Refusing to turn Bluetooth on finishes it with a toast.
 * answerPermissions plays the user's answer to the permission dialog and is also used by
 * BLEDevicesListActivityTest.
 */
package com.pk.ppbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // Every test has BLE support and location on; Bluetooth enabled is set per test.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    // the user answers the permission request: the system records the answer and hands it to the activity
    static void answerPermissions(Activity activity, int result) {
        // Reads the last request the activity made, so callers must let the activity ask before
        // calling this.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only a grant changes the application's permissions; a denial is just reported, so
        // permission checks stay denied.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // One result per requested permission, all equal: two permissions granted give {0, 0}, and
        // two denied give {-1, -1}.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void startScansAndMarksSeenDevicesInRangeThenOpensMyDevices() {
        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        // Both devices start in range, but only 01 will be seen.
        db.execSQL("insert into devices (name, mac, range) values ('NatArom 01', '00:11:22:33:44:01', 1)");
        db.execSQL("insert into devices (name, mac, range) values ('NatArom 02', '00:11:22:33:44:02', 1)");
        shadowOf(adapter).setEnabled(true);
        // The shadow scanner holds this result for the activity's scan to report; this device has
        // no name set.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:01"), null, -50, 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        // Advances simulated time 6 seconds so the scan can end, the table can be updated and the
        // next screen can start before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));

        // 01 was seen, so its range stays 1; 02 was not, so it drops to 0.
        assertEquals(1, DatabaseUtils.longForQuery(db, "select range from devices where mac=?", new String[]{"00:11:22:33:44:01"}));
        assertEquals(0, DatabaseUtils.longForQuery(db, "select range from devices where mac=?", new String[]{"00:11:22:33:44:02"}));
        assertEquals(MyDevicesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingThePermissionsOpensMyDevicesWithoutAScan() {
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);

        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(MyDevicesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingBluetoothClosesTheApp() {
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Answers the enable-Bluetooth request with RESULT_CANCELED, as when the user declines.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.bluetooth_required_message), ShadowToast.getTextOfLatestToast());
    }
}
