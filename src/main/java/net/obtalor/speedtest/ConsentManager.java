/*
 * Gets the user's ad consent through the Google consent SDK and exposes whether ads should be
 * personalized and whether the app is enabled. create builds the manager, which reads and clears a
 * startup flag, then asks the SDK for the consent status. The first status update loads the
 * consent form. When it has loaded, the form is either shown or skipped in favour of stored
 * preferences via applyConsentInfo. Each decision is written to the personalizedAdsEnabled key in
 * the private "speedtest-x" preferences, and changes trigger activity.loadAds().
 */
package net.obtalor.speedtest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

  private static void log(String str) {
  }

  private final MainActivity activity;

  /**
   * Whether ads should be personalized. Read from Shared Preferences in {@link #applyConsentInfo(boolean)},
   * or taken from the consent status reported by the consent SDK and then saved.
   */
  private volatile boolean personalizedAds;

  /**
   * Whether app should be enabled or not.
   * Set to false when the consent form reports an EEA or unknown location error.
   */
  private volatile boolean appEnabled = true;

  /**
   * True on first install. It is cleared as soon as it is read, so it is true again only after
   * applyConsentInfo(true) sets it for the next launch.
   */
  private volatile boolean showConsentOnStartup;
  /**
   * Makes the first result of the session always save and reload ads, even when it matches the
   * stored value.
   */
  private volatile boolean consentSaved;
  /**
   * Set by showConsentForm, so the form can be shown outside the EEA when the user asks for it.
   */
  private volatile boolean consentRequested;
  private ProgressDialog progressDialog;
  private ConsentForm consentForm;
  private ConsentInformation consentInformation;

  private ConsentManager(MainActivity activity) {
    this.activity = activity;
    final SharedPreferences prefs = activity.getSharedPreferences("speedtest-x", Context.MODE_PRIVATE);
    showConsentOnStartup = prefs.getBoolean("showConsentOnStartup", true);
    // Cleared at once, so the form is offered automatically at most once per stored true value.
    prefs.edit().putBoolean("showConsentOnStartup", false).apply();
  }

  private void applyConsentInfo(boolean reloadAds) {
    final boolean isEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
    log("ConsentRequired: " + isEeaOrUnknown);
    // if not in EEA, enable personalized ads
    this.personalizedAds = getBooleanPref("personalizedAdsEnabled", !isEeaOrUnknown);
    activity.loadAds();
    if (reloadAds) {
      // Used on failure paths so the form is tried again at the next startup; commit writes
      // synchronously.
      activity.getSharedPreferences("speedtest-x", Context.MODE_PRIVATE).edit().putBoolean("showConsentOnStartup", true).commit();
    }
  }

  private void showProgress(String msg) {
    // Avoids showing a dialog on a finishing or destroyed activity.
    if (isActivityAlive(activity)) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setTitle(msg);
      progressDialog.setMessage(msg);
      progressDialog.setCancelable(true);
      progressDialog.show();
    }
  }

  private void hideProgress() {
    if (isActivityAlive(activity) && progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  private void savePersonalizedAds() {
    activity.getSharedPreferences("speedtest-x", Context.MODE_PRIVATE).edit().putBoolean("personalizedAdsEnabled", personalizedAds).commit();
  }

  public static ConsentManager create(MainActivity activity) {
    log("create");
    final ConsentManager consentManager = new ConsentManager(activity);
    consentManager.requestConsentInfo();
    return consentManager;
  }

  private boolean getBooleanPref(String key, boolean defaultVal) {
    final SharedPreferences prefs = activity.getSharedPreferences("speedtest-x", Context.MODE_PRIVATE);
    return prefs.getBoolean(key, defaultVal);
  }

  private void requestConsentInfo() {
    // Runs at most once per instance.
    if (consentInformation != null) {
      return;
    }
    consentInformation = ConsentInformation.getInstance(activity);
    consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        log("onConsentInfoUpdated: " + consentStatus);
        // The first update only loads the form, whose load callback decides what to apply.
        if (consentForm == null) {
          loadConsentForm();
        } else {
          // if not in EEA, enable personalized ads
          final boolean isEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
          if (ConsentStatus.NON_PERSONALIZED == consentStatus) {
            personalizedAds = false;
          } else {
            // PERSONALIZED gives true, NON_PERSONALIZED gives false, and any other status gives
            // true only outside the EEA.
            personalizedAds = ConsentStatus.PERSONALIZED == consentStatus || !isEeaOrUnknown;
          }
          final boolean currPersAds = getBooleanPref("personalizedAdsEnabled", false);
          // Saving and reloading ads happen only when the value changed or nothing has been saved
          // yet this session.
          if (currPersAds != personalizedAds || !consentSaved) {
            consentSaved = true;
            savePersonalizedAds();
            activity.loadAds();
          }
        }
      }

      @Override
      public void onFailedToUpdateConsentInfo(String errorDescription) {
        log("onFailedToUpdateConsentInfo: " + errorDescription);
        // Falls back to stored preferences and asks for the form again on the next launch.
        applyConsentInfo(true);
      }
    });
  }

  private void loadConsentForm() {
    URL privacyUrl = null;
    try {
      privacyUrl = new URL("https://privacy-policy.example/p/privacy-policy.html");
    } catch (MalformedURLException e) {
      activity.showMessageDialog("Something went wrong, please restart the app to try again", null, null);
      return;
    }
    consentForm = new ConsentForm.Builder(activity, privacyUrl).withListener(new ConsentFormListener() {
      @Override
      public void onConsentFormLoaded() {
        log("onConsentFormLoaded");
        hideProgress();
        // Shown only when the startup flag is set and either the user is in the EEA or unknown, or
        // the user asked for the form. The flag is then cleared so later loads don't show it
        // again.
        if (consentForm != null && showConsentOnStartup
            && (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown() || consentRequested)) {
          showConsentOnStartup = false;
          consentForm.show();
        } else {
          applyConsentInfo(false);
        }
      }

      @Override
      public void onConsentFormOpened() {
        if (isActivityAlive(activity)) {
          activity.setProgressVisible(false);
        }
        log("onConsentFormOpened");
      }

      @Override
      public void onConsentFormError(String errorDescription) {
        log("onConsentFormError: " + errorDescription);
        hideProgress();
        // An error text mentioning EEA or unknown applies the stored preferences without
        // rescheduling the form and turns the app off through appEnabled. A message appears only
        // if the user asked for the form.
        if (Utils.isNotBlank(errorDescription) && (errorDescription.contains("EEA") || errorDescription.contains("unknown"))) {
          applyConsentInfo(false);
          appEnabled = false;
          if (consentRequested) {
            activity.showMessageDialog("Not applicable", null, null);
          }
        } else {
          applyConsentInfo(true);
          activity.showMessageDialog("Failed to load consent form, please try again.", null, null);
        }
      }

      @Override
      public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        log("onConsentFormClosed: " + consentStatus);
        final boolean currPersAds = getBooleanPref("personalizedAdsEnabled", false);
        // Every status other than PERSONALIZED, including UNKNOWN, is treated as non-personalized.
        personalizedAds = ConsentStatus.PERSONALIZED == consentStatus;
        if (currPersAds != personalizedAds || !consentSaved) {
          consentSaved = true;
          savePersonalizedAds();
          // The chosen status is passed back to the SDK only when the setting changed or was not
          // yet saved.
          consentInformation.setConsentStatus(consentStatus);
          activity.loadAds();
        }
      }
    }).withPersonalizedAdsOption().withNonPersonalizedAdsOption()
        .build();
    consentForm.load();
  }

  private boolean isActivityAlive(MainActivity activity) {
    boolean alive = activity != null && !activity.isFinishing();
    // isDestroyed exists only from API 17, so older versions check isFinishing alone.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return alive;
    }
    return alive && !activity.isDestroyed();
  }

  // public methods

  public void showConsentForm() {
    showProgress("Please wait");
    if (consentForm == null) {
      loadConsentForm();
    }
    consentRequested = true;
    // Setting both flags before load makes onConsentFormLoaded show the form whatever the user's
    // location.
    showConsentOnStartup = true;
    consentForm.load();
  }

  public boolean arePersonalizedAdsEnabled() {
    return personalizedAds;
  }

  public boolean isAppEnabled() {
    return appEnabled;
  }

}
