// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the device's
// vibrator and lights, which an emulator does not have, so both calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int freq, long duration) {
	}

	public static void setLights(int num, int level) {
	}
}
