/*
 * Runs image loading through the service queue, with the test itself as the ImageServiceDelegate:
 * each callback appends "ok url" or "fail url" to heard, and the tests poll that list through
 * Host.waitFor. load queues one operation whose handler fills a WSImageView; compound queues three
 * parts that share one handler; op builds operations that can block on the gate latch, which keeps
 * them pending while a cancel is issued. Images are served by the content server that Host.install
 * starts.
 */
package com.lorsavia.android.SoundAndPicture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorsavia.android.SoundAndPicture.service.ImageServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.*;
import com.lorsavia.android.SoundAndPicture.service.operations.ImageServiceOperation;
import com.lorsavia.android.SoundAndPicture.widgets.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest implements ImageServiceDelegate {
    /**
     * Base URL of the images served by the content server.
     */
    static final String IMG = "http://localhost:18089/images/";
    final List<String> heard = new ArrayList<String>();
    /**
     * A count of one, so a single countDown releases every held operation at once.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    LorsaviaService service;

    public void didFinishLoadingImage(String url, WSImageView view) {
        heard.add("ok " + url);
    }

    public void didFailLoadingImage(String url, WSImageView view) {
        heard.add("fail " + url);
    }

    @Before
    public void bind() {
        service = Host.install();
    }

    private WSImageView load(String name) {
        WSImageView view = new WSImageView(RuntimeEnvironment.getApplication());
        // The test of stale replies changes this URL after queuing and expects no callback, so the
        // reply must match the URL the view holds when it arrives.
        view.setImageUrl(IMG + name);
        service.addOperationToQueue(new ImageServiceOperation(service, IMG + name, new ImageServiceHandler(view, this)), this);
        return view;
    }

    private static ImageView image(WSImageView view) {
        // Child 1 is the image; child 0 is the state before any reply, as the stale-reply test
        // asserts.
        assertEquals(1, view.getDisplayedChild());
        return (ImageView) view.getChildAt(1);
    }

    private static void assertShows(WSImageView view, int width, int height) {
        Bitmap bitmap = ((BitmapDrawable) image(view).getDrawable()).getBitmap();
        // Width and height are compared as one "WxH" string, so a failure shows both numbers.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void imageIsShownInItsView() {
        WSImageView view = load("cover.png");
        Host.waitFor(() -> heard.size() == 1);
        assertEquals("ok " + IMG + "cover.png", heard.get(0));
        // The served cover image is 40 by 30 pixels.
        assertShows(view, 40, 30);
    }

    @Test
    public void unknownImageShowsPlaceholderAndStaleReplyIsDropped() {
        WSImageView missing = load("nope.png");
        Host.waitFor(() -> heard.size() == 1);
        assertEquals("fail " + IMG + "nope.png", heard.get(0));
        // A failed load leaves the image_unavailable drawable in the view.
        assertEquals(R.drawable.image_unavailable, shadowOf(image(missing).getDrawable()).getCreatedFromResId());
        WSImageView moved = load("page1.png");
        // The URL changes before the reply for page1.png arrives, so that reply is dropped: no
        // callback, and the view stays on child 0.
        moved.setImageUrl(IMG + "ad.png");
        Host.settle();
        assertEquals(1, heard.size());
        assertEquals(0, moved.getDisplayedChild());
    }

    private WSCompoundImageView compound(int width, int height) {
        WSCompoundImageView view = new WSCompoundImageView(RuntimeEnvironment.getApplication());
        // These maxima of 70 by 50 give the size when no total size is set, as the unset view
        // below shows.
        view.setMaxWidth(70);
        view.setMaxHeight(50);
        CompoundImageServiceHandler handler = new CompoundImageServiceHandler(view, this);
        handler.setTotalWidth(width);
        handler.setTotalHeight(height);
        // All three parts are queued under one handler; that handler produces a single callback
        // once the view is complete.
        List<String> urls = Arrays.asList(IMG + "cover.png", IMG + "ad.png", IMG + "page1.png");
        view.setImageUrls(new ArrayList<String>(urls));
        for (String url : urls) {
            service.addOperationToQueue(new ImageServiceOperation(service, url, handler), this);
        }
        return view;
    }

    @Test
    public void compoundViewCombinesAllParts() {
        WSCompoundImageView sized = compound(90, 30);
        WSCompoundImageView unset = compound(0, 0);
        // Six operations for two views, but only two callbacks; settle then shows that no third
        // one follows.
        Host.waitFor(() -> heard.size() == 2);
        Host.settle();
        assertEquals(2, heard.size());
        // A set total size wins; the view with zeros falls back to its maxima.
        assertShows(sized, 90, 30);
        assertShows(unset, 70, 50);
    }

    private ImageServiceOperation op(String name, boolean held) {
        return new ImageServiceOperation(service, IMG + name, new ImageServiceHandler(this)) {
            @Override
            protected void run() throws Exception {
                // Held operations block inside run, so they are still in flight when the cancel is
                // issued.
                if (held) {
                    gate.await();
                }
                super.run();
            }
        };
    }

    @Test
    public void cancelDropsOnlyThatUrlsReplies() {
        ImageServiceOperation prefetch = op("ad.png", false);
        // A request with return data off still loads the image, but sends no callback.
        prefetch.setReturnData(false);
        // Two held, two free and the prefetch: three requests for ad.png and two for page1.png.
        for (ImageServiceOperation o : Arrays.asList(op("ad.png", true), op("page1.png", true), op("ad.png", false), op("page1.png", false), prefetch)) {
            service.addOperationToQueue(o, this);
        }
        // Issued before the gate opens, so the held ad.png request is affected as well as the
        // queued ones.
        service.cancelImageRequests(IMG + "ad.png");
        gate.countDown();
        // Waits both for the two page1.png replies and for ad.png to reach the cache, which the
        // prefetch supplies even though no ad.png reply may arrive.
        Host.waitFor(() -> heard.size() == 2 && ImageServiceOperation.getCachedImage(IMG + "ad.png") != null);
        Host.settle();
        // Only the two page1.png replies are heard; all three ad.png requests produce no callback.
        assertEquals(Arrays.asList("ok " + IMG + "page1.png", "ok " + IMG + "page1.png"), heard);
    }
}
