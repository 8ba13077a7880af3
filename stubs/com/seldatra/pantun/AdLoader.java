// Stand-in for the ad network's loader: the ad network is not rebuilt here, so nothing loads.
package com.seldatra.pantun;

import android.util.Log;

public class AdLoader {
    public static void load() {
        Log.i("AdLoader", "No ad network is present; no ads are loaded.");
    }
}
