/*
 * Stand-in for the Google Mobile Ads AdRequest (play-services-ads is not served): the ad service
 * is not rebuilt, and nothing here reaches a network.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            // The device id is ignored and never recorded.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
