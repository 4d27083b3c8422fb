// Stand-in for the ad SDK's AdView: a plain View that the layout inflates. It fetches and shows no
// ad; it only keeps the last request handed to it and whether it was destroyed.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public void destroy() {
        destroyed = true;
    }

    public AdRequest getRequest() {
        return request;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
