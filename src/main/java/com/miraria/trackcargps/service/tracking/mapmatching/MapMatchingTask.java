package com.miraria.trackcargps.service.tracking.mapmatching;

import com.graphhopper.matching.EdgeMatch;
import com.graphhopper.matching.GPXExtension;
import com.graphhopper.matching.MapMatching;
import com.graphhopper.matching.MatchResult;
import com.graphhopper.util.DistanceCalcEarth;
import com.graphhopper.util.GPXEntry;
import com.graphhopper.util.PointList;
import com.miraria.trackcargps.common.AppLog;
import com.miraria.trackcargps.service.tracking.storage.LocationDetail;
import com.miraria.trackcargps.service.tracking.storage.LocationSession;
import com.miraria.trackcargps.service.tracking.storage.RawLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs map matching on recorded raw locations.
 */
public class MapMatchingTask extends ErrorAwareTask<Void, Void, LocationSession> {
  /**
   * Static, so it is shared by every task and call. toGpxEntries sets it to the largest input
   * accuracy, and runMapMatching then raises it to at least 20.
   */
  private static float sigma;

  private List<RawLocation> inputEntries;
  private MobileGraphHopper hopper;
  private MapMatching mapMatching;
  private MapMatchingCallback callback;
  public MapMatchingTask(MobileGraphHopper hopper,MapMatching mapMatching, MapMatchingCallback callback, List<RawLocation> inputEntries) {
    this.mapMatching = mapMatching;
    this.callback = callback;
    this.inputEntries=inputEntries;
    this.hopper=hopper;
  }

  @Override
  protected LocationSession doWork(Void... params) {
    return runMapMatching(hopper, mapMatching, inputEntries);
  }

  @Override
  protected void onPostExecute(LocationSession locationSession) {
    notifyResult(locationSession);
  }

  protected void notifyResult(LocationSession locationSession) {
    if (hasError()) {
      String errorMessage = "An error happened while map matching:" + getErrorMessage();
      callback.onError(errorMessage);
    } else {
      callback.onMatched(locationSession);
    }
  }
  /**
   * inputEntries must not be empty, because get(0) throws before matching starts. Exceptions
   * thrown during matching are printed and passed on, so a task reports them through onError.
   */
  public static LocationSession runMapMatching(MobileGraphHopper hopper, MapMatching mapMatching, List<RawLocation> inputEntries) {
    long start=System.currentTimeMillis();
    // This must run before sigma is read, because it also sets sigma.
    List<GPXEntry> gpxEntryList=toGpxEntries(inputEntries);
    // For example, a largest accuracy of 12 gives sigma 20, and 35 gives 35.
    sigma=sigma>20? sigma:20;
    mapMatching.setMeasurementErrorSigma(sigma);
    AppLog.logWarning("GHMapMatchingAsyncTask","begining map matching -- number of input = " + inputEntries.size()+"setMeasurementErrorSigma = "+sigma);
    RawLocation first=inputEntries.get(0);
    RawLocation last=inputEntries.get(inputEntries.size()-1);
    LocationSession result=new LocationSession(first.getSessionId(),first, last);
    try {
      MatchResult mr = mapMatching.doWork(gpxEntryList);
      result.setDetails(toCoordinates(mr));
      DistanceCalcEarth distanceCalcEarth=new DistanceCalcEarth();
      // Distance is the sum of the earth distances, in metres, between consecutive matched points.
      // With no details, or only one point, it stays 0.
      double distance=0;
      if (result.getDetails()!=null) {
        for (int i=0;i<result.getDetails().size()-1;i++) {
          double x1 = result.getDetails().get(i).getLatitude();
          double y1 = result.getDetails().get(i).getLongitude();
          double x2 = result.getDetails().get(i+1).getLatitude();
          double y2 = result.getDetails().get(i+1).getLongitude();
          distance += distanceCalcEarth.calcDist(x1,y1,x2,y2);
        }
      }
      result.setMatchMillis(mr.getMatchMillis());
      result.setInputMillis(mr.getGpxEntriesMillis());
      result.setInputLength(mr.getGpxEntriesLength());
      result.setDistance(distance);
      AppLog.logWarning("GHMapMatchingAsyncTask","map matching process time = "+(System.currentTimeMillis()-start));
      return result;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    }
  }
  private static List<GPXEntry> toGpxEntries(List<RawLocation> locationEntries) {
    List<GPXEntry> inputList = new ArrayList<>();
    sigma=0;
    for (RawLocation rawLocation:locationEntries) {
      if (rawLocation.getAccuracy()> sigma){
        sigma= rawLocation.getAccuracy();
      }
      inputList.add(new GPXEntry(rawLocation.getLatitude(),rawLocation.getLongitude(),rawLocation.getTime()));
    }
    return inputList;
  }
  /**
   * Returns the index of the first edge holding at least one GPX point, or 0 if none does.
   */
  private static int findFirstMatchedEdge(MatchResult mr){
    for (int i = 0; i < mr.getEdgeMatches().size(); i++) {
      if (mr.getEdgeMatches().get(i).getGpxExtensions().size()>0) {
        return i ;
      }
    }
    return 0;
  }
  /**
   * Also returns 0 when no edge has GPX points, so both ends agree and toCoordinates takes its
   * single-edge path.
   */
  private static int findLastMatchedEdge(MatchResult mr){
    for (int i = mr.getEdgeMatches().size()-1; i >= 0; i--) {
      if (mr.getEdgeMatches().get(i).getGpxExtensions().size()>0) {
       return i;
      }
    }
    return 0;
  }
  /**
   * Returns the index of the last point in the leading run of {@code current}
   * whose points all occur in {@code previous}, or -1 when the run is empty.
   * Coordinates are compared with exact double equality.
   */
  private static int findCommonPrefixEnd(PointList current, PointList previous) {
    // Example: with current A,B,C and previous containing A and B, the result is 1. Only A gives
    // 0, and no match gives -1.
    int end = -1;
    for (int i = 0; i < current.size(); i++) {
      boolean found = false;
      for (int j = 0; j < previous.size(); j++) {
        if (current.getLon(i) == previous.getLon(j) &&
                current.getLat(i) == previous.getLat(j)) {
          found = true;
          break;
        }
      }
      if (!found) {
        return end;
      }
      end = i;
    }
    return end;
  }

  /**
   * Trims trailing points from {@code current} that match any point in {@code previous}.
   * Same exact-equality rule as {@link #findCommonPrefixEnd}.
   */
  private static void trimCommonSuffix(PointList current, PointList previous) {
    // Changes current in place and stops at the first point not found in previous. It may remove
    // every point.
    for (int i = current.size() - 1; i >= 0; i--) {
      boolean found = false;
      for (int j = 0; j < previous.size(); j++) {
        if (current.getLon(i) == previous.getLon(j) &&
                current.getLat(i) == previous.getLat(j)) {
          found = true;
          break;
        }
      }
      if (!found) {
        return;
      }
      current.removeLastPoint();
    }
  }

  /**
   * Builds the edge geometry for an edge that is both the first and last matched edge.
   * Replaces matching boundary points with virtual edge coordinates.
   */
  private static PointList buildEdgeGeometryWithBothEnds(EdgeMatch em) {
    PointList result = new PointList();

    PointList geom = em.getEdgeState().fetchWayGeometry(3);

    GPXExtension firstExt = em.getGpxExtensions().get(0);
    GPXExtension lastExt = em.getGpxExtensions().get(em.getGpxExtensions().size() - 1);

    // With neither end directed, the full edge geometry is used unchanged.
    if (!firstExt.isDirected() && !lastExt.isDirected()) {
      return geom;
    }

    if (firstExt.isDirected()) {
      PointList vEdge = firstExt.getIncomingVirtualEdge().fetchWayGeometry(3);
      double vLon = vEdge.getLon(0);
      double vLat = vEdge.getLat(0);
      // Points up to prefixEnd lie on the incoming virtual edge and are replaced by its first
      // point. For example, A,B,C,D with A,B on that edge becomes v,C,D.
      int prefixEnd = findCommonPrefixEnd(geom, vEdge);
      result.add(vLat, vLon);
      for (int i = prefixEnd + 1; i < geom.size(); i++) {
        result.add(geom.getLat(i), geom.getLon(i));
      }
      // The end trimming below then works on the list whose start has already been cut.
      geom = result;
    }

    if (lastExt.isDirected()) {
      PointList vEdge = lastExt.getOutgoingVirtualEdge().fetchWayGeometry(3);
      double vLon = vEdge.getLon(0);
      double vLat = vEdge.getLat(0);
      // Trailing points that lie on the outgoing virtual edge are dropped, and the edge's first
      // point is appended in their place.
      trimCommonSuffix(geom, vEdge);
      geom.add(vLat, vLon);
    }

    return geom;
  }

  /**
   * Builds the geometry for the first matched edge (when it is not also the last).
   * Replaces the start boundary point with the virtual edge coordinate.
   */
  private static PointList buildEdgeGeometryFromStart(EdgeMatch em) {
    PointList geom = em.getEdgeState().fetchWayGeometry(3);
    GPXExtension ext = em.getGpxExtensions().get(0);
    if (!ext.isDirected()) {
      return geom;
    }
    PointList vEdge = ext.getIncomingVirtualEdge().fetchWayGeometry(3);
    double vLon = vEdge.getLon(0);
    double vLat = vEdge.getLat(0);

    int prefixEnd = findCommonPrefixEnd(geom, vEdge);
    PointList result = new PointList();
    result.add(vLat, vLon);
    for (int i = prefixEnd + 1; i < geom.size(); i++) {
      result.add(geom.getLat(i), geom.getLon(i));
    }
    return result;
  }

  /**
   * Builds the geometry for the last matched edge (when it is not also the first).
   * Replaces the end boundary point with the virtual edge coordinate.
   */
  private static PointList buildEdgeGeometryToEnd(EdgeMatch em) {
    PointList geom = em.getEdgeState().fetchWayGeometry(3);
    GPXExtension ext = em.getGpxExtensions().get(em.getGpxExtensions().size() - 1);
    if (!ext.isDirected()) {
      return geom;
    }
    PointList vEdge = ext.getOutgoingVirtualEdge().fetchWayGeometry(3);
    double vLon = vEdge.getLon(0);
    double vLat = vEdge.getLat(0);

    trimCommonSuffix(geom, vEdge);
    geom.add(vLat, vLon);
    return geom;
  }

  private static List<LocationDetail> toCoordinates(MatchResult matchResult) {
    // A null match gives null details. runMapMatching then skips the distance loop.
    if (matchResult==null ){
        return null;
    }
    List<LocationDetail> outPoints = new ArrayList<>();
    int firstMatchedEdge=findFirstMatchedEdge(matchResult);
    int lastMatchedEdge=findLastMatchedEdge(matchResult);
    // When first and last agree, both boundary cuts are applied to that one edge's geometry.
    if (firstMatchedEdge==lastMatchedEdge)
    {
      PointList pl = buildEdgeGeometryWithBothEnds(matchResult.getEdgeMatches().get(firstMatchedEdge));
      for (int i=0;i<pl.size();i++){
        addIfNew(outPoints, new LocationDetail(pl.getLatitude(i), pl.getLongitude(i)));
      }
      return outPoints;
    }
    // Edges between the first and last matched ones keep their full geometry. Only the two
    // boundary edges are cut at the virtual points.
    for (int index = firstMatchedEdge; index <= lastMatchedEdge; index++) {
      EdgeMatch em=matchResult.getEdgeMatches().get(index);
      PointList pl;
      if (index == firstMatchedEdge) {
        pl = buildEdgeGeometryFromStart(em);
      } else if (index == lastMatchedEdge) {
        pl = buildEdgeGeometryToEnd(em);
      } else {
        pl = em.getEdgeState().fetchWayGeometry(3);
      }
      for (int i = 0; i < pl.size(); i++) {
        // addIfNew skips a point equal to the one just added, so a node shared by consecutive
        // edges appears once.
        addIfNew(outPoints, new LocationDetail(pl.getLatitude(i), pl.getLongitude(i)));
      }
    }
    return outPoints;
  }

  /**
   * Returns true if {@code candidate} equals the last point in
   * {@code list} on both axes.
   */
  private static boolean isDuplicate(List<LocationDetail> list, LocationDetail candidate) {
    // An empty list never holds a duplicate. Only the last point is compared, using exact double
    // equality.
    int last = list.size() - 1;
    return last >= 0
            && list.get(last).getLatitude() == candidate.getLatitude()
            && list.get(last).getLongitude() == candidate.getLongitude();
  }

  private static void addIfNew(List<LocationDetail> list, LocationDetail coord) {
    if (isDuplicate(list, coord)) {
      return;
    }
    list.add(coord);
  }

  public interface MapMatchingCallback {
    void onMatched(LocationSession locationSession);

    void onError(String errorMessage);
  }
}
