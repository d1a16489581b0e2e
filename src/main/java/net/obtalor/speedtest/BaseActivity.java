/*
 * Base activity with shared helpers: a menu-key workaround for old devices, keeping the started
 * flag across instance-state saves, and dialogs for opening links, rating, more apps and updates.
 * The choice dialogs all go through showChoiceDialog, which passes the user's choice as a Boolean
 * in vals[0] to an inner Callback. Those callbacks open a URL on a positive choice and then call
 * the caller's Callback. maybeShowRate decides whether to start the rate flow, using launchCount
 * and counters kept in default shared preferences. Fields such as launchCount, rateUrl and
 * moreAppsUrl are only read in this class.
 */
package net.obtalor.speedtest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

public abstract class BaseActivity extends AppCompatActivity {

  /**
   * Filled by loadPackageInfo.
   */
  String packageName;
  long versionCode;
  String versionName;
  boolean started;
  /**
   * Read by maybeShowRate to decide whether this launch may ask for a rating; not assigned in this
   * class.
   */
  long launchCount;

  /**
   * When not blank, replaces the default store listing URL in openStoreListing.
   */
  String rateUrl;
  /**
   * When not blank, replaces the default developer page URL in showMoreApps.
   */
  String moreAppsUrl;
  String policyUrl;
  long liveVersionCode;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // On API 16 or lower, and only for an exact match on one manufacturer string, the menu
    // key-down is consumed so that onKeyUp can open the options menu itself.
    if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
      openOptionsMenu();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // The key must match the one written in onSaveInstanceState.
    started = savedInstanceState.getBoolean("started");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (outState != null) {
      super.onSaveInstanceState(outState);
      outState.putBoolean("started", started);
    }
  }

  /**
   * Loads package info
   */
  void loadPackageInfo() {
    PackageInfo info = null;
    packageName = getPackageName();
    try {
      info = getPackageManager().getPackageInfo(packageName, 0);
    } catch (Exception e) {
      // ignore
    }
    // -1 marks a failed package lookup; PackageInfoCompat gives a long code on every API level.
    versionCode = info == null ? -1 : PackageInfoCompat.getLongVersionCode(info);
    versionName = info.versionName;
  }

  /**
   * Opens the default browser with the specified URL
   *
   * @param url
   */
  void openUrl(String url) {
    try {
      // Any failure, such as no app able to handle the URI, ends in a generic message dialog
      // instead of a crash.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception e) {
      showMessageDialog("Something went wrong. Please try again later.", null, null);
    }
  }

  /**
   * Shows a rate dialog with given message and callback on completion
   *
   * @param message
   * @param callback
   */
  void showRateDialog(String message, final Callback callback) {
    // With a blank message, no dialog is shown: the store opens at once and the callback gets
    // true.
    if (Utils.isNotBlank(message)) {
      showChoiceDialog("App Rating",
          message,
          "Rate me", "No, thanks", new Callback() {
            @Override
            public void onResult(Object... vals) {
              // vals[0] is true for the positive button. The caller's callback gets true whichever
              // button was pressed.
              if ((Boolean) vals[0]) {
                // Setting dontshowagain stops maybeShowRate from asking again.
                PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putBoolean("dontshowagain", true).apply();
                openStoreListing();
              }
              if (callback != null) {
                callback.onResult(true);
              }
            }
          });
    } else {
      PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putBoolean("dontshowagain", true).apply();
      openStoreListing();
      if (callback != null) {
        callback.onResult(true);
      }
    }
  }

  /**
   * Shows a message dialog
   *
   * @param msg
   * @param onOkClick
   * @param onCancelClick
   */
  final void showMessageDialog(String msg, DialogInterface.OnClickListener onOkClick, DialogInterface.OnCancelListener onCancelClick) {
    // The null listeners that openUrl passes still leave the OK button closing the dialog.
    new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setMessage(msg).setNeutralButton("OK", onOkClick).setOnCancelListener(onCancelClick).show();
  }

  /**
   * Opens the play store listing of the application
   */
  private void openStoreListing() {
    boolean err = false;
    String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
    // Try the web URL first, then the market: scheme only if starting the activity threw.
    if (Utils.isNotBlank(rateUrl)) {
      url = rateUrl;
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception e) {
      Log.e("BaseActivity", "Cannot start RATE activity");
      err = true;
    }
    if (err) { // fall back to the market: scheme
      String marketUrl = "market://details?id=" + getPackageName();
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
      } catch (Exception e) {
        Log.e("BaseActivity", "Cannot start RATE activity");

      }
    }
  }

  void showMoreApps(String message, final Callback callback) {
    final String defaultUrl = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
    // Chosen once, before the dialog, so both branches open the same URL.
    final String url = Utils.isNotBlank(moreAppsUrl) ? moreAppsUrl : defaultUrl;
    if (Utils.isNotBlank(message)) {
      showChoiceDialog("More Apps",
          message,
          "Yes", "No, thanks", new Callback() {
            @Override
            public void onResult(Object... vals) {
              // Unlike the rate dialog, the caller learns which button the user pressed.
              final boolean success = (Boolean) vals[0];
              if (success) {
                try {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                  Log.e("BaseActivity", "Cannot start ACTION_VIEW for: " + url);
                }
              }
              if (callback != null) {
                callback.onResult(success);
              }
            }
          });
    } else {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (Exception e) {
        Log.e("BaseActivity", "Cannot start ACTION_VIEW for: " + url);
      }
      if (callback != null) {
        callback.onResult(true);
      }
    }
  }

  /**
   * Shows a rate dialog only if launch count is at least 3 and a multiple of 3. If dontshowagain flag is
   * set no dialog is shown; the flag is set once the user chose to rate, or after more than 3 rate attempts.
   */
  boolean maybeShowRate(Callback ondone) {
    // The dialog can only appear on launches 3, 6, 9 and so on. For example, launchCount 4 fails
    // the modulo check because 4 % 3 = 1. Every early exit still calls ondone with false, so
    // callers can chain their next step.
    if (launchCount < 3) {
      if (ondone != null) {
        ondone.onResult(false);
      }
      return false;
    }
    if (launchCount % 3 != 0) {
      if (ondone != null) {
        ondone.onResult(false);
      }
      return false;
    }
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    boolean dontShowAgain = prefs.getBoolean("dontshowagain", false);
    // stop asking once the rate dialog has been attempted more than 3 times
    long count = prefs.getLong("rateAttempt", 0) + 1;
    // The counter goes up on every launch that passes the checks above, even when dontshowagain is
    // already set. On the fourth such launch, count is 4 > 3, so the flag is set and the dialog is
    // shown at most three times.
    prefs.edit().putLong("rateAttempt", count).apply();
    if (count > 3) {
      prefs.edit().putBoolean("dontshowagain", true).apply();
      dontShowAgain = true;
    }
    if (dontShowAgain) {
      if (ondone != null) {
        ondone.onResult(false);
      }
      return false;
    }
    // Returns true only when the dialog is shown. ondone then gets its result from showRateDialog
    // once a button is pressed.
    showRateDialog("If you like this app please take a moment to rate it. Thank you for your support.", ondone);
    return true;
  }

  void showToast(String msg, int length) {
    Toast.makeText(this, msg, length).show();
  }

  void showUpdateDialog(final Callback ondone) {
    showChoiceDialog("App Update",
        "You are running an older version of this app. Some functions might not work as expected. Newer version is available, would you like to upgrade?",
        "Update",
        "No, thanks", new Callback() {
          @Override
          public void onResult(Object... vals) {
            boolean success = (Boolean) vals[0];
            if (success) {
              // Uses the same store listing, and the same rateUrl override, as the rate flow.
              openStoreListing();
            }
            if (ondone != null) {
              ondone.onResult(success);
            }
          }
        });
  }

  private void showChoiceDialog(String title, String msg, String positiveText, String negativeText, final Callback ondone) {
    // Each button dismisses the dialog before reporting true (positive) or false (negative). No
    // cancel listener is set, so if the dialog is dismissed with back, ondone is never called.
    new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(title).setMessage(msg).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (ondone != null) {
          ondone.onResult(true);
        }
      }
    }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (ondone != null) {
          ondone.onResult(false);
        }
      }
    }).show();
  }

}
