package com.lorsavia.android.SoundAndPicture.widgets;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * An image view whose image is combined from several part images, one URL per part.
 */
public class WSCompoundImageView extends WSImageView {

    private ArrayList<String> imageUrls = new ArrayList<String>();

    public WSCompoundImageView(Context context) {
        super(context);
    }

    public WSCompoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls != null ? imageUrls : new ArrayList<String>();
    }
}
