// Stand-in for the ad network's settings: the ad network is not rebuilt here, so no ads are set.
package com.seldatra.pantun;

public class AdSettings {
    /** 0: no ads. */
    public static final int value = 0;
}
