/*
 * Holds one scanned Bluetooth device's identifiers, signal strength and scan data, and can be
 * passed through a Parcel. Parceling writes and reads the same seven fields in the same order, but
 * the scan record is not among them, so it is null after unparceling. Equality compares only the
 * address, and buildDevice turns that address into a BluetoothDevice through the default adapter.
 */
package com.melnovio.cherosdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class ChDevice implements Parcelable {
    private String patchid;
    private String address;
    private int type;
    private int version;
    private BluetoothDevice device;
    private long addTime;
    private int rssi;
    /**
     * The array is stored and returned as the same reference, without copying, so changes made by
     * the caller show through.
     */
    private byte[] scanRecord;

    public ChDevice() {
    }

    protected ChDevice(Parcel in) {
        patchid = in.readString();
        address = in.readString();
        type = in.readInt();
        version = in.readInt();
        // Fields must be read in exactly the order writeToParcel writes them, because changing one
        // side alone shifts every later field.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        addTime = in.readLong();
        rssi = in.readInt();
    }


    public String getPatchid() {
        return patchid;
    }

    public void setPatchid(String patchid) {
        this.patchid = patchid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChDevice) {
            // A device with a null address equals nothing, not even itself. Two devices with the
            // same address are equal whatever their other fields hold.
            if (address != null) {
                return address.equals(((ChDevice) obj).getAddress());
            }
        }
        return false;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * 解析后需要调用,才能获得有效的BluetoothDevice
     */
    public void buildDevice() {
        // Without an address no device is built, and any device already set is left unchanged.
        if (address != null)
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(patchid);
        dest.writeString(address);
        dest.writeInt(type);
        dest.writeInt(version);
        dest.writeParcelable(device, flags);
        dest.writeLong(addTime);
        dest.writeInt(rssi);
    }

    public static final Creator<ChDevice> CREATOR = new Creator<ChDevice>() {
        @Override
        public ChDevice createFromParcel(Parcel in) {
            return new ChDevice(in);
        }

        @Override
        public ChDevice[] newArray(int size) {
            return new ChDevice[size];
        }
    };
}
