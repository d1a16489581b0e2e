// Stand-in for the Google Mobile Ads SDK: names the AdMob network whose extras an AdRequest carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
