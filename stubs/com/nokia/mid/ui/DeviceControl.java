/*
 * Stand-in for the Nokia UI API's DeviceControl, which a phone provides and no served package has.
 * It has no vibrator to drive: it prints each request as one line on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
        // Only prints; the Nokia class drives the phone's vibrator.
        System.out.println("vibra " + freq + " " + duration);
    }
}
