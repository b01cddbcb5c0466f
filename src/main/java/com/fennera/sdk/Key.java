/*
 * Holds the isMediation switch and two enums; INTERSTITIAL_KEYCODE values are what onClickEvent
 * receives, ADCLICK when an ad link opens externally.
 */
package com.fennera.sdk;

/**
 * Public SDK settings and the enums of the interstitial API.
 */
public class Key {
    /**
     * Off by default. When the host app turns it on, ad responses are run through MediationManager.
     */
    public static boolean isMediation = false;

    public enum INTERSTITIAL_TYPE {
        FULL, SMALL, SHORTCUT
    }

    public enum INTERSTITIAL_KEYCODE {
        CLOSE, ADCLICK
    }
}
