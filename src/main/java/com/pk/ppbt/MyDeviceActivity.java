/*
 * Displays the DEVICE_NAME and DEVICE_ADDRESS extras of its starting Intent in two text views; the
 * DEVICE_CODE extra that MyDevicesListActivity also sends is not read here.
 */
package com.pk.ppbt;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// a device of "my devices"
public class MyDeviceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydevice);

        ((TextView) findViewById(R.id.device_name)).setText(getIntent().getStringExtra("DEVICE_NAME"));
        ((TextView) findViewById(R.id.device_address)).setText(getIntent().getStringExtra("DEVICE_ADDRESS"));
    }
}
