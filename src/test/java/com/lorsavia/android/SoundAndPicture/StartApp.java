/*
 * A manual smoke run, not a check: start() builds the tab activity, waits until the application
 * holds a collection, then walks the window's view tree with print(); it asserts nothing.
 */
package com.lorsavia.android.SoundAndPicture;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.SoundAndPicture.activities.LorsaviaTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric with the content server stand-in and prints what the tab
 * screen shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.install();
        // setup() runs the activity through create, start, resume and visible, so the window's
        // views exist before they are printed.
        LorsaviaTabActivity activity = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        LorsaviaApplication app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        // The collection arrives asynchronously from the server; waiting for it lets the printed
        // screen include what depends on it.
        Host.waitFor(() -> app.getCollection() != null);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", tab " + app.getCurrentTabId());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Only views whose id carries the app's resource package byte 0x7f are printed, because
        // those are the ids getResourceEntryName resolves to the app's own names; views without an
        // id or with framework ids are not printed, but their children are still visited.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The same indent is passed down, so the output is a flat list, not a nested one.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
