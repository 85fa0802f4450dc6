package com.miraria.trackcargps.service.tracking.filter;

import android.content.Context;
import android.location.Location;
import android.os.Build;

/**
 * Generic track filter interface. Used to filter out insignificant points in a raw track.
 */
public abstract class LocationFilter {
  /**
   * Takes in a new raw location and filters it.
   * The filter might keep the location for later, provide a previous location, if it was kept by the filter and already filtered.
   * The filter might drop this point, or drop previous points.
   *
   * @param previousAcceptedLocation The previous location used, may be <code>null</code>.
   * @param newLocation              The new location, may be <code>null</code>.
   * @param timeFromBeginning        Reference time in milliseconds that the location's elapsed realtime is measured against.
   * @return The new recorded location, or <code>null</code> if it is not a location that should be added to the track.
   */
  public abstract Location filter(Location previousAcceptedLocation, Location newLocation, long timeFromBeginning);

  /**
   * Resets the filter. Should be called before creating a new raw track.
   */
  public abstract void reset();
  /**
   * The base filter treats no location as mocked. Subclasses may override this to detect mock
   * locations.
   */
  public boolean isMockLocation(Context context,Location location) {
    return false;
  }
  /**
   * Returns the distance between two locations.
   */
  protected final float distance(final Location prevLoc, final Location loc) {
    return Math.abs(prevLoc.distanceTo(loc));
  }

  /**
   * On Android O and later, the reported speed accuracy is added to the speed, which gives an
   * upper estimate. For example, 0.3 m/s with 0.2 m/s accuracy gives 0.5 m/s. Older versions use
   * the raw speed.
   */
  protected float getEffectiveSpeed(final Location location){
    float speed;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      float speedError =location.getSpeedAccuracyMetersPerSecond();
      speed =location.getSpeed()+ speedError;
    }
    else{
      speed=location.getSpeed();
    }
    return speed;
  }
}
