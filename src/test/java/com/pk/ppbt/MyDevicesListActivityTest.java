/*
 * Robolectric tests of MyDevicesListActivity: row content and clicks, the options menu, the on/off
 * write over GATT, closing a failed connection, swipe to remove, and going to the scan screen when
 * the table is empty. showDevices stores two devices with chosen ranges before building the
 * activity, because the activity reads the table only in onCreate. pressOnOff clicks a row button,
 * then makes the newest shadow GATT client for that mac offer the Automation IO service and report
 * a connection. That drives the activity's callbacks through discovery to the write.
 */
package com.pk.ppbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MyDevicesListActivityTest {

    private static final String MAC_1 = "00:11:22:33:44:01";
    private static final String MAC_2 = "00:11:22:33:44:02";

    /**
     * Opened when the test object is built, so inserts land in the database the activity reads in
     * onCreate.
     */
    private SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    private MyDevicesListActivity activity;

    private RecyclerView showDevices(int range1, int range2) {
        // range1 and range2 become the rows' range values: 1 is in range, 0 out of range.
        db.execSQL("insert into devices (name, mac, range) values ('NatArom 01', '" + MAC_1 + "', " + range1 + ")");
        db.execSQL("insert into devices (name, mac, range) values ('NatArom 02', '" + MAC_2 + "', " + range2 + ")");
        activity = Robolectric.buildActivity(MyDevicesListActivity.class).setup().get();
        return activity.findViewById(R.id.list_mydevices);
    }

    private View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out row.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    // presses the on/off button of a row and plays the device's part: returns its GATT connection
    private ShadowBluetoothGatt pressOnOff(RecyclerView list, int position, String mac) {
        // Uses the service and characteristic UUIDs the activity looks up; a new service is built
        // for each press because each press opens its own GATT client.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("00001815-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a56-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        row(list, position, R.id.button_on_off).performClick();
        // Each press adds a client to the device's shadow list, so the last one belongs to this
        // press.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        gatt.addDiscoverableService(service);
        // Reporting the connection drives onConnectionStateChange, discoverServices,
        // onServicesDiscovered and the write in turn.
        gatt.notifyConnection(mac);
        return gatt;
    }

    @Test
    public void listsMyDevicesAndOpensOneOrTheScanScreen() {
        RecyclerView list = showDevices(1, 0);

        assertEquals("NatArom 01", ((TextView) row(list, 0, R.id.item_name)).getText().toString());
        // Row 0 has range 1 and row 1 range 0, so only row 0's button is enabled.
        assertEquals("In range", ((TextView) row(list, 0, R.id.item_status)).getText().toString());
        assertEquals("NatArom 02", ((TextView) row(list, 1, R.id.item_name)).getText().toString());
        assertEquals("Out of range", ((TextView) row(list, 1, R.id.item_status)).getText().toString());
        assertTrue(row(list, 0, R.id.button_on_off).isEnabled());
        assertFalse(row(list, 1, R.id.button_on_off).isEnabled());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyDeviceActivity.class.getName(), intent.getComponent().getClassName());
        // The "NatArom " prefix is stripped; code 1 is the first stored row's codevice.
        assertEquals("01", intent.getStringExtra("DEVICE_NAME"));
        assertEquals(MAC_1, intent.getStringExtra("DEVICE_ADDRESS"));
        assertEquals(1, intent.getIntExtra("DEVICE_CODE", 0));

        shadowOf(activity).clickMenuItem(R.id.action_add_device);
        assertEquals(BLEDevicesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onOffButtonWritesOneThenZeroToTheDigitalCharacteristic() {
        RecyclerView list = showDevices(1, 0);
        // Two presses on the same row: switchedOn starts false, so the first press writes 1 and
        // the second writes 0, each on its own connection that ends closed.
        for (byte expected : new byte[]{1, 0}) {
            ShadowBluetoothGatt gatt = pressOnOff(list, 0, MAC_1);

            assertArrayEquals(new byte[]{expected}, gatt.getLatestWrittenBytes());
            assertTrue(gatt.isClosed());
        }
    }

    @Test
    public void aFailedConnectionIsClosed() {
        RecyclerView list = showDevices(1, 0);
        // Only clicks the button; no connection is reported, so the failure is passed to the
        // callback directly.
        row(list, 0, R.id.button_on_off).performClick();
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC_1)).getBluetoothGatts();
        // the connection fails: 133 is GATT_ERROR
        shadowOf(gatts.get(0)).getGattCallback().onConnectionStateChange(gatts.get(0), 133, BluetoothProfile.STATE_DISCONNECTED);

        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    public void swipingARowRemovesTheDeviceAndTheNextRowStillSwitches() throws Exception {
        // Row 0 (MAC_1) is out of range and row 1 (MAC_2) is in range.
        RecyclerView list = showDevices(0, 1);
        // The swipe callback is a private field of the ItemTouchHelper, which is the list's only
        // item decoration; calling onSwiped directly skips the gesture.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));

        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "devices", "mac=?", new String[]{MAC_1}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "devices"));
        // After the removal MAC_2 is at position 0, so a press there must reach MAC_2; this shows
        // the list and the adapter positions stayed in step.
        assertArrayEquals(new byte[]{1}, pressOnOff(list, 0, MAC_2).getLatestWrittenBytes());
    }

    @Test
    public void withNoDevicesOpensTheScanScreen() {
        // No rows are inserted, so onCreate starts the scan screen and finishes.
        activity = Robolectric.buildActivity(MyDevicesListActivity.class).setup().get();

        assertEquals(BLEDevicesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
