/*
 * Drives MainActivity under Robolectric through launch, consent, speed tests, dialogs and menu
 * links, and checks what the screen, preferences and started intents show. Each test starts a
 * loopback DownloadHost and writes a remote-settings file whose path goes into the system property
 * remoteconfig.file, which FirebaseRemoteConfig.fetchAndActivate reads at each fetch. launch and
 * launchAfter build the activity and run the main looper until idle. screen, click and find walk
 * the view trees of the activity and of each showing dialog by visible text. Tests seed the
 * default and "speedtest-x" shared preferences before launching to pick the branch under test.
 */
package net.obtalor.speedtest;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import example.files.DownloadHost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Text of the consent form's positive button; clicking it gives PERSONALIZED consent.
     */
    private static final String PERSONALIZED = "Yes, show relevant ads";
    /**
     * Store link handed in through the appUrl remote setting; tests compare started intents
     * against it.
     */
    private static final String APP_URL = "https://store.example/speedtest";

    /**
     * A fresh loopback server per test; tearDown stops it so a later test gets its own.
     */
    private DownloadHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = DownloadHost.start();
        // Default remote settings: vcodeLive=1, for which a plain launch shows no update dialog,
        // as newerLiveVersionAsksForUpdate checks.
        remoteSettings("vcodeLive=1");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Writes each argument as one line of a temp properties file and points remoteconfig.file at
     * it, replacing the settings of any earlier call, so settings written mid-test take effect at
     * the next launch.
     */
    private static void remoteSettings(String... lines) throws Exception {
        File file = File.createTempFile("remoteconfig", ".properties");
        // Files are removed when the JVM exits, not after each test.
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        // A system property lasts for the whole JVM, so setUp resets it before each test;
        // failedFetchSaysSo clears it to make the fetch fail.
        System.setProperty("remoteconfig.file", file.getPath());
    }

    private static SharedPreferences prefs() {
        // Default preferences, where the tests read and seed launch-count, deviceId, rateAttempt
        // and dontshowagain.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferences appPrefs() {
        // App-specific file holding consent and ad flags such as personalizedAdsEnabled,
        // showConsentOnStartup and ads-enabled.
        return RuntimeEnvironment.getApplication().getSharedPreferences("speedtest-x", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, including the callbacks that
        // ConsentInformation, ConsentForm.load and MobileAds.initialize post with a Handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity as Android does, once the dialogs of an earlier launch are closed. */
    private ActivityController<MainActivity> launch() {
        // ShadowDialog keeps earlier dialogs in its list; dismissing them stops screen and click
        // from reading or pressing a dialog left from the previous activity.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // setup runs create, start, resume and visible, so the activity's launch work has run
        // before idle drains what it posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return controller;
    }

    /** Launches with n launches before this one, the consent already given. */
    private void launchAfter(long n) {
        // Seeds launch-count so the launch under test becomes number n+1; apply updates memory at
        // once, so the activity reads the seeded value on creation.
        prefs().edit().putLong("launch-count", n).apply();
        // Skips the consent dialog so the main content and Start are shown.
        appPrefs().edit().putBoolean("showConsentOnStartup", false).apply();
        launch();
    }

    /** The texts that the activity and its showing dialogs show, one a line. */
    static String screen(MainActivity activity) {
        StringBuilder texts = new StringBuilder();
        // The activity's tree comes first, then each showing dialog in the order ShadowDialog
        // recorded it, so texts of later dialogs come last.
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown also checks every ancestor, so a hidden group and all its children are skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private String screen() {
        return screen(activity);
    }

    /** Clicks the shown view with this text, last shown first. */
    private void click(String text) {
        // The activity's match is only the fallback: each match in a showing dialog replaces it,
        // and the last dialog in the list wins, so a button on the newest dialog is pressed even
        // if the activity shows the same text.
        View view = find(activity.getWindow().getDecorView(), text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View found = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
            view = found != null ? found : view;
        }
        // On failure the message carries the whole screen, showing what was on display instead.
        assertTrue(text + " not shown in:\n" + screen(), view != null);
        view.performClick();
        // Click handlers can post dialogs or intents; idling runs them before the test reads the
        // result.
        idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares the CharSequence as text, so a spanned label matches its plain
        // string.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first: the first match in child order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Chooses 5 MB, presses Start and waits for the result (message or toast). */
    private void speedTest() throws InterruptedException {
        // A size must be chosen first; Start without one gives the size prompt checked in
        // speedTestShowsSpeedOrAsksForSizeOrReportsNetworkError.
        click("5 MB");
        click("Start");
        awaitResult();
    }

    private void awaitResult() throws InterruptedException {
        // Polls at most 400 times with 25 ms sleeps, about 10 s, stopping at a toast or the speed
        // message; on timeout it returns without failing and the caller's assertions report it.
        for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null && !screen().contains("Actual download speed"); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    private String startedUrl() {
        // Takes the next intent from the shadow's queue, so each call consumes one started
        // activity, in order.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * ads decides whether both banners are expected; the progress bar must be hidden either way.
     */
    private void assertContentShown(boolean ads) {
        for (int id : new int[]{R.id.headerTxt, R.id.radioSize, R.id.btn_start}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertFalse(activity.findViewById(R.id.mainProgressBar).isShown());
        assertEquals(ads, activity.findViewById(R.id.myAdView).isShown());
        assertEquals(ads, activity.findViewById(R.id.myAdView_top).isShown());
    }

    @Test
    public void firstLaunchShowsConsentThenContentAndCountsLaunchesOnce() {
        // No launch-count and no showConsentOnStartup=false, so the consent dialog covers the
        // content.
        ActivityController<MainActivity> controller = launch();
        assertEquals("Speed Test", activity.getSupportActionBar().getTitle());
        assertTrue(screen().contains("Consent"));
        assertFalse(activity.findViewById(R.id.btn_start).isShown());

        click(PERSONALIZED);
        assertTrue(appPrefs().getBoolean("personalizedAdsEnabled", false));
        assertContentShown(true);
        // AdView.loadAd writes "Ad" unless the request extras carry npa=1.
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.myAdView)).getText().toString());
        assertEquals(1, prefs().getLong("launch-count", 0));

        // recreate imitates a configuration change; the count must not rise for it, unlike the
        // fresh launch that follows.
        controller.recreate();
        assertEquals(1, prefs().getLong("launch-count", 0));
        launch();
        assertEquals(2, prefs().getLong("launch-count", 0));
    }

    @Test
    public void playServicesMissingShowsGoogleErrorDialog() {
        launch();
        assertTrue(screen().contains("Google Play services"));
    }

    @Test
    public void nonPersonalizedConsentLoadsNonPersonalizedAds() {
        launch();
        click("No, show less relevant ads");
        assertFalse(appPrefs().getBoolean("personalizedAdsEnabled", true));
        // The top banner's request carries npa=1, which AdView turns into this label.
        assertEquals("Ad (non-personalized)", ((TextView) activity.findViewById(R.id.myAdView_top)).getText().toString());

        // The consent menu item reopens the form, and the new choice must reload the banners.
        shadowOf(activity).clickMenuItem(R.id.action_consent);
        idle();
        click(PERSONALIZED);
        assertTrue(appPrefs().getBoolean("personalizedAdsEnabled", false));
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.myAdView_top)).getText().toString());
    }

    @Test
    public void speedTestShowsSpeedOrAsksForSizeOrReportsNetworkError() throws Exception {
        launchAfter(0);
        click("Start");
        assertTrue(screen().contains("Please select one of the data size options for the speed test and try again."));
        click("OK");

        speedTest();
        // (?s) lets .* span the newlines screen puts between texts; the speed appears in bytes and
        // in bits per second.
        assertTrue(screen(), screen().matches("(?s).*Actual download speed: [0-9.]+ (B|KB|MB)/s \\([0-9.]+ (bps|Kbps|Mbps)\\).*"));
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps the last ProgressDialog in the list, since dismissed dialogs stay in it too.
            progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
        }
        assertEquals("Test in progress...", shadowOf(progress).getTitle());
        // 5120 is 5 × 1024 for the 5 MB choice.
        assertEquals(5120, progress.getMax());
        assertNull(ShadowToast.getLatestToast());
        click("OK");

        // With the host stopped the connection to its port fails, and a toast must appear instead
        // of a speed.
        host.stop();
        speedTest();
        assertEquals("Network error: please check your Internet connection and try again", ShadowToast.getTextOfLatestToast());
    }

    /** Downloads 5 MB through a host that holds the last byte for 1.2 s once the first have arrived. */
    @Test
    public void speedTestCountsTheFractionOfASecond() throws Exception {
        // Holds back the final byte until the test has waited 1.2 s after the first bytes arrived.
        final CountDownLatch lastByte = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        HttpServer slowHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowHost.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Declares 5 << 20 = 5242880 bytes, so the client keeps waiting for the byte sent
                // last.
                exchange.sendResponseHeaders(200, 5 << 20);
                try (OutputStream out = exchange.getResponseBody()) {
                    // All but one byte, flushed so the app registers progress before the pause.
                    out.write(new byte[(5 << 20) - 1]);
                    out.flush();
                    lastByte.await();
                    out.write(0);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        slowHost.start();
        // The selector below proxies every URI, including the loopback URL that DownloadHost
        // routes files.example to, so the download reaches slowHost, whose handler at "/" answers
        // any path.
        final Proxy viaSlowHost = new Proxy(Proxy.Type.HTTP, slowHost.getAddress());
        // Saved so the finally block can restore it for later tests.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(viaSlowHost);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            launchAfter(0);
            click("5 MB");
            // Timed from just before Start, so the measured span includes the pause and the app's
            // own work and is at least the transfer time.
            long started = System.currentTimeMillis();
            click("Start");
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Waits up to about 10 s for the first bytes to register, so the 1.2 s pause starts
            // after data has flowed.
            for (int i = 0; i < 400 && progress.getProgress() == 0; i++) {
                Thread.sleep(25);
                idle();
            }
            Thread.sleep(1200);
            lastByte.countDown();
            awaitResult();
            double seconds = (System.currentTimeMillis() - started) / 1000.0;
            Matcher shown = Pattern.compile("Actual download speed: ([0-9.]+) MB/s").matcher(screen());
            assertTrue(screen(), shown.find());
            double speed = Double.parseDouble(shown.group(1));
            // At least 5 MB over the whole measured span, at most 5 MB over the 1.2 s pause: with
            // 1.5 s measured the speed must lie between 3.28 and 4.22 MB/s, and counting 1.5 s as
            // 1 or 2 s would give 5 or 2.5, both outside.
            assertTrue(speed + " MB/s in " + seconds + " s", speed >= 5 / seconds - 0.05 && speed <= 5 / 1.2 + 0.05);
        } finally {
            // Restored even on failure, since the default selector is shared by the whole JVM.
            ProxySelector.setDefault(direct);
            slowHost.stop(0);
        }
    }

    @Test
    public void interstitialAfterResultOnEvenLaunchesWhenNoRateDialog() throws Exception {
        // Launch 1 is odd, so no interstitial is expected after the result.
        launchAfter(0);
        speedTest();
        click("OK");
        assertFalse(screen().contains("Interstitial ad"));

        // Launch 2 is even, so an interstitial is expected.
        launchAfter(1);
        speedTest();
        click("OK");
        assertTrue(screen().contains("Interstitial ad"));

        // Launch 6 is even and a multiple of three, so the rate dialog is expected in the
        // interstitial's place; after declining it, the next result in the same launch shows the
        // interstitial.
        launchAfter(5);
        speedTest();
        click("OK");
        assertTrue(screen().contains("App Rating"));
        assertFalse(screen().contains("Interstitial ad"));
        click("No, thanks");
        speedTest();
        click("OK");
        assertTrue(screen().contains("Interstitial ad"));
    }

    @Test
    public void rateDialogOnEveryThirdLaunchUntilRatedOrTriedThreeTimes() throws Exception {
        remoteSettings("appUrl=" + APP_URL);
        // Launches 2 and 4 are not multiples of three, so no rate dialog.
        for (long before : new long[]{1, 3}) {
            launchAfter(before);
            speedTest();
            click("OK");
            assertFalse(screen().contains("App Rating"));
        }
        // Three earlier attempts keep the dialog away even on launch 6.
        prefs().edit().putLong("rateAttempt", 3).apply();
        launchAfter(5);
        speedTest();
        click("OK");
        assertFalse(screen().contains("App Rating"));

        // Both are reset before launch 3, a multiple of three.
        prefs().edit().putLong("rateAttempt", 0).putBoolean("dontshowagain", false).apply();
        launchAfter(2);
        speedTest();
        click("OK");
        click("Rate me");
        assertEquals(APP_URL, startedUrl());
        // Rating sets dontshowagain, which keeps the dialog away on the next due launch, 6.
        assertTrue(prefs().getBoolean("dontshowagain", false));
        launchAfter(5);
        speedTest();
        click("OK");
        assertFalse(screen().contains("App Rating"));
    }

    @Test
    public void menuShowsInfoAndOpensRemoteOrBuiltInUrls() throws Exception {
        launchAfter(0);
        shadowOf(activity).clickMenuItem(R.id.action_info);
        idle();
        // Version name and code followed by the deviceId that the launch is expected to have
        // stored.
        assertTrue(screen().contains("Speed Test 1.0 (1)\n\n" + prefs().getString("deviceId", null)));
        // Without appUrl, appsUrl or policyUrl the built-in addresses are expected.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("https://play.google.com/store/apps/details?id=net.obtalor.speedtest", startedUrl());
        shadowOf(activity).clickMenuItem(R.id.action_freeapps);
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", startedUrl());
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        assertEquals("https://speedtest-apps.example/p/privacy-policy.html", startedUrl());

        remoteSettings("appUrl=" + APP_URL, "appsUrl=https://apps.example/", "policyUrl=https://policy.example/");
        launchAfter(1);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(APP_URL, startedUrl());
        shadowOf(activity).clickMenuItem(R.id.action_freeapps);
        assertEquals("https://apps.example/", startedUrl());
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        assertEquals("https://policy.example/", startedUrl());
    }

    @Test
    public void newerLiveVersionAsksForUpdate() throws Exception {
        launchAfter(0);
        assertFalse(screen().contains("App Update"));

        // vcodeLive 2 is above the version code 1 shown in the info text, so the update dialog
        // appears.
        remoteSettings("vcodeLive=2", "appUrl=" + APP_URL);
        launchAfter(1);
        click("Update");
        assertEquals(APP_URL, startedUrl());
    }

    @Test
    public void allowedDeviceGetsNoAdsNowAndOnNextLaunch() throws Exception {
        // The stored deviceId is listed in allowed_ids, so ads are expected to be switched off.
        prefs().edit().putString("deviceId", "device-7").apply();
        remoteSettings("allowed_ids=device-3,device-7");
        launch();
        click(PERSONALIZED);
        assertFalse(appPrefs().getBoolean("ads-enabled", true));
        assertContentShown(false);

        // On the second launch ads-enabled=false skips consent and banners without seeding
        // showConsentOnStartup.
        launch();
        assertFalse(screen().contains("Consent"));
        assertContentShown(false);
        shadowOf(activity).clickMenuItem(R.id.action_consent);
        idle();
        assertTrue(screen().contains("Not applicable"));
    }

    @Test
    public void failedFetchSaysSo() {
        // With no remoteconfig.file the reader opens an empty path, which fails, so
        // fetchAndActivate returns a failed task.
        System.clearProperty("remoteconfig.file");
        launchAfter(0);
        assertTrue(screen().contains("Failed to fetch app settings, please restart the app to try again."));
    }

    @Test
    public void backShowsInterstitialOnOddLaunchesThenFinishes() {
        // Launch 2: back finishes with no interstitial; launch 3 below shows one first.
        launchAfter(1);
        activity.onBackPressed();
        assertFalse(screen().contains("Interstitial ad"));
        assertTrue(activity.isFinishing());

        launchAfter(2);
        activity.onBackPressed();
        assertTrue(screen().contains("Interstitial ad"));
        assertTrue(activity.isFinishing());
    }
}
