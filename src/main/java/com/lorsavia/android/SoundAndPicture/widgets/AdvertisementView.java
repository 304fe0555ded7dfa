package com.lorsavia.android.SoundAndPicture.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The advertisement area of the tab screen, which the screens above it hide and show.
 */
public class AdvertisementView extends FrameLayout {

    public AdvertisementView(Context context) {
        super(context);
    }

    public AdvertisementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
