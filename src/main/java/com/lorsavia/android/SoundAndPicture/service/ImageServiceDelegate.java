package com.lorsavia.android.SoundAndPicture.service;

import com.lorsavia.android.SoundAndPicture.widgets.WSImageView;

/**
 * Callbacks reporting that an image load for a URL finished or failed, along with the WSImageView
 * it belongs to.
 */
public interface ImageServiceDelegate {
    public void didFinishLoadingImage(String url, WSImageView view);
    public void didFailLoadingImage(String url, WSImageView view);
}
