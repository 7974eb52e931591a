package com.pk.ppbt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ContentValues;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Startup screen. It clears every device's range flag, then goes through BLE support, the
 * Bluetooth enable prompt, permissions and location, and scans for SCAN_PERIOD ms. It always ends
 * by opening MyDevicesListActivity and finishing itself.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "PPBT-MAIN";

    private DbHelper mDbHelper;
    private int REQUEST_ENABLE_BT = 99;
    private int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;
    private int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 102;
    private int MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN = 201;

    private static final int REQUEST_CHECK_SETTINGS = 101;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler handler;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Request code passed by checkForPermission. onRequestPermissionsResult branches on this
     * value, so the two must stay equal.
     */
    private int BPERMISSIONS = 500;

    /**
     * Scan window in milliseconds: 6000 ms gives 6 seconds of scanning before the list opens.
     */
    private static final long SCAN_PERIOD = 6000;

    /**
     * Used below API 31 (Android 12). requestBlePermissions and haveBlePermissions pick the array
     * with the same SDK test, so they always ask for and check the same set.
     */
    private static final String[] BLE_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * On API 31 and above, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; fine
     * location is still asked for alongside them.
     */
    private static final String[] ANDROID_12_BLE_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    // used for BLE scanning
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The range update touches the database, so it is posted to the UI thread
                    // instead of running on the scan callback's thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e( TAG, "Device ble found on LeCallback: " + device.getName() + " mac: " + device.getAddress());
                            updateDeviceRangeStatus(device.getAddress());
                        }
                    });
                }
            };


    // used for BLE scanning
    private ScanCallback mScanCallback = new ScanCallback() {
        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
           Log.e( TAG, "onScanResult()" );
            // Only the MAC address is used; results without a device are skipped.
            BluetoothDevice dev = result.getDevice();
            if( dev != null ) {
                Log.e( TAG, "Device ble found on LeCallback2: " + dev.getName() + " mac: " + dev.getAddress());
                updateDeviceRangeStatus(dev.getAddress());
            }
        }

        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.e( TAG, "onBatchScanResults()" );
        }

        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        public void onScanFailed(int error) {
            super.onScanFailed(error);
            Log.e( TAG, "onScanFailed() error: " + error );
            goToListActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e( TAG, "onCreate()" );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        // Runs before any scan so that afterwards range=1 marks only devices seen in this session.
        setAllDevicesNoRange();
        checkForBLESupport();

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        // Check if the device have bluetooth support
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.dialog_error_b2_notsupported_text, Toast.LENGTH_LONG).show();
            finish();
        } else if (!mBluetoothAdapter.isEnabled()) {
            // device support bluetooth but it is not on, requests the user to turn the bluetooth on
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer returns through onActivityResult with REQUEST_ENABLE_BT.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            // Acquire the permissions needed for BLE scanning
            checkForPermission();
        }
    }


        // Request Permissions for scanning BLE
        public  static void requestBlePermissions(Activity activity, int requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(activity, ANDROID_12_BLE_PERMISSIONS, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, BLE_PERMISSIONS, requestCode);
            }
        }

        // true when all the permissions asked for BLE scanning are granted
        public static boolean haveBlePermissions(Context context) {
            for (String permission : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ANDROID_12_BLE_PERMISSIONS : BLE_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) { return false; }
            }
            return true;
        }


        // initial method to make all devices in table "range=0" (means no range info should be shown)
        private void setAllDevicesNoRange() {

            mDbHelper = new DbHelper(this);
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("range", 0);
            // A null where clause updates every row of "devices".
            db.update("devices", values, null, null);
        }


    private void checkForBLESupport() {
        // check if this device support BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // this is called by an Intent - for the REQUEST_ENABLE_BT intent (turn on bluetooth) for example
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_ENABLE_BT ){
            // Any result other than RESULT_CANCELED is taken as Bluetooth turned on.
            if (resultCode == Activity.RESULT_CANCELED) { // B2 is required: close the app
                Toast.makeText(this, R.string.bluetooth_required_message, Toast.LENGTH_LONG).show();
                finish();
            } else { // B2 turned on: request permissions
                Log.e( TAG, "TURN ON B2 ACCEPTED -> checkForPermission()" );
                checkForPermission();
            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) { // 101
                // The user is back from the location settings screen. If location is still off,
                // only a toast is shown and this screen stays open.
                if( isLocationEnabled(this) ) { searchBLEDevices(); } // all good
                else { Toast.makeText(this, R.string.location_settings_required_message, Toast.LENGTH_LONG).show(); }
        }

    }


    // request permissions for B2 and GPS
    private void checkForPermission() {

        Log.e( TAG, "checkForPermission()" );
            requestBlePermissions(this, BPERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION){
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { checkLocation(); } // permission granted!
        } else if ( requestCode == BPERMISSIONS )  { // goes on whatever the result, but scans only when granted
            // The whole permission set is re-checked rather than grantResults, so a partial grant
            // counts as refused and leads straight to the list with no scan.
            if( haveBlePermissions(this) ) { checkLocation(); } else { goToListActivity(); }
        }

    }


    private void checkLocation(){

        Log.e( TAG, "checkLocation()" );
        // check if the location is enabled
        if( isLocationEnabled(this) ) { // GPS is ON!
            Log.e( TAG, "checkLocation() :: LOCATION ENABLED" );
            searchBLEDevices();
        } else { // not enabled: // send user to phone config
            Log.e( TAG, "checkLocation() :: LOCATION NOT ENABLED - REQUEST??" );
            new AlertDialog.Builder(this)
                    .setMessage(R.string.location_settings_required_message)
                    .setPositiveButton(R.string.location_settings_button_name,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The outcome is checked in onActivityResult under
                                    // REQUEST_CHECK_SETTINGS. Cancel only closes the dialog.
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS);
                                }
                            }).setNegativeButton(R.string.Cancel, null).show();
        }
    }

    // Check if the location is enabled
    public static Boolean isLocationEnabled(Context context)
    {
        // LocationManager.isLocationEnabled exists from API 28. Earlier versions read the secure
        // LOCATION_MODE setting, where a missing value counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) // android v9
        {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else // for versions prior to 9
        {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }



    private void searchBLEDevices() {
        Log.e( TAG, "SearchBLEDevices()" );

        // While scanning starts, "stops" it using a delayed "post"
        if (mBluetoothAdapter == null) {
            // The adapter is fetched again here if it is not yet set.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // new Handler() binds to the calling thread's Looper, which is the main thread on every
        // path shown.
        handler = new Handler();

        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(new Runnable() {
            @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            @Override
            public void run() {
                Log.e( TAG, "SCANNING FOR BLE FINISHED" );
                mScanning = false;
                bluetoothLeScanner.stopScan(mScanCallback);
                goToListActivity();
            }
        }, SCAN_PERIOD );

        // The scanning is started
        Log.e( TAG, "STARTING LE SCANNING..." );
        mScanning = true;
        bluetoothLeScanner.startScan(mScanCallback);
    }

    private void goToListActivity() {
        Intent myIntent = new Intent(this, MyDevicesListActivity.class);
        startActivity(myIntent);
        finish();
    }

    // change the DB: column "range" =1 to show that this device is in range of our phone
    private void updateDeviceRangeStatus(String macAddress) {
        mDbHelper = new DbHelper(this);
        // Gets the data repository in write mode
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String query = "select codevice from devices where mac=?";
        Cursor cursor = db.rawQuery( query, new String[]{ macAddress });
            if (cursor.moveToFirst()) {
                int codevice = cursor.getInt(cursor.getColumnIndex("codevice"));
                // Only rows with codevice above 0 are updated. The id is put into the where clause
                // as an integer.
                if( codevice > 0) {
                    ContentValues values = new ContentValues();
                    values.put("range", 1);
                    db.update("devices", values, "codevice=" + codevice, null);
                }
            }
            cursor.close();
    }
}
