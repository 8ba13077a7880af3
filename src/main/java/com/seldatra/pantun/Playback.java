package com.seldatra.pantun;

/**
 * The audio player's states, as its broadcasts name them.
 */
public class Playback {
    /**
     * Names are case-sensitive and spelled as the broadcasts send them, e.g. "Paused".
     */
    public enum PlaybackState {
        Stopped,
        Playing,
        Paused
    }
}
