// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here.
// The banner: a plain View that takes part in layout and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }
}
