/*
 * Checks where the home screen's store link leads, by device maker and by whether an app will take
 * it. It also checks how the audio receiver updates InterstitialHelperBase's static fields for
 * each player state it is sent. Those fields keep their values between broadcasts, so each step
 * sets what it relies on before broadcasting.
 */
package com.seldatra.pantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.seldatra.pantun.Screens.nextStarted;
import static com.seldatra.pantun.Screens.start;
import static com.seldatra.pantun.Screens.tap;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StoreAndAudioTest {
    /**
     * Taps the store link on a new home screen and returns the data of the intent that this
     * started.
     */
    private static String openStoreFromHome() {
        tap(start(Html77020.class, null), "andromo://Market234430");
        return nextStarted().getDataString();
    }

    @Test
    public void storeLinkOpensThePlayStoreElseItsWebPage() throws Exception {
        // Without the activity check every startActivity succeeds, so the market: link itself is
        // what starts.
        assertEquals("market://details?id=com.seldatra.pantun", openStoreFromHome());
        Screens.checkActivities();
        Screens.installViewer("http", null);
        // Once intents need a taker and only an http viewer is installed, the market: link fails
        // and its Play Store web page starts instead.
        assertEquals("http://play.google.com/store/apps/details?id=com.seldatra.pantun", openStoreFromHome());
    }

    @Test
    public void storeLinkOpensTheDevicesOwnStore() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/com.seldatra.pantun", openStoreFromHome());
        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsungapps://ProductDetail/com.seldatra.pantun", openStoreFromHome());
    }

    /**
     * Sends the state straight to the receiver class, then idles the main looper so the receiver
     * has run before the caller asserts.
     */
    private static void broadcastState(String state) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(context, InterstitialHelperBase.AudioServiceReceiver.class).setAction("").putExtra("", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pausedBroadcastEndsAnAwaitedPauseOnce() {
        InterstitialHelperBase.awaitingPause = true;
        broadcastState("Paused");
        // A Paused broadcast that was awaited clears awaitingPause.
        assertFalse(InterstitialHelperBase.awaitingPause);

        AudioItem kept = new AudioItem("https://example.com/pantun.mp3");
        InterstitialHelperBase.pendingAudio = kept;
        broadcastState("Paused");
        // No pause is awaited now, so a second Paused leaves pendingAudio exactly as set, which is
        // why the pause ends only once.
        assertSame(kept, InterstitialHelperBase.pendingAudio);

        InterstitialHelperBase.awaitingPause = true;
        broadcastState("Playing");
        // Playing changes neither field.
        assertTrue(InterstitialHelperBase.awaitingPause);
        assertSame(kept, InterstitialHelperBase.pendingAudio);
    }
}
