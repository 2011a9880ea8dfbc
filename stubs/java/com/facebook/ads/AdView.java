/*
 * Stand-in for the Facebook Audience Network ads library (com.facebook.ads), which is not rebuilt
 * here: a banner is an empty view that shows no ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
