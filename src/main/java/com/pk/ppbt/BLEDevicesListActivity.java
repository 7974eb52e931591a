/*
 * Shows nearby Bluetooth LE devices whose names start with either of two accepted prefixes, and
 * opens a detail screen for the one tapped. Startup runs as a chain: onCreate asks for Bluetooth
 * to be enabled or goes straight to the permission request. Granted permissions lead to
 * checkLocation, then searchForBLEDevices, then scanLeDevice, which runs a timed scan. Each scan
 * result passes through addDevice2List, which skips repeated MACs and marks devices already stored
 * in the local devices table. devices_list backs the list adapter, and mScanning and
 * bluetoothLeScanner let later code stop a scan that is still running.
 */
package com.pk.ppbt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class BLEDevicesListActivity extends AppCompatActivity {
    /**
     * Log tag used by every Log.e call in this class.
     */
    private String TAG = "PPBT-BLEDevicesActivity";

    /**
     * Replaced with a new helper on each database lookup in getDeviceCode and checkOnMyDeviceList,
     * so it always points at the most recently created one.
     */
    private DbHelper mDbHelper;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * True from the start of a scan until its timeout, an item click or a stop request; item
     * clicks check it before calling stopScan.
     */
    private boolean mScanning;
    private Handler mHandler;

    private int REQUEST_ENABLE_BT = 99;
    private int REQUEST_ENABLE_DISCOVERABLE = 98;
    private static final int REQUEST_CHECK_SETTINGS = 101;
    private int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;
    private int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 102;

    private ListView devicesListView;
    private DeviceAdapter deviceAdapter;
    /**
     * Cleared at the start of every scanLeDevice call; nothing in this class adds to it.
     */
    private ArrayList<BluetoothDevice> b2device_list = new ArrayList<>();
    /**
     * Backing list for deviceAdapter. It must be changed on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Device> devices_list = new ArrayList<>();
    private Device list_device_selected;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Set in onCreate when the devices table has at least one row. It decides whether up
     * navigation is shown and whether Back opens the saved-devices screen.
     */
    private boolean have_mydevices = false;

    private ProgressBar progressBar;
    private TextView empty_list_text;
    private SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Request code shared by requestBlePermissions and the BPERMISSIONS branch of
     * onRequestPermissionsResult.
     */
    private int BPERMISSIONS = 500;
    /**
     * Runtime permissions requested below Android 12.
     */
    private static final String[] BLE_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Runtime permissions requested on Android 12 (API 31) and later, where scanning and
     * connecting have their own permissions.
     */
    private static final String[] ANDROID_12_BLE_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bledevices_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBar_ble);
        progressBar.setVisibility(View.VISIBLE);
        empty_list_text = findViewById(R.id.empty_list_ble);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // With no adapter (no Bluetooth hardware), nothing starts here; a later swipe refresh
        // reaches scanLeDevice, which stops at its null check.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            }else {
                checkForPermission();
            }
        }

        mDbHelper = new DbHelper(this);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Only the row count matters here. Any saved device makes this screen secondary, so the
        // home/up arrow is shown.
        Cursor cursor = db.rawQuery("select codevice, name, mac, range from devices", null);
        Log.e(TAG, "HAVE DEVICES CURSOR :: " + cursor.getCount());
        if(cursor.getCount() > 0){
            have_mydevices = true;

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }else{
            have_mydevices = false;

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Initializes list view adapter.
        devicesListView = findViewById(R.id.list_ble_devices);
        deviceAdapter = new DeviceAdapter(this, devices_list);
        devicesListView.setAdapter(deviceAdapter);

        // Taps route by ownership: unsaved devices open BLEDeviceActivity, saved ones open
        // MyDeviceActivity with their stored code. Any running scan is stopped before leaving.
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View v, int i, long l) {
                list_device_selected = (Device)deviceAdapter.getItem(i);
                if (list_device_selected == null) return;

                if(!list_device_selected.getOnMyDeviceList()){
                    Intent intent = new Intent(getApplicationContext(), BLEDeviceActivity.class);
                    intent.putExtra("DEVICE_NAME", list_device_selected.getName());
                    intent.putExtra("DEVICE_ADDRESS", list_device_selected.getMac());

                    if (mScanning) {
                        bluetoothLeScanner.stopScan(mScanCallback);
                        mScanning = false;
                    }
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(getApplicationContext(), MyDeviceActivity.class);
                    // replace removes every occurrence of the capitalised prefix followed by a
                    // space, so a name using the lower-case variant keeps its prefix.
                    intent.putExtra("DEVICE_NAME", list_device_selected.getName().replace("NatArom ", ""));
                    intent.putExtra("DEVICE_ADDRESS", list_device_selected.getMac());
                    intent.putExtra("DEVICE_CODE", list_device_selected.getCode());

                    if (mScanning) {
                        bluetoothLeScanner.stopScan(mScanCallback);
                        mScanning = false;
                    }
                    startActivity(intent);
                }
            }
        });

        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Passing 1 clears the current list before rescanning, so devices that
                        // have gone out of range disappear.
                        searchForBLEDevices(1);
                    }
                }
        );
    }

    private void checkForPermission(){
        Log.e(TAG, "checkForPermission()");

        requestBlePermissions(BLEDevicesListActivity.this, BPERMISSIONS);
    }
    // Permission check functions
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        Log.e(TAG, "onRequestPermissionsResult :: requestCode: " + requestCode);
        if(requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            Log.e(TAG, "onRequestPermissionsResult :: grantResults[0]: " + grantResults[0]);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocation();
            }
        }else if(requestCode == BPERMISSIONS) {
            if (MainActivity.haveBlePermissions(this)) {
                checkLocation();
            } else {
                scanningBLEStoped();
            }
        }
    }

    /**
     * Picks the permission set by platform level. The chosen requestCode comes back to
     * onRequestPermissionsResult.
     */
    public static void requestBlePermissions(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, ANDROID_12_BLE_PERMISSIONS, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, BLE_PERMISSIONS, requestCode);
        }
    }

    /**
     * Scanning starts at once if location services are on. Otherwise a dialog offers the system
     * location settings, and onActivityResult resumes the flow on return. Cancel leaves the
     * spinner showing.
     */
    private void checkLocation(){
        Log.e(TAG, "checkLocation()");

        if(isLocationEnabled(this)){
            Log.e(TAG, "checkLocation() :: LOCATION ENABLED");
            searchForBLEDevices(0);
        }else{
            Log.e(TAG, "checkLocation() :: LOCATION NOT ENABLED - REQUEST??");

            new AlertDialog.Builder(this)
                    .setMessage(R.string.location_settings_required_message)
                    .setPositiveButton(R.string.location_settings_button_name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        }
    }

    /**
     * API 28+ asks LocationManager directly. Older versions read the secure LOCATION_MODE setting,
     * treating a missing value as off, so any mode other than off counts as enabled.
     */
    public static Boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                checkForPermission();
            } else {
                Toast.makeText(this, R.string.bluetooth_required_message, Toast.LENGTH_LONG).show();
                scanningBLEStoped();
            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            if(isLocationEnabled(this)){
                searchForBLEDevices(0);
            }else{
                Toast.makeText(this, R.string.location_settings_required_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * from is 0 for the startup and settings paths and 1 for swipe refresh; only 1 empties
     * devices_list first. The spinner is shown and the empty-text view hidden before each scan.
     */
    private void searchForBLEDevices(int from){
        Log.e(TAG, "searchForBLEDevices()");

        if(progressBar.getVisibility()==View.GONE){
            progressBar.setVisibility(View.VISIBLE);
        }
        if(empty_list_text.getVisibility()==View.VISIBLE){
            empty_list_text.setVisibility(View.GONE);
        }
        if(from == 1){
            devices_list.clear();
            deviceAdapter.notifyDataSetChanged();
        }
        scanLeDevice(true);
    }

    /**
     * enable=true starts a scan lasting SCAN_PERIOD (10000 ms). enable=false stops any scan and
     * resets the progress UI. The stop path runs from onPause and onDestroy.
     */
    private void scanLeDevice(final boolean enable) {

        b2device_list.clear();

        if (enable) {
            // The adapter is fetched again here because onCreate may have found none, and a swipe
            // refresh can reach this point.
            if(mBluetoothAdapter==null){
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }

            // Bails out without scanning if Bluetooth is off or permissions are missing, hiding
            // the spinner and refresh indicator so the UI does not hang.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || !MainActivity.haveBlePermissions(this)) {
                scanningBLEStoped();
                return;
            }
            bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            // Stops scanning after a pre-defined scan period.
            mHandler = new Handler();
            // The timeout clears mScanning, stops the scan that uses the same mScanCallback
            // instance, and resets the UI. stopScan must receive the callback object passed to
            // startScan.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "SCANNING FOR BLE FINISHED");
                    mScanning = false;
                    bluetoothLeScanner.stopScan(mScanCallback);
                    scanningBLEStoped();
                }
            }, SCAN_PERIOD);

            Log.e(TAG, "STARTING LE SCANNING...");
            mScanning = true;
            ScanSettings.Builder mBLEscanSettingsBuilder = new ScanSettings.Builder();
            mBLEscanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            // Starts scanning with the scanner's default settings, without the builder above;
            // results arrive in mScanCallback.
            bluetoothLeScanner.startScan(mScanCallback);
        } else {
            Log.e(TAG, "STOPING LE SCANNING...");
            mScanning = false;
            if(bluetoothLeScanner != null){
                bluetoothLeScanner.stopScan(mScanCallback);
            }
            scanningBLEStoped();
        }
    }

    /**
     * Attaches the empty-text view only when no device was found, then hides both progress
     * indicators. It is called from every path that ends or aborts a scan.
     */
    private void scanningBLEStoped(){
        Log.e(TAG, "scanningBLEStoped()");

        if(devices_list.size() == 0){
            devicesListView.setEmptyView(empty_list_text);
        }

        progressBar.setVisibility(View.GONE);
        mySwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Legacy-style callback that moves each reported device onto the UI thread before adding it,
     * because addDevice2List touches the adapter.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "Device ble found on LeCallback: " + device.getName() + " mac: " + device.getAddress());

                            addDevice2List(device);
                        }
                    });
                }
            };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.e(TAG, "onScanResult()");
            BluetoothDevice device = result.getDevice();
            if(device != null){
                Log.e(TAG, "Device ble found on LeCallback2: " + device.getName() + " mac: " + device.getAddress());

                addDevice2List(device);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.e(TAG, "onBatchScanResults()");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "onScanFailed() error: " + errorCode);
        }
    };

    /**
     * Keeps only named devices whose name starts with one of the two case variants, and adds each
     * MAC once. Every accepted device gets its stored code and a flag saying whether the devices
     * table already holds its MAC.
     */
    private void addDevice2List(BluetoothDevice device){
        String device_name = device.getName();
        String device_mac = device.getAddress();

        Log.e(TAG, "Device ble found: " + device_name + " mac: " + device_mac);

        if(device_name != null){
            if(!device_name.equals("")){
                if( device_name.startsWith("NatArom") || device_name.startsWith("Natarom") ){

                    if (!checkInArray(device_mac)) {
                        int device_code = getDeviceCode(device_mac);
                        // The code comes from the devices table and is 0 for a MAC not stored
                        // there.
                        Device list_item = new Device(device_code, device_name, device_mac, "");

                        boolean on_mydevices_list = checkOnMyDeviceList(device_mac);
                        list_item.setOnMyDeviceList(on_mydevices_list);

                        devices_list.add(list_item);

                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks up codevice for an exact MAC match and takes the first row. With no match it returns
     * the initial 0.
     */
    private int getDeviceCode(String dev_mac){
        int device_code = 0;
        mDbHelper = new DbHelper(this);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select codevice from devices where mac=?", new String[]{dev_mac});
        if(cursor.moveToFirst()){
            device_code = cursor.getInt(cursor.getColumnIndex("codevice"));
        }
        cursor.close();
        return device_code;
    }

    /**
     * True when at least one devices row has this exact MAC string. It runs the same query as
     * getDeviceCode but only checks whether a row exists.
     */
    private boolean checkOnMyDeviceList(String dev_mac){
        boolean have_on_list = false;
        mDbHelper = new DbHelper(this);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select codevice from devices where mac=?", new String[]{dev_mac});
        if(cursor.moveToFirst()){
            have_on_list = true;
        }
        cursor.close();
        return have_on_list;
    }

    /**
     * Linear scan of devices_list comparing MACs with exact, case-sensitive equality.
     */
    boolean checkInArray(String dev_mac){
        for(Device device: devices_list){
            if(device.getMac().equals(dev_mac)){
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the saved-devices list and finishes this screen, so returning from it does not come
     * back here.
     */
    protected void go2MyDevicesActivity() {

        Intent intent = new Intent(this, MyDevicesListActivity.class);
        startActivity(intent);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The home/up arrow is only enabled when saved devices exist, so it always leads to the
        // saved-devices list.
        if (id == android.R.id.home) {
            go2MyDevicesActivity();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "ONDESTROY!!");

        // Stops any scan still running, so the scanner does not keep delivering results to a
        // destroyed activity.
        scanLeDevice(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping on pause also means that opening another screen ends discovery. Returning to
        // this screen needs a swipe refresh to scan again.
        scanLeDevice(false);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity first. With saved devices present, the
        // saved-devices list is then opened in its place.
        super.onBackPressed();

        if (have_mydevices) {
            go2MyDevicesActivity();
        }
    }
}
