/*
 * Builds an ad request that marks the emulator as a test device.
 */
package com.zalririx.peekaboo.utils;

import com.google.android.gms.ads.AdRequest;

public class AdUtils {

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
    }
}
