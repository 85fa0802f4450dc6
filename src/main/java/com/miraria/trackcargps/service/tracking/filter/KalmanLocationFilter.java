/*
 * Drops unusable fixes and smooths the rest with a Kalman filter. A fix is rejected if it is null,
 * more than 5 s old, slower than 0.4 m/s, or has an accuracy of zero or less or above 50 m.
 * Otherwise its coordinates and accuracy go into the Kalman state, and the filtered position is
 * compared with the raw fix. A gap over 60 m counts as an outlier and the fix is dropped.
 * Otherwise the fix is returned with the filtered coordinates. The kalman state and lastSpeed
 * carry over between calls.
 */
package com.miraria.trackcargps.service.tracking.filter;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.miraria.trackcargps.common.AppLog;
import com.miraria.trackcargps.service.tracking.kalman.KalmanFilter;

/**
 * A {@link LocationFilter} that uses simple Kalman filter to remove outliers from the raw GPS signal.
 */
public class KalmanLocationFilter extends LocationFilter {

  private final String tag = "SimpleKalmanLocationFilter";
  private float lastSpeed=0;
  private KalmanFilter kalman;

  public KalmanLocationFilter() {
    kalman = new KalmanFilter(3.0F);
  }

  @Override
  public Location filter(Location previousAcceptedLocation, Location newLocation, long timeFromBeginning) {
    if (newLocation == null) {
      return null;
    }
    // Uses the elapsed-realtime clock where available, so wall-clock changes do not affect the age
    // check.
    long diffMillis = getLocationAge(newLocation);
    if (diffMillis > 5000) {
      AppLog.logInfo("Location is old "+diffMillis, "JDOE_LOG_DEBUG.txt");
      AppLog.logError(tag, "Location is old");
      return null;
    }
    float speed=getEffectiveSpeed(newLocation);
    // Stationary fixes are dropped before they reach the Kalman state. On API 26 and later the
    // speed includes its accuracy, so a reported 0.2 m/s with 0.3 m/s error counts as 0.5 and
    // passes.
    if (speed<0.4){
      AppLog.logInfo("Location is standing","JDOE_LOG_DEBUG.txt");
      return  null;
    }
    if (newLocation.getAccuracy()<=0){
      AppLog.logInfo("Latitidue and longitude values are invalid.","JDOE_LOG_DEBUG.txt");
      AppLog.logError(tag,"Latitidue and longitude values are invalid.");
      return null;
    }
    if (newLocation.getAccuracy()>50){
      AppLog.logInfo("Accuracy is too low.","JDOE_LOG_DEBUG.txt");
      AppLog.logError(tag,"Accuracy is too low.");
      return null;
    }
    // For example, 12,000,000,000 ns elapsed with timeFromBeginning 2000 gives 10000 ms.
    long currentTime=newLocation.getElapsedRealtimeNanos()/1000000 - timeFromBeginning;
    // Q is the last accepted speed with a floor of 3. A last speed of 1.2 gives 3, and 8.5 gives
    // 8.5.
    float Q=lastSpeed<3 ? 3:lastSpeed;

    // 2. Process GPS data using Kalman-filter.
    kalman.process(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy(), currentTime,Q);
    // 3. Get filtered location.
    double predictedLatitude = kalman.getLatitude();
    double predictedLongitude = kalman.getLongitude();
    Location predictedLocation = new Location("");  //provider name is unecessary
    predictedLocation.setLatitude(predictedLatitude);
    predictedLocation.setLongitude(predictedLongitude);
    float predictedDeltaInMeters =  predictedLocation.distanceTo(newLocation);
    AppLog.logError(tag,"Currenet delta predicted = "+predictedDeltaInMeters);
    if ( predictedDeltaInMeters > 60 ){
      AppLog.logInfo("Kalman Filter detects mal GPS, we should probably remove this from track "+predictedDeltaInMeters,"JDOE_LOG_DEBUG.txt");
      AppLog.logError(tag, "Kalman Filter detects mal GPS, we should probably remove this from track");
      // The count goes back to zero on every accepted fix, so it only counts outliers in a row.
      // The fourth one in a row resets the Kalman state.
      kalman.consecutiveOutliers++;
      //predictedDeltaInMeters is big and consistantly bigger than 60m so let reset Kalman filter to synch with reality
      if (kalman.consecutiveOutliers>3){
        kalman.reset(3.0F);
      }
      return null;
    } else {
      kalman.consecutiveOutliers=0;
      AppLog.logError(tag, "Location quality is good enough.");
      lastSpeed=getEffectiveSpeed(newLocation);
      // Changes the caller's Location object in place instead of returning a copy.
      newLocation.setLatitude( predictedLatitude );
      newLocation.setLongitude(predictedLongitude);
      return newLocation;
    }
  }

  @Override
  public void reset() {
    // lastSpeed keeps its value through reset.
    kalman.reset(3.0F); //this should be called before starting to collect data for a track from the received signal
  }

  private long getLocationAge(Location newLocation) {
    long locationAge;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      long currentTimeInMilli = SystemClock.elapsedRealtimeNanos() / 1000000;
      long locationTimeInMilli = newLocation.getElapsedRealtimeNanos() / 1000000;
      locationAge = currentTimeInMilli - locationTimeInMilli;
    } else {
      locationAge = System.currentTimeMillis() - newLocation.getTime();
    }
    return locationAge;
  }
}
