package com.pk.ppbt;

// a NatArom device: one row of table "devices", or one found by a scan (code 0 when not in the table)
public class Device {

    /**
     * 0 for a device found by a scan that is not in the table; otherwise codevice of its row.
     */
    private int code;
    private String name;
    private String mac;
    /**
     * rangeStatus is the text shown in a row, range the 0/1 value read from the table.
     */
    private String rangeStatus;
    private int range;
    private boolean onMyDeviceList;
    private boolean switchedOn;

    /**
     * range, onMyDeviceList and switchedOn start at 0 and false until set.
     */
    public Device(int code, String name, String mac, String rangeStatus) {
        this.code = code;
        this.name = name;
        this.mac = mac;
        this.rangeStatus = rangeStatus;
    }

    public int getCode() { return code; }

    public String getName() { return name; }

    public String getMac() { return mac; }

    public String getRangeStatus() { return rangeStatus; }

    public int getRange() { return range; }

    public void setRange(int range) { this.range = range; }

    public boolean getOnMyDeviceList() { return onMyDeviceList; }

    public void setOnMyDeviceList(boolean onMyDeviceList) { this.onMyDeviceList = onMyDeviceList; }

    // the last state sent to the device by the on/off button
    public boolean getSwitchedOn() { return switchedOn; }

    public void setSwitchedOn(boolean switchedOn) { this.switchedOn = switchedOn; }
}
