// Stand-in for Google's consent SDK (no consent server is reached): keeps the app's consent status.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context app;
    private ConsentStatus status = ConsentStatus.UNKNOWN;

    private ConsentInformation(Context app) {
        this.app = app;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new ConsentInformation(context.getApplicationContext());
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reports the status kept in memory without reaching a consent server or using
                // publisherIds, unlike the SDK, which asks Google's server.
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    public void setConsentStatus(ConsentStatus status) {
        this.status = status;
    }

    // No consent server can tell the location here.
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
