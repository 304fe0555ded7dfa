/*
 * The restore button shows a cancelable dialog and passes this activity to
 * PurchaseHelper.restoreGoogleProducts; hideRestoreDialog is public so that restore can close the
 * dialog. The service is bound through the base class in onCreate.
 */
package com.lorsavia.android.SoundAndPicture.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.lorsavia.android.SoundAndPicture.R;
import com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.android.SoundAndPicture.util.Tracker;

/**
 * The purchases screen: its restore button asks Google Play for the purchases this account owns.
 * A dialog shows while restoring; the purchase helper hides it when the restore is done.
 */
public class InAppPurchaseActivity extends LorsaviaActivity {
    private static final String LOG_TAG = "InAppPurchaseActivity";

    private AlertDialog restoreDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_purchase);

        findViewById(R.id.restore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchases();
            }
        });

        // The base class's onDestroy releases this binding.
        doBindService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker.trackInAppPurchaseScreen();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity goes away, so no dialog window outlives it.
        hideRestoreDialog();
        super.onDestroy();
    }

    private void restorePurchases() {
        LogWrapper.d(LOG_TAG, "restoring purchases");
        // Closes a dialog left from an earlier tap, so repeated taps leave only one showing.
        hideRestoreDialog();
        // Cancelable, because a failed restore reports its error without hiding the dialog.
        restoreDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.purchase_restoring)
                .setCancelable(true)
                .create();
        restoreDialog.show();
        PurchaseHelper.getInstance().restoreGoogleProducts(this);
    }

    public void hideRestoreDialog() {
        if (restoreDialog != null) {
            if (restoreDialog.isShowing()) {
                restoreDialog.dismiss();
            }
            // Cleared after dismissal, so a second call does nothing.
            restoreDialog = null;
        }
    }
}
