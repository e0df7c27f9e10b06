/*
 * Plain holder for one device_data row: the user id, the ori device name, the MAC address, the
 * custom device name and the row id. DeviceRepo reads and writes these fields.
 */
package com.tornevex.ketoscanmini.DB;

public class DeviceInfo {
    /**
     * Used by DeviceRepo when building objects from cursor rows, where the id is known.
     */
    public DeviceInfo(long id, String userId, String oriDeviceName, String macAddress, String customDeviceName) {
        this.id = id;
        this.userId = userId;
        this.oriDeviceName = oriDeviceName;
        this.macAddress = macAddress;
        this.customDeviceName = customDeviceName;
    }

    /**
     * For devices not yet stored: id stays 0 until DeviceRepo.insert writes the new row id onto
     * it.
     */
    public DeviceInfo(String userId, String oriDeviceName, String macAddress, String customDeviceName) {
        this.userId = userId;
        this.oriDeviceName = oriDeviceName;
        this.macAddress = macAddress;
        this.customDeviceName = customDeviceName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private long id;
    private String userId;
    private String oriDeviceName;
    private String macAddress;
    private String customDeviceName;

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "id=" + id +
                ", userId='" + userId + '\'' +
                ", oriDeviceName='" + oriDeviceName + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", customDeviceName='" + customDeviceName + '\'' +
                '}';
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOriDeviceName() {
        return oriDeviceName;
    }

    public void setOriDeviceName(String oriDeviceName) {
        this.oriDeviceName = oriDeviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getCustomDeviceName() {
        return customDeviceName;
    }

    public void setCustomDeviceName(String customDeviceName) {
        this.customDeviceName = customDeviceName;
    }
}
