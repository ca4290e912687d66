package com.dralatec.traceback;

public final class Advertising {

    /**
     * BANNER, NATIVE and NATIVE_HTML sit inside the app's screen; the others are full-screen.
     */
    public enum AdType {
        BANNER(0), INTERSTITIAL(1), REWARDED_VIDEO(2), NATIVE(3), NATIVE_HTML(4);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        /**
         * Returns null for a value that names no type.
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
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
