/*
 * Feeds a ListView one row per Device, showing only the device name. The list passed in is kept by
 * reference and read on each getCount, getItem and getView call.
 */
package com.pk.ppbt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// adapter of the list of NatArom devices found by a scan (BLEDevicesListActivity)
public class DeviceAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Device> mDevices;

    public DeviceAdapter(Context context, ArrayList<Device> devices) {
        mContext = context;
        mDevices = devices;
    }

    @Override
    public int getCount() { return mDevices.size(); }

    @Override
    public Object getItem(int i) { return mDevices.get(i); }

    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A recycled row from the ListView is reused; a new row is inflated only when the view is
        // null.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_device_item, parent, false);
        }
        TextView name = view.findViewById(R.id.item_name);
        name.setText(mDevices.get(i).getName());
        return view;
    }
}
