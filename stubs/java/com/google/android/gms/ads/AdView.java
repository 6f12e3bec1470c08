// Stand-in for the banner view of Google Mobile Ads, which no registry here serves: an empty view
// that the layout inflates. It serves no ad, so its listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "loadAd: no ad is served here");
    }

    public void setAdListener(AdListener listener) {
    }
}
