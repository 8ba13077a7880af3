/*
 * Holds static state shared with a broadcast receiver for audio events. When a broadcast with the
 * matching action reports the Paused state while awaitingPause is set, the receiver stores the
 * intent's audio item in pendingAudio and clears the flag, so only the first pause after the flag
 * is set is captured.
 */
package com.seldatra.pantun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {
    static boolean awaitingPause;
    static AudioItem pendingAudio;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("".equals(action)) {
                    // valueOf maps the state extra to a PlaybackState constant by name; every
                    // state other than Paused is ignored.
                    Playback.PlaybackState audioState = Playback.PlaybackState.valueOf(intent.getStringExtra(""));
                    switch (audioState) {
                        case Paused:
                            if (awaitingPause) {
                                pendingAudio = intent.getParcelableExtra("");
                                awaitingPause = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    static AudioServiceReceiver audioReceiver;
}
