/*
 * Runs a download speed test and manages the main screen around it, including ads, remote settings
 * and launch counting. A radio button sets selectedSize, and checkSpeed starts a SpeedTestTask:
 * its onPreExecute shows a progress dialog, its background step streams the chosen file through
 * measureDownloadSpeed while posting KB progress back through the main-thread handler, and its
 * onPostExecute formats the bytes-per-second result into a dialog. Closing that dialog leads to
 * onSpeedTestDone, which may ask for a rating or show an interstitial, depending on the stored
 * launch count. At creation, initApp counts the launch and sets remote-config defaults; once per
 * instance it fetches remote settings, whose allowed_ids list can switch ads off for good through
 * a private preference.
 */
package net.obtalor.speedtest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends BaseActivity {
    /**
     * Progress-dialog maximums in KB, paired by index with downloadUrls; selectedSize indexes both
     * arrays, so the two must stay the same length and order.
     */
    private static final int sizeLimits[] = {5120, 10240, 20480, 40960};
    private static final String downloadUrls[] = {
            "https://files.example/s/data_5mb.zip?dl=1",
            "https://files.example/s/data_10mb.zip?dl=1",
            "https://files.example/s/data_20mb.zip?dl=1",
            "https://files.example/s/data_40mb.zip?dl=1"};

    private FirebaseRemoteConfig remoteConfig;
    private ProgressDialog progressDialog;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * background download run on the UI thread, where the progress dialog can be touched.
     */
    private final Handler handler = new Handler();
    private ConsentManager consentManager;
    /**
     * Written by the download thread and read by posted runnables on the main thread; volatile
     * makes each runnable see the latest value, which may be newer than the one current when it
     * was posted.
     */
    private volatile int downloadedKb;

    // Interstitial
    private InterstitialAd interstitialAd;

    /**
     * Kept per activity instance and not saved, so a recreated activity may offer the rating
     * prompt again.
     */
    boolean rateChecked = false;

    /**
     * Static, holding the activity only through a WeakReference, so a running download does not
     * keep a destroyed activity in memory; every callback re-reads the reference and checks it is
     * alive before touching the UI.
     */
    private static class SpeedTestTask extends AsyncTask<Void, Void, Long> {

        private final WeakReference<MainActivity> activityRef;

        SpeedTestTask(MainActivity mainActivity) {
            activityRef = new WeakReference<>(mainActivity);
        }

        private boolean isActivityAlive(MainActivity mainActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                boolean destroyed = mainActivity == null || mainActivity.isDestroyed();
                return !destroyed && (mainActivity != null && !mainActivity.isFinishing());
            } else {
                return mainActivity != null && !mainActivity.isFinishing();
            }
        }

        private void showMessage(String msg) {
            MainActivity mainActivity = activityRef.get();
            if (isActivityAlive(mainActivity)) {
                // Both the OK click and a cancel lead to onSpeedTestDone, so the rating or
                // interstitial step follows however the result dialog is closed.
                mainActivity.showMessageDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity mainActivity = activityRef.get();
                        if (isActivityAlive(mainActivity)) {
                            mainActivity.onSpeedTestDone();
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MainActivity mainActivity = activityRef.get();
                        if (isActivityAlive(mainActivity)) {
                            mainActivity.onSpeedTestDone();
                        }
                    }
                });
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            MainActivity mainActivity = activityRef.get();
            // A dead activity yields -1, which onPostExecute treats like a network failure; its
            // toast is then skipped by the alive check.
            return isActivityAlive(mainActivity) ? mainActivity.measureDownloadSpeed() : -1L;
        }

        @Override
        protected void onPostExecute(Long downloadSpeed) {
            super.onPostExecute(downloadSpeed);

            MainActivity mainActivity = activityRef.get();
            if (isActivityAlive(mainActivity)) {
                mainActivity.dismissProgressDialog();
            }

            // Worked examples: 500 B/s gives 4000 bits, at least 1024, so it shows 4000/1024 = 3
            // Kbps; 262144 B/s is 256 KB/s and 2048 Kbits, so Mbps comes from Utils.round(2.0, 1);
            // 2097152 B/s is 2048 KB/s, so it is shown in MB/s with the Mbps value being that
            // figure times 8.
            if (downloadSpeed > 0) {
                // Below 1024 B/s the integer speed is shown in bytes, with bits in bps or in whole
                // Kbps (integer division).
                if (downloadSpeed < 1024) {
                    String msg = "Actual download speed: " + downloadSpeed + " B/s";
                    long speedInBits = downloadSpeed * 8;
                    showMessage(speedInBits < 1024 ? msg + " (" + speedInBits + " bps)" : msg + " (" + (speedInBits / 1024) + " Kbps)");
                } else {
                    double speedKb = downloadSpeed / 1024.0;
                    if (speedKb < 1024) {
                        String msg = "Actual download speed: " + (long) speedKb + " KB/s";
                        double speedInBits = speedKb * 8.0;
                        showMessage(speedInBits < 1024 ? msg + " (" + (long) speedInBits + " Kbps)" : msg + " (" + Utils.round((speedInBits / 1024.0), 1) + " Mbps)");
                    } else {
                        // MB/s is rounded before multiplying by 8, so the Mbps figure is derived
                        // from the rounded value.
                        double speed = Utils.round((speedKb / 1024.0), 1);
                        String msg = "Actual download speed: " + speed + " MB/s";
                        showMessage(msg + " (" + Utils.round((speed * 8.0), 1) + " Mbps)");
                    }
                }
            } else {
                mainActivity = activityRef.get();
                if (isActivityAlive(mainActivity)) {
                    mainActivity.showToast("Network error: please check your Internet connection and try again", Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity mainActivity = activityRef.get();
            if (isActivityAlive(mainActivity)) {
                mainActivity.showProgressDialog();
            }
        }
    }

    /**
     * Volatile because it is read from ad and callback paths and can be switched off by
     * applyRemoteConfig after onCreate has set it from preferences.
     */
    private volatile boolean adsEnabled = true;

    /**
     * Resumes both ad views on every change of top-resumed state, whether the activity gains or
     * loses it; the null checks cover the time before loadAds assigns them.
     */
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        if (bottomAdView != null) {
            bottomAdView.resume();
        }
        if (topAdView != null) {
            topAdView.resume();
        }
    }

    private AdRequest buildAdRequest() {
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        // The "npa" extra asks the ad network for non-personalized ads; it is added only when a
        // consent manager exists and reports personalized ads as off, so with no consent manager
        // the request has no extra.
        if (adsEnabled && consentManager != null && !consentManager.arePersonalizedAdsEnabled()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return requestBuilder.build();
    }

    /**
     * Returns true only on SUCCESS; for a user-resolvable problem it also shows the Play services
     * error dialog, with request code 9000. Both failure paths return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
                return false;
            }
            return false;
        }
        return true;
    }

    public void checkSpeed(View btnStartCheck) {
        // Negative means no size chosen yet; running the task without one would index the size
        // arrays with -1 in showProgressDialog.
        if (selectedSize < 0) {
            showMessageDialog("Please select one of the data size options for the speed test and try again.", null, null);
        } else {
            new SpeedTestTask(this).execute();
        }
    }

    private void dismissProgressDialog() {
        // Dismissing can throw if the window is already gone, so errors are swallowed and the
        // finally block still clears the field; pending progress runnables then see null and do
        // nothing.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            progressDialog = null;
        }
    }

    private void fetchRemoteConfig() {
        // Cached values are used until fetchIntervalSeconds have passed, so settings are applied
        // first and fetchAndActivate runs only after they succeed.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(fetchIntervalSeconds)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.fetchAndActivate()
                            .addOnCompleteListener(MainActivity.this, new OnCompleteListener<Boolean>() {
                                @Override
                                public void onComplete(Task<Boolean> task) {
                                    if (task.isSuccessful()) {
                                        applyRemoteConfig();
                                        maybeShowUpdate();
                                    } else {
                                        showFetchError();
                                    }
                                }
                            });
                } else {
                    showFetchError();
                }
            }
        });
    }

    /**
     * Index into downloadUrls and sizeLimits set by radioSelected; -1 means no option chosen.
     */
    private int selectedSize = -1;

    // Returns the average speed in bytes per second, or -1 on failure.
    private long measureDownloadSpeed() {
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;

        long elapsedMillis;

        long totalBytesRead = 0;
        long startTime;
        long endTime;
        long speed;

        try {
            URL url = new URL(downloadUrls[selectedSize]);
            baos = new ByteArrayOutputStream();
            inputStream = url.openStream();
            // Timing starts after openStream returns, so connection setup is left out of the
            // measured time.
            byte[] buffer = new byte[8192];

            startTime = System.currentTimeMillis();

            int bytesRead;
            // Reads until the stream ends; read returns -1 at end of stream, and a 0 return would
            // also end the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                baos.close();
                baos = null;
                totalBytesRead += bytesRead;
                buffer = new byte[8192];
                baos = new ByteArrayOutputStream();
                baos.write(buffer, 0, bytesRead);

                // Whole KB downloaded so far, the unit of the progress maximum; for example 10,000
                // bytes gives 9.
                downloadedKb = (int) (totalBytesRead / 1024);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(downloadedKb);
                        }
                    }
                });
            }

            if (totalBytesRead > 0) {
                endTime = System.currentTimeMillis();
                elapsedMillis = (endTime - startTime);
                // A download finishing within the same millisecond is timed as 1 ms to avoid
                // division by zero.
                elapsedMillis = elapsedMillis == 0 ? 1 : elapsedMillis;
                // Example: 10,485,760 bytes in 4000 ms gives 10,485,760 * 1000 / 4000 = 2,621,440
                // B/s.
                speed = (totalBytesRead * 1000 / elapsedMillis);
            } else {
                speed = -1;
            }

            // Returning here still runs the finally block, which closes both streams; errors while
            // closing are ignored so they cannot replace the result.
            return speed;
        } catch (Exception e) {
            Log.e("MainActivity", "Error while checking the speed.", e);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                // Ignore
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        return -1;
    }

    private String getSavedDeviceId() {
        // Uses the default preference file, where initApp stores the generated ID on first launch;
        // returns null until then.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("deviceId", null);
    }

    private void hideAds() {
        // Hides both the bottom and the top ad view; each lookup is null-checked in case the
        // layout lacks that view.
        View adView = findViewById(R.id.myAdView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }

        adView = findViewById(R.id.myAdView_top);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    private void showContent() {
        findViewById(R.id.headerTxt).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
        findViewById(R.id.radioSize).setVisibility(View.VISIBLE);
        // Hides the loading progress bar that onCreate made visible, once the main controls are
        // shown.
        setProgressVisible(false);
    }

    private boolean isActivityAlive(MainActivity mainActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // True only for a non-null activity that is neither finishing nor, from API 17 where
            // isDestroyed exists, destroyed.
            boolean notFinishing = mainActivity != null && !mainActivity.isFinishing();
            return notFinishing && (mainActivity == null || !mainActivity.isDestroyed());
        } else {
            return mainActivity != null && !mainActivity.isFinishing();
        }
    }

    private void initApp() {
        // Guards against re-entry while initialization runs; the flag is cleared at the end, so
        // later calls run again, with launch counting limited by started and messages by
        // messagesShown.
        if (initStarted) {
            return;
        }
        initStarted = true;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setLogo(R.mipmap.ic_launcher);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }

        packageName = getPackageName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        launchCount = prefs.getLong("launch-count", 0);
        // A launch is counted only when started is false; onCreate reads started from the saved
        // bundle, so a recreated activity can skip counting. The bound stops the counter from
        // overflowing.
        if (!started && launchCount < Long.MAX_VALUE - 2) {
            ++launchCount;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("launch-count", launchCount);
            // The device ID is generated once, then kept in the same apply as the launch count.
            if (getSavedDeviceId() == null) {
                editor.putString("deviceId", UUID.randomUUID().toString());
            }
            editor.apply();
        }

        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        // With the default of -1, maybeShowUpdate prompts only when a fetched value exceeds the
        // installed versionCode.
        remoteConfigDefaults.put("vcodeLive", -1);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(remoteConfigDefaults);

        // Runs the fetch and Play services checks at most once per instance, guarded by
        // messagesShown.
        startMessages();

        created = true;
        started = true;
        initStarted = false;
    }

    private void showFetchError() {
        showMessageDialog("Failed to fetch app settings, please restart the app to try again.", null, null);
    }

    private void applyRemoteConfig() {
        liveVersionCode = remoteConfig.getLong("vcodeLive");
        policyUrl = remoteConfig.getString("policyUrl");
        remoteConfig.getString("termsUrl");
        moreAppsUrl = remoteConfig.getString("appsUrl");
        rateUrl = remoteConfig.getString("appUrl");

        // A substring check against the whole allowed_ids string; a listed device gets ads
        // disabled, both now and in the private preference that onCreate reads on later launches.
        String testDevices = remoteConfig.getString("allowed_ids");
        if (Utils.isNotBlank(testDevices)) {
            String deviceId = getSavedDeviceId();
            if (Utils.isNotBlank(deviceId)) {
                if (testDevices.contains(deviceId)) {
                    adsEnabled = false;
                    getSharedPreferences("speedtest-x", Context.MODE_PRIVATE).edit().putBoolean("ads-enabled", false).apply();
                    hideAds();
                }
            }
        }
    }

    private boolean initStarted = false;

    /**
     * With ads off it only shows content. Otherwise content appears when MobileAds initialization
     * completes or if initialize throws, while the banner and interstitial loads are started right
     * away without waiting.
     */
    public void loadAds() {
        if (!adsEnabled) {
            showContent();
            return;
        }

        try {
            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    showContent();
                }
            });
        } catch (Exception e) {
            showContent();
        }

        // Bottom ad
        bottomAdView = findViewById(R.id.myAdView);
        bottomAdView.setVisibility(View.VISIBLE);
        bottomAdView.loadAd(buildAdRequest());

        // Top ad
        topAdView = findViewById(R.id.myAdView_top);
        topAdView.setVisibility(View.VISIBLE);
        topAdView.loadAd(buildAdRequest());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial));
        interstitialAd.loadAd(buildAdRequest());
    }

    private void showInterstitialIfDue() {
        // Shown only on even launch counts of at least 2, such as launch 4 but not 3; odd counts
        // get their interstitial from onBackPressed instead.
        if (launchCount >= 2 && adsEnabled && launchCount % 2 == 0 && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();

            // Preload the next interstitial
            interstitialAd.loadAd(buildAdRequest());
        }
    }

    private void onSpeedTestDone() {
        // Nothing happens on the first launch. On later ones, the first completed test of this
        // instance may offer a rating, and the interstitial follows only if no rating dialog was
        // shown; later tests go straight to the interstitial check.
        if (launchCount > 1) {
            if (rateChecked == false) {
                rateChecked = true;
                maybeShowRate(new Callback() {
                    @Override
                    public void onResult(Object... results) {
                        // maybeShowRate is expected to pass a Boolean as its first result, telling
                        // whether the rating dialog appeared.
                        boolean rateShown = (Boolean) results[0];
                        if (!rateShown) {
                            showInterstitialIfDue();
                        }
                    }
                });
            } else {
                showInterstitialIfDue();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Complements showInterstitialIfDue: on odd launch counts a loaded interstitial is shown
        // as the user leaves with Back.
        if (adsEnabled && launchCount % 2 != 0 && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flag is set before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.mainProgressBar);

        // Reads the persisted ads switch from the private preference, which applyRemoteConfig can
        // turn off; a fresh install defaults to true.
        adsEnabled = getSharedPreferences("speedtest-x", Context.MODE_PRIVATE).getBoolean("ads-enabled", true);
        setProgressVisible(true);
        if (adsEnabled) {
            // The consent manager is created only when ads are on; otherwise ads are hidden and
            // loadAds shows the content immediately, since its disabled branch returns early.
            consentManager = ConsentManager.create(this);
        } else {
            hideAds();
            loadAds();
        }

        // Flags are restored before initApp so that launch counting and startMessages respect
        // state from a previous instance.
        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("started");
            messagesShown = savedInstanceState.getBoolean("messagesShown");
            created = savedInstanceState.getBoolean("created");
        }

        initApp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Ad views exist only after loadAds has run, hence the null checks before destroying them.
        if (bottomAdView != null) {
            bottomAdView.destroy();
        }
        if (topAdView != null) {
            topAdView.destroy();
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.action_info == id) {
            String msg = "Speed Test " + versionName + " (" + versionCode + ")";
            String deviceId = getSavedDeviceId();
            // The generated device ID is shown, or "N/A" when none is stored yet.
            msg += "\n\n" + (Utils.isBlank(deviceId) ? "N/A" : deviceId);
            showMessageDialog(msg, null, null);
            return true;
        } else if (R.id.action_consent == id) {
            // The consent form is offered only when a consent manager exists, ads are on and the
            // manager reports the app as enabled; otherwise the user sees "Not applicable".
            if (consentManager != null && adsEnabled && consentManager.isAppEnabled()) {
                consentManager.showConsentForm();
            } else {
                showMessageDialog("Not applicable", null, null);
            }
            return true;
        } else if (R.id.action_freeapps == id) {
            showMoreApps(null, null);
            return true;
        } else if (R.id.action_rate == id) {
            showRateDialog(null, null);
            return true;
        } else if (R.id.action_privacy_policy == id) {
            // Uses the remote-config policy URL when one was fetched, and the fixed address
            // otherwise.
            openUrl(Utils.isNotBlank(policyUrl) ? policyUrl : "https://speedtest-apps.example/p/privacy-policy.html");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (bottomAdView != null) {
            bottomAdView.pause();
        }
        if (topAdView != null) {
            topAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reapplies the same flags onCreate already read; this runs after onStart, so it does not
        // affect the initApp call in onCreate.
        messagesShown = savedInstanceState.getBoolean("messagesShown");
        created = savedInstanceState.getBoolean("created");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bottomAdView != null) {
            bottomAdView.resume();
        }
        if (topAdView != null) {
            topAdView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("messagesShown", messagesShown);
        outState.putBoolean("created", created);
    }

    public void setProgressVisible(boolean visible) {
        // Skipped once the activity is finishing or destroyed, so late callbacks cannot touch its
        // views.
        if (!isActivityAlive(this)) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(visible ? ProgressBar.VISIBLE : ProgressBar.GONE);
        }
    }

    // Asks only when the live version code is newer than the installed one.
    private boolean maybeShowUpdate() {
        // liveVersionCode comes from remote config; a versionCode of -1 never triggers the prompt.
        if ((versionCode != -1 && versionCode < liveVersionCode)) {
            showUpdateDialog(null);
            return true;
        }
        return false;
    }

    /**
     * The main loading spinner, shown during startup and hidden by showContent.
     */
    ProgressBar progressBar;
    private boolean messagesShown = false;
    /**
     * Assigned only in loadAds when ads are on; null until then, which the lifecycle methods
     * check.
     */
    private AdView bottomAdView, topAdView;

    private void showProgressDialog() {
        // Not cancelable, so it stays until onPostExecute dismisses it; it needs selectedSize in 0
        // to 3, or sizeLimits throws.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Test in progress...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(sizeLimits[selectedSize]);
        progressDialog.show();
        // Reset on the main thread before doInBackground starts, so progress counts from zero for
        // each test.
        downloadedKb = 0;
    }

    /**
     * Minimum seconds between remote-config fetches; within this interval cached values are
     * activated.
     */
    private long fetchIntervalSeconds = 9000;

    public void radioSelected(View view) {
        String position = (String) view.getTag();
        // Only a one-character tag is accepted; a non-digit character makes parseInt throw, and
        // longer or missing tags leave the previous selection unchanged.
        if (position != null && position.length() == 1) {
            selectedSize = Integer.parseInt(position);
        }
    }

    private boolean created = false;

    private boolean startMessages() {
        if (messagesShown) {
            return false;
        }
        // Set before the work begins, and kept across recreation through the saved bundle, so the
        // fetch and Play services check run once rather than on each rotation; the Play services
        // result is not used.
        messagesShown = true;
        loadPackageInfo();
        fetchRemoteConfig();
        checkPlayServices();
        return true;
    }
}
