/*
 * Shows the name and address passed in the starting Intent's DEVICE_NAME and DEVICE_ADDRESS
 * extras. The add button stores them as a new row of table devices with range 1, then opens
 * MyDevicesListActivity and finishes this screen.
 */
package com.pk.ppbt;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// a NatArom device found by the scan that is not on "my devices": it can be added to the list
public class BLEDeviceActivity extends AppCompatActivity {
    private static final String TAG = "PPBT-BLEDeviceActivity";

    private DbHelper mDbHelper;
    private String device_name;
    private String device_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bledevice);

        // A missing extra gives null, which is shown and stored as is.
        device_name = getIntent().getStringExtra("DEVICE_NAME");
        device_address = getIntent().getStringExtra("DEVICE_ADDRESS");
        ((TextView) findViewById(R.id.device_name)).setText(device_name);
        ((TextView) findViewById(R.id.device_address)).setText(device_address);

        Button add_button = findViewById(R.id.button_add_device);
        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToMyDevices();
            }
        });
    }

    // insert the device in table "devices": it was just seen, so it is in range
    private void addToMyDevices() {
        Log.e(TAG, "addToMyDevices() :: " + device_name + " mac: " + device_address);
        mDbHelper = new DbHelper(this);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", device_name);
        values.put("mac", device_address);
        // MyDevicesListActivity maps range 1 to the in_range string and any other value to
        // out_of_range.
        values.put("range", 1);
        // The table has no unique constraint on mac, so adding a device that is already stored
        // creates a second row with a new codevice.
        db.insert("devices", null, values);

        // Finishing after the start takes this screen off the back stack, so back from my devices
        // does not return to it.
        startActivity(new Intent(this, MyDevicesListActivity.class));
        finish();
    }
}
