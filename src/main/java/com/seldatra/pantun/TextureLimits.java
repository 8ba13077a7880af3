package com.seldatra.pantun;

/**
 * The largest bitmap size that a hardware-accelerated canvas took, as MaxTextureSizeLinearLayout
 * recorded it; 0 until then.
 */
public class TextureLimits {
    /**
     * Plain process-wide statics; every later reader sees the last recorded draw.
     */
    public static int maxWidth;
    public static int maxHeight;
}
