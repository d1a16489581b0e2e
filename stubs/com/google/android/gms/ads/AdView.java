// Stand-in for the Google Mobile Ads SDK's banner: a plain view that shows "Ad" once loaded (no ad server is reached).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("1".equals(request.extras.getString("npa")) ? "Ad (non-personalized)" : "Ad");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
