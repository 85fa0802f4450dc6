package com.miraria.trackcargps.service.tracking.filter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;

import com.miraria.trackcargps.R;

/**
 * A {@link LocationFilter} that only receives the best point from clusters, based on their accuracy.
 */
public class BestLocationFilter extends LocationFilter {

  /**
   * candidate holds the most accurate fix since the last recorded one. secondCandidate holds the
   * most accurate fix at least 10 m from the last recorded one. Both are cleared whenever a
   * location is returned.
   */
  private Location candidate;
  private Location secondCandidate;
  private Dialog dialog;
  @Override
  public Location filter(Location previousAcceptedLocation, Location newLocation, long timeFromBeginning) {
    if (newLocation == null) {
      return null;
    }
    // Drop locations whose accuracy is too low.
    if (newLocation.hasAccuracy() && newLocation.getAccuracy() > 50.0F) {
      return null;
    }

    // Drop locations that are not newer than the previous one.
    if (previousAcceptedLocation != null && previousAcceptedLocation.getTime() >= newLocation.getTime()) {
      return null;
    }
    // A fix without accuracy never replaces an existing candidate. When accuracies are equal, the
    // newer fix wins.
    if (candidate==null){
      candidate=newLocation;
      secondCandidate=null;
    } else if (newLocation.hasAccuracy()&& candidate.getAccuracy() >= newLocation.getAccuracy()){
      //set new best candidate
      candidate=newLocation;
    }

    // While nothing has been recorded yet, the first fix that passes the checks above is returned
    // at once.
    if (previousAcceptedLocation == null) {
      Location recordLocation = candidate;
      candidate = null;
      secondCandidate=null;
      return recordLocation;
    } else {
      /*
       * Record the best candidate once it is at least 10m away and moving,
       * otherwise the second candidate if it is moving. A new location at
       * least 300m away is recorded directly; one at least 10m away becomes
       * the second candidate.
       */
      if (candidate!=null) {
        // The time gap is measured from the new fix, not from the candidate. Either candidate
        // needs a gap of at least 1 s.
        int timeDiff = (int) (newLocation.getTime() - previousAcceptedLocation.getTime());
        float distance = distance(previousAcceptedLocation, candidate);
        if (timeDiff >= 1000 && distance >= 10.0 && getEffectiveSpeed(candidate) > 0.5F) {
          Location recordLocation = candidate;
          candidate = null;
          secondCandidate=null;
          return recordLocation;
        } else if (secondCandidate!=null && timeDiff >= 1000 && getEffectiveSpeed(secondCandidate) > 0.5F) {
          Location recordLocation = secondCandidate;
          candidate = null;
          secondCandidate=null;
          return recordLocation;
        }
        // From here on, distance is measured to the new fix itself, not to the candidate.
        distance = distance(previousAcceptedLocation, newLocation);
        if (distance >= 300.0) {
          candidate = null;
          secondCandidate=null;
          return  newLocation;
        } else if (distance >=10)
        {
            if (secondCandidate==null){
              secondCandidate=newLocation;
            }
            else if (newLocation.hasAccuracy()&& secondCandidate.getAccuracy() >= newLocation.getAccuracy()){
              secondCandidate=newLocation;
            }
        }

        return null;
      }
    }
    return null;
  }
  @Override
  public void reset() {
    candidate = null;
    secondCandidate=null;
  }

  /**
   * Shows at most one dialog at a time and cannot be cancelled by back or an outside tap. Yes
   * opens developer settings; Cancel finishes the activity.
   */
  public void showMockLocationDialog(final Activity activity) {
    if ((dialog == null || !dialog.isShowing())) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.tracking_dialog_title_gps);
      builder.setMessage(R.string.tracking_disable_mock_location);
      builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          activity.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
        }
      });
      builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          activity.finish();
        }
      });
      builder.setCancelable(false);

      dialog = builder.create();
      dialog.show();
    }
  }

}
