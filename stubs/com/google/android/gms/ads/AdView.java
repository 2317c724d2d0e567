// Stand-in for the ad network's banner view: shows nothing and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Only removes child views; the SDK's destroy also releases the loaded ad.
     */
    public void destroy() {
        removeAllViews();
    }
}
