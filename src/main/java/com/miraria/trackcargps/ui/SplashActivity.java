package com.miraria.trackcargps.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.miraria.trackcargps.common.BaseActivity;
import com.miraria.trackcargps.ui.home.TrackingMapActivity;

/**
 * Entry screen. It goes on to the tracking map only when Google Play services is usable; otherwise
 * it stays open to show the error dialog.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkPlayServices()) {
            Intent intent = new Intent(this, TrackingMapActivity.class);
            // If the map screen is already in the task, the screens above it are cleared and the
            // existing instance is reused instead of a second one being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // The splash is removed so that Back from the map does not return here.
            finish();
        }
    }

    private boolean checkPlayServices() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode == ConnectionResult.SUCCESS) {
            Log.d("Location Updates", "Google Play services is available.");
            return true;
        } else {
            // Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 9000);

            // If Google Play services can provide an error dialog
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(),
                        "Location Updates");
            }

            // The splash stays open. ErrorDialogFragment finishes it when the dialog is dismissed;
            // if no dialog could be made, it simply remains.
            return false;
        }
    }

    /**
     * Define a DialogFragment to display the error dialog provided by Google Play services.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog dialog;
        /**
         * This is held only between attach and detach, so a dismiss after detach finishes nothing.
         */
        private Activity activity;

        public ErrorDialogFragment() {
            super();
            dialog = null;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = activity;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            this.activity = null;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Dismissing the error ends the splash, because onCreate did not move on to the map.
            if (activity != null)
                activity.finish();
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // This returns the dialog passed to setDialog. It is kept only in this field, not in
            // the arguments, so a fragment restored after a rotation has none: it then shows
            // nothing, and the recreated splash shows a new one.
            if (dialog == null) {
                setShowsDialog(false);
            }
            return dialog;
        }
    }
}
