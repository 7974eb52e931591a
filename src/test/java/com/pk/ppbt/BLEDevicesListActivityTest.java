/*
 * Robolectric tests of the scan screen BLEDevicesListActivity, plus BLEDeviceActivity and
 * MyDeviceActivity, against shadowed Bluetooth, location and permission services. setUp opens the
 * database and turns Bluetooth and location on. startScan builds the activity and grants its
 * permission request, after which the shadow LE scanner holds a ScanCallback that tests call
 * directly with fake results. refresh reaches the SwipeRefreshLayout's private listener by
 * reflection to act as a pull-down, and scanning reports whether any scan callback is registered.
 */
package com.pk.ppbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BLEDevicesListActivityTest {

    /**
     * DbHelper opened on this application works on the same database the activities under test
     * open.
     */
    private Context context = RuntimeEnvironment.getApplication();
    /**
     * Its shadow sets the enabled state and exposes the LE scanner's registered callbacks.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = new DbHelper(context).getWritableDatabase();
        // Bluetooth and location on is the starting state; tests that need them off change it
        // after setUp.
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    // starts the scan screen and grants the permissions: the scan starts
    private BLEDevicesListActivity startScan() {
        // setup runs the activity through create, start and resume; its permission request is then
        // pending for answerPermissions.
        BLEDevicesListActivity activity = Robolectric.buildActivity(BLEDevicesListActivity.class).setup().get();
        MainActivityTest.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        return activity;
    }

    // the user pulls the list down
    private void refresh(BLEDevicesListActivity activity) throws Exception {
        // mListener is a private field of SwipeRefreshLayout, so this reflection depends on that
        // field name; calling onRefresh directly skips the touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swiperefresh))).onRefresh();
    }

    private boolean scanning() {
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private ScanResult result(String name, String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // RSSI -50, no scan record and timestamp 0, so the device's shadow name is what identifies
        // it.
        return new ScanResult(device, null, -50, 0);
    }

    @Test
    public void listsEachNatAromDeviceOnceAndOpensItsScreen() {
        // Stored before the scan, so NatArom 02 gets codevice 1 and is a known device when it is
        // seen.
        db.execSQL("insert into devices (name, mac, range) values ('NatArom 02', '00:11:22:33:44:02', 0)");
        BLEDevicesListActivity activity = startScan();
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Four results arrive, but only two rows are expected: Natarom 01 is reported twice and
        // must be listed once, and Other 03 must be dropped. The lower-case "a" in Natarom 01
        // still counts as a NatArom name.
        callback.onScanResult(0, result("Natarom 01", "00:11:22:33:44:01"));
        callback.onScanResult(0, result("Natarom 01", "00:11:22:33:44:01"));
        callback.onScanResult(0, result("NatArom 02", "00:11:22:33:44:02"));
        callback.onScanResult(0, result("Other 03", "00:11:22:33:44:03"));

        ListView list = activity.findViewById(R.id.list_ble_devices);
        assertEquals(2, list.getAdapter().getCount());

        // Row 0 is the device not yet stored, so a click opens the add screen with the full
        // scanned name and address.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BLEDeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Natarom 01", intent.getStringExtra("DEVICE_NAME"));
        assertEquals("00:11:22:33:44:01", intent.getStringExtra("DEVICE_ADDRESS"));

        // Row 1 is the stored device, so a click opens its own screen with the prefix dropped and
        // codevice 1.
        list.performItemClick(null, 1, 1);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyDeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("02", intent.getStringExtra("DEVICE_NAME"));
        assertEquals(1, intent.getIntExtra("DEVICE_CODE", 0));
    }

    @Test
    public void showsTheEmptyTextWhenTheScanFindsNothing() {
        BLEDevicesListActivity activity = startScan();
        // Ten seconds of simulated time is long enough here for the scan to end with nothing
        // found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_ble).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_ble).getVisibility());
    }

    @Test
    public void turningBluetoothOnFromTheScanScreenAsksForThePermissionsAndScans() {
        // With Bluetooth off, the activity asks to enable it through startActivityForResult. The
        // test turns the adapter on before returning RESULT_OK, then answers the permission
        // request that follows.
        shadowOf(adapter).setEnabled(false);
        BLEDevicesListActivity activity = Robolectric.buildActivity(BLEDevicesListActivity.class).setup().get();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        MainActivityTest.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);

        assertTrue(scanning());
    }

    @Test
    public void startsNoScanWithoutThePermissionsOrBluetooth() throws Exception {
        BLEDevicesListActivity activity = Robolectric.buildActivity(BLEDevicesListActivity.class).setup().get();
        // With permissions denied, no progress bar is shown and a pull-down must not start a scan.
        MainActivityTest.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_ble).getVisibility());
        refresh(activity);
        assertFalse(scanning());

        // Permissions are granted, but Bluetooth is off and background BLE scanning is
        // unavailable, so a pull-down must leave the refresh indicator off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        refresh(activity);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    @Test
    public void addingANewDeviceStoresItAndOpensMyDevices() {
        // Builds the Intent a click on a scanned row sends, then drives BLEDeviceActivity on its
        // own.
        Intent intent = new Intent(context, BLEDeviceActivity.class)
                .putExtra("DEVICE_NAME", "Natarom 01").putExtra("DEVICE_ADDRESS", "00:11:22:33:44:01");
        BLEDeviceActivity activity = Robolectric.buildActivity(BLEDeviceActivity.class, intent).setup().get();

        activity.findViewById(R.id.button_add_device).performClick();

        // Exactly one row with this name, mac and range 1 shows that one press made one insert.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "devices", "name='Natarom 01' and mac='00:11:22:33:44:01' and range=1"));
        assertEquals(MyDevicesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myDeviceScreenShowsItsNameAndAddress() {
        Intent intent = new Intent(context, MyDeviceActivity.class)
                .putExtra("DEVICE_NAME", "01").putExtra("DEVICE_ADDRESS", "00:11:22:33:44:01");
        // The name extra is already stripped of its prefix, as MyDevicesListActivity sends it.
        MyDeviceActivity activity = Robolectric.buildActivity(MyDeviceActivity.class, intent).setup().get();

        assertEquals("01", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals("00:11:22:33:44:01", ((TextView) activity.findViewById(R.id.device_address)).getText().toString());
    }
}
