package com.dralatec.traceback;

public final class Advertising {

    /**
     * BANNER, NATIVE and NATIVE_HTML sit inside the app's screen; the others are full-screen.
     */
    public enum AdType {
        BANNER, INTERSTITIAL, REWARDED_VIDEO, NATIVE, NATIVE_HTML;

        /**
         * The type at that position; null for a value that names no type.
         */
        public static AdType fromInt(int value) {
            AdType[] types = values();
            return value >= 0 && value < types.length ? types[value] : null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(1), AMAZON_ID(2), DOMAIN(3);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Advertising() {
    }
}
