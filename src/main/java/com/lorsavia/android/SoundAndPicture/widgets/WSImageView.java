package com.lorsavia.android.SoundAndPicture.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.lorsavia.android.SoundAndPicture.R;
import com.lorsavia.android.SoundAndPicture.service.operations.ImageServiceOperation;

/**
 * Shows a waiting indicator (child 0) until its image arrives, then the image (child 1).
 */
public class WSImageView extends ViewAnimator {

    /**
     * Compared with the handler's id only when both are positive.
     */
    public long handlerId;

    private String imageUrl;
    private int maxWidth = 300;
    private int maxHeight = 200;
    private ImageView imageView;

    public WSImageView(Context context) {
        super(context);
        init(context);
    }

    public WSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        addView(new ProgressBar(context), new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts the bitmap in the image child without changing the displayed child. With useCache the
     * bitmap is also kept in the image cache under the view's URL.
     */
    public void setImageBitmap(Bitmap bitmap, boolean useCache) {
        imageView.setImageBitmap(bitmap);
        if (useCache) {
            ImageServiceOperation.cacheImage(imageUrl, bitmap);
        }
    }

    /**
     * Shows the placeholder for a missing image.
     */
    public void addImageUnavailable() {
        imageView.setImageResource(R.drawable.image_unavailable);
        setDisplayedChild(1);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
