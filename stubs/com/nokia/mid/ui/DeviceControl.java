// Stand-in for the Nokia UI API's DeviceControl: the vibration motor is a device, so this does
// nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
