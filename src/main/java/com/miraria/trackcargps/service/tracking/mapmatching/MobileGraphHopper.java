/*
 * A GraphHopper that registers only the car encoder, with 4 bytes of flags per edge, and allows CH
 * to be disabled per request. The foot and bike encoders are created but not added to the encoding
 * manager.
 */
package com.miraria.trackcargps.service.tracking.mapmatching;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.BikeFlagEncoder;
import com.graphhopper.routing.util.CarFlagEncoder;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.routing.util.FlagEncoder;
import com.graphhopper.routing.util.FootFlagEncoder;

import java.util.ArrayList;
import java.util.List;

public class MobileGraphHopper extends GraphHopper {

  private CarFlagEncoder carEncoder=new CarFlagEncoder();
  private FootFlagEncoder footEncoder=new FootFlagEncoder();
  private BikeFlagEncoder bikeEncoder=new BikeFlagEncoder();

  MobileGraphHopper() {
    List<FlagEncoder> encoders = new ArrayList<>();
    encoders .add(carEncoder);
    getCHFactoryDecorator().setDisablingAllowed(true);
    setEncodingManager(new EncodingManager(encoders, 4));
  }
  /**
   * Returns the same encoder instance that was registered with the encoding manager.
   */
  public CarFlagEncoder getCarEncoder(){
    return carEncoder;
  }
}
