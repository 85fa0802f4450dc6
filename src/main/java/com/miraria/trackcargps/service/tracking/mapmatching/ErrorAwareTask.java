/*
 * Runs the subclass's doWork on the background thread and catches any Throwable. The task then
 * returns null and keeps the error, which hasError and getErrorMessage report after execution.
 */
package com.miraria.trackcargps.service.tracking.mapmatching;

import android.os.AsyncTask;

public abstract class ErrorAwareTask<A, B, C> extends AsyncTask<A, B, C> {

  private Throwable error;

  @Override
  protected C doInBackground(A... params) {
    try {
      return doWork(params);
    } catch (Throwable e) {
      error = e;
      return null;
    }
  }

  public boolean hasError() {
    return error != null;
  }

  public String getErrorMessage() {
    if (hasError()) {
      return error.getMessage();
    }
    return "No Error";
  }

  protected abstract C doWork(A... params);
}
