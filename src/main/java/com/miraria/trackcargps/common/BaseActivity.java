/*
 * Base activity that records whether it is between onResume and onStop and shows a single
 * non-cancelable progress dialog. The dialog is created on first use and reused after that.
 * showProgress hides the keyboard before showing it, and hideProgress dismisses it only while it
 * is showing.
 */
package com.miraria.trackcargps.common;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

import com.miraria.trackcargps.R;

public class BaseActivity extends AppCompatActivity {

    private int requestCount = 0;

    protected boolean resumed;
    ProgressDialog progressDialog;

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.applySoftInputMode(this);
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    protected void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.common_progress_bar_message));
        }
        else {
            // A reused dialog is dismissed and then shown again, so repeated calls never stack a
            // second dialog.
            progressDialog.setMessage(getString(R.string.common_progress_bar_message));
            progressDialog.dismiss();
        }
        AppUtils.hideKeyboard(this);
        progressDialog.show();
    }

    protected void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
