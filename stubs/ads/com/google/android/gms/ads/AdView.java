// Stand-in for the ads SDK, which no registry here serves: it shows no ads and reaches no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A grey bar where the banner would be.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
