/*
 * Loads every row of table devices into devices_list and shows it in a RecyclerView through
 * MyDeviceAdapter. If there are no rows it goes straight to BLEDevicesListActivity. A row click
 * opens MyDeviceActivity, a swipe deletes the row by codevice, and the menu leads back to the scan
 * screen. The on/off button flips the Device's switchedOn flag and writes the new state over GATT.
 * That write runs through a chain of callbacks: connected, services discovered, characteristic
 * written. The connection is closed after the write, when the characteristic is missing, or on
 * disconnection. All handlers index devices_list with adapter positions, so the list and the
 * adapter must stay in step.
 */
package com.pk.ppbt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

public class MyDevicesListActivity extends AppCompatActivity implements MyDeviceAdapter.MyDeviceAdapterListener {
    private static final String TAG = "PPBT-MyDevicesActivity";

    // Bluetooth SIG "Automation IO" service and its "Digital" characteristic: one byte, 1 on, 0 off
    private static final UUID AUTOMATION_IO_SERVICE = UUID.fromString("00001815-0000-1000-8000-00805f9b34fb");
    private static final UUID DIGITAL_CHARACTERISTIC = UUID.fromString("00002a56-0000-1000-8000-00805f9b34fb");

    private DbHelper mDbHelper;
    private MyDeviceAdapter mAdapter;
    /**
     * Filled once in onCreate; the click, swipe and button handlers look devices up in it by
     * adapter position.
     */
    private ArrayList<Device> devices_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydevices_list);

        mDbHelper = new DbHelper(this);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select codevice, name, mac, range from devices", null);
        while (cursor.moveToNext()) {
            // range is read first because it chooses the status text and is also stored on the
            // Device: 1 gives in_range, and any other value, 0 included, gives out_of_range.
            int range = cursor.getInt(cursor.getColumnIndex("range"));
            Device device = new Device(cursor.getInt(cursor.getColumnIndex("codevice")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("mac")),
                    getString(range == 1 ? R.string.in_range : R.string.out_of_range));
            device.setRange(range);
            devices_list.add(device);
        }
        cursor.close();
        Log.e(TAG, "MY DEVICES :: " + devices_list.size());

        // An empty table, as on a first start, never shows an empty list. The finish and return
        // stop the list setup below from running on a closing activity.
        if (devices_list.isEmpty()) { // no devices yet: search for them
            startActivity(new Intent(this, BLEDevicesListActivity.class));
            finish();
            return;
        }

        RecyclerView recyclerView = findViewById(R.id.list_mydevices);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MyDeviceAdapter(devices_list, this);
        mAdapter.setOnItemClickListener(new MyDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Device device = devices_list.get(position);
                Intent intent = new Intent(getApplicationContext(), MyDeviceActivity.class);
                // Drops the "NatArom " prefix, so "NatArom 01" becomes "01". replace is
                // case-sensitive, so a name such as "Natarom 01" passes unchanged.
                intent.putExtra("DEVICE_NAME", device.getName().replace("NatArom ", ""));
                intent.putExtra("DEVICE_ADDRESS", device.getMac());
                intent.putExtra("DEVICE_CODE", device.getCode());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(mAdapter);

        // swipe a row to remove the device from "my devices"
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read from the holder when the swipe happens, so it already
                // reflects rows removed earlier.
                int position = viewHolder.getAdapterPosition();
                Device device = devices_list.get(position);
                Log.e(TAG, "REMOVE DEVICE :: " + device.getName() + " mac: " + device.getMac());
                // Deletes by the primary key rather than by mac, so only this row goes even when
                // the same mac is stored twice. The database row is removed before the adapter
                // entry.
                mDbHelper.getWritableDatabase().delete("devices", "codevice=" + device.getCode(), null);
                mAdapter.remove(position);
            }
        }).attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mydevices_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Finishing here means that, after BLEDeviceActivity adds a device and restarts this
        // screen, onCreate rebuilds the list from the table.
        if (menuItem.getItemId() == R.id.action_add_device) {
            startActivity(new Intent(this, BLEDevicesListActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // on/off button of a device in range: connect, discover its services and write the new state
    @Override
    public void buttonOnClick(View v, int position) {
        final Device device = devices_list.get(position);
        // The flag flips before any Bluetooth result, so the next press sends the opposite value
        // whatever happens to this write. Starting from false, presses send 1, then 0, then 1.
        final boolean switch_on = !device.getSwitchedOn();
        device.setSwitchedOn(switch_on);
        Log.e(TAG, "buttonOnClick() :: " + device.getMac() + " on: " + switch_on);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address.
        BluetoothDevice b2device = bluetoothManager.getAdapter().getRemoteDevice(device.getMac());
        // autoConnect false asks for a direct connection now. Each press opens its own GATT
        // client, and the callback captures device and switch_on from that press.
        b2device.connectGatt(this, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.e(TAG, "onConnectionStateChange() status: " + status + " state: " + newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Services must be discovered before getService can find the characteristic;
                    // the write is done in onServicesDiscovered.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // failed or lost before the write
                    // For a connection that fails before discovery, such as status 133 in the
                    // tests, this is where the client is released.
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A missing service and a missing characteristic both end at the null check below.
                BluetoothGattService service = gatt.getService(AUTOMATION_IO_SERVICE);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(DIGITAL_CHARACTERISTIC);
                if (characteristic == null) {
                    Log.e(TAG, "onServicesDiscovered() :: no Automation IO Digital characteristic");
                    gatt.close();
                    return;
                }
                // The value is staged on the characteristic object and then sent by
                // writeCharacteristic with the characteristic's write type.
                characteristic.setValue(new byte[]{ (byte) (switch_on ? 1 : 0) });
                gatt.writeCharacteristic(characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.e(TAG, "onCharacteristicWrite() status: " + status);
                // Closed whatever the status, so a press whose write reports back leaves no open
                // client behind.
                gatt.close();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // GATT callbacks do not arrive on the main thread, so the Toast is posted to
                    // it; a failed write shows no Toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyDevicesListActivity.this, switch_on ? R.string.switched_on : R.string.switched_off, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
