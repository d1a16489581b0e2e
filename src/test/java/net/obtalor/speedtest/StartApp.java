package net.obtalor.speedtest;

import android.os.Looper;

import example.files.DownloadHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Speed Test under Robolectric with the stand-ins of stubs/ and prints what its first launch shows
 * (see README.md for the command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The path is relative to the directory the test runs in.
        System.setProperty("remoteconfig.file", "stubs/remoteconfig.properties");
        DownloadHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the callbacks the stubs posted, so the printed screen shows their effects.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== Speed Test shows:\n" + MainActivityTest.screen(activity));
    }
}
