package com.miraria.trackcargps.service.tracking.mapmatching;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.Path;
import com.miraria.trackcargps.common.AppLog;

import java.io.File;

/**
 * Loads the GH data from a file.
 */

public class GraphLoadTask extends ErrorAwareTask<Void, Void, Path> {
  private final String tag = "GraphHopperEncoder";
  private File graphFolder;
  private String graphName;
  private GraphLoadCallback callback;
  private MobileGraphHopper graphHopper;

  public GraphLoadTask(MobileGraphHopper graphHopper, File graphFolder, String graphName, GraphLoadCallback callback) {
    this.graphHopper = graphHopper;
    this.graphFolder = graphFolder;
    this.graphName = graphName;
    this.callback = callback;
  }

  @Override
  protected Path doWork(Void... params) {
    // A fresh instance is loaded. It replaces the graphHopper given to the constructor, and that
    // fresh instance is what onGraphLoaded receives.
    GraphHopper hopper=new MobileGraphHopper().forMobile();
    // The graph directory is graphName plus the "-gh" suffix, inside graphFolder.
    hopper.load(new File(graphFolder, graphName).getAbsolutePath() + "-gh");
    AppLog.logWarning(tag,"found graph " + hopper.getGraphHopperStorage().toString() + ", nodes:" + hopper.getGraphHopperStorage().getNodes());
    graphHopper = (MobileGraphHopper) hopper;
    // Always returns null. The loaded graph reaches callers only through onGraphLoaded.
    return null;
  }

  @Override
  protected void onPostExecute(Path path) {
    notifyResult(path);
  }

  protected void notifyResult(Path path) {
    if (hasError()) {
      String errorMessage = "An error happened while creating graph:" + getErrorMessage();
      callback.onError(errorMessage);
    } else {
      callback.onGraphLoaded("Finished loading graph. Long press to define where to start and end the route.", graphHopper);
    }
  }

  public interface GraphLoadCallback {
    void onGraphLoaded(String status, MobileGraphHopper graphHopper);

    void onError(String errorMessage);
  }
}
