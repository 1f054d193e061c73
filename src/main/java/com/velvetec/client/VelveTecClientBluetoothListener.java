package com.velvetec.client;

/** Bluetooth notices during a geolocation; they only inform. */
public interface VelveTecClientBluetoothListener {
    void onBluetoothDisable(String msg);
    void onBluetoothPermissionNotGranted(String msg);
}
