/*
 * Downloads a zipped routing graph into the app's private data directory, unpacks it on a
 * background AsyncTask and marks the unpacked graph with a marker file whose presence isLocked
 * checks. download fetches graph.zip into GraphDir through the API service under the tag
 * "GraphStorage". On a successful finish it starts UnzipTask, which calls unzip into the same
 * directory, writes the marker named after the graph's folder, deletes the zip and reports back.
 * Graph names are compared only after normalizeName strips "-gh", so the marker for "japan-gh" and
 * for "japan" is the same file.
 */
package com.miraria.trackcargps.service.tracking;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.service.api.ApiManager;
import com.miraria.trackcargps.service.api.HttpClient;
import com.miraria.trackcargps.service.api.reserve.FileUploadRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GraphStore {
    /**
     * Created on the first getInstance call; the class holds no other state, so every method works
     * only from its arguments, preferences and the file system.
     */
    private static GraphStore instance = null;

    public static GraphStore getInstance() {
        if (instance == null) {
            instance = new GraphStore();
        }
        return instance;
    }

    private GraphStore() {

    }

    /**
     * Only the path is built here; getGraphDir creates nothing, and unzip's mkdirs is what makes
     * the folder in this class.
     */
    public File getGraphDir(Context ctx) {
        File dataDir = new File(ctx.getApplicationInfo().dataDir);
        return new File(dataDir, "GraphDir");
    }

    /**
     * Reads the extracted name of the tracking country from preferences, so the current graph
     * follows whatever country is stored there.
     */
    public String getCurrentGraphName() {
        return normalizeName(AppPreferences.getTrackingCountry().getExtracted());
    }

    /**
     * Removes every "-gh" occurrence, e.g. "japan-gh" becomes "japan"; a null argument throws on
     * contains.
     */
    public static String normalizeName(String str) {
        if (str.contains("-gh")) {
            return str.replace("-gh", "");
        }
        return str;
    }
    /**
     * Looks for GraphDir/<name>_abcxyz_devuser.locked, the marker UnzipTask writes after a
     * successful unzip; a missing GraphDir means false.
     */
    public boolean  isLocked(Context ctx, String graph) {
        String name = normalizeName(graph);
        File fdir = getGraphDir(ctx);
        if (fdir.exists()) {
            File lockFile = new File(fdir, name + "_abcxyz_devuser.locked");
            return lockFile.exists();
        }
        return false;
    }

    public boolean isCurrentGraphLocked(Context ctx) {
        return isLocked(ctx, getCurrentGraphName());
    }
    /**
     * download
     *
     * @param ctx Context
     * @param url download url
     * @param callback download callback
     */
    public void download(final Context ctx, String url, final ResultCallback callback) {
        File fdir = getGraphDir(ctx);
        final File file = new File(fdir, "graph.zip");
        // Captured before the download starts, so every callback of this download reports the
        // marker state from before it, even after UnzipTask writes a new marker.
        final boolean locked = isCurrentGraphLocked(ctx);
        ApiManager.getInstance(ctx).getService(FileUploadRequest.class).downloadFile(ctx, url, file, new HttpClient.DownloadCallback() {
            @Override
            public void onProgress(int percent, String msg, boolean finished) {
                // Only a call with an empty message and finished set counts as success. Every
                // other onProgress call goes to onDownloadProgress.
                if (TextUtils.isEmpty(msg) && finished) {
                    // This first onUnzipResult carries an empty error and bSuccess false only to
                    // signal that the download ended; the real result comes in a second
                    // onUnzipResult from UnzipTask.
                    callback.onUnzipResult("", false, locked);
                    unzipAsync(ctx, file, callback);
                } else {
                    callback.onDownloadProgress(percent, msg, locked);
                }
            }
            @Override
            public void onError(String msg) {
                // Failures arrive as progress 0 with the message, and no onUnzipResult is sent, so
                // the zip is not unpacked.
                callback.onDownloadProgress(0, msg, locked);
            }
        }, "GraphStorage");
    }

    private void unzipAsync(final Context ctx, File zipfile, ResultCallback callback) {
        // unzip the graph zip file and save to the GraphDir folder
        // the unzip will execute on an AsyncTask
        UnzipTask task = new UnzipTask(ctx, callback, zipfile);
        task.execute();
    }

    public void cancelDownload(Context ctx) {
        // The tag must match the one passed to downloadFile in download, or nothing is cancelled.
        ApiManager.getInstance(ctx).cancelByTag("GraphStorage");
    }

    // SOME UTILITIES
    private static boolean writeFile(Context ctx, String content, File f) {
        OutputStreamWriter oStreamWriter = null;
        try {
            try {
                oStreamWriter = new OutputStreamWriter(new FileOutputStream(f));
                oStreamWriter.write(content);
                oStreamWriter.flush();
            } finally {
                if (oStreamWriter != null)
                    oStreamWriter.close();
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Extracts each entry under targetDir and returns the graph name taken from the first file
     * entry, or "" when an exception occurs or the archive holds no file entry; files written
     * before a failure stay on disk.
     */
    public static String unzip(File zipFile, File targetDir) {
        int BUFFER = 1024;
        String graphName = "";
        ZipFile zip = null;
        try {
            // first create the target directory
            targetDir.mkdirs();

            //get the zip file content
            zip = new ZipFile(zipFile);
            //get the zipped file list entry
            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();

                File file = new File(targetDir, entryName);
                // skip entries that would end up outside the target directory
                if (!file.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Parent folders are made per file because an archive may list a file before, or
                // without, its directory entry.
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }

                if (!entry.isDirectory()) {
                    // the graph name is taken from the entry's parent folder
                    if (TextUtils.isEmpty(graphName)) {
                        // E.g. entry "japan-gh/nodes" has parent "japan-gh", giving "japan"; a
                        // file at the archive root has targetDir as parent, giving "GraphDir".
                        graphName = normalizeName(file.getParentFile().getName());
                    }

                    BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                    int currentByte;
                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER];
                    //write the current file to the destination
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

                    // read and write until last byte is encountered
                    try {
                        // Copies in chunks of up to BUFFER (1024) bytes; read returns -1 only at
                        // the end of the entry.
                        while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, currentByte);
                        }
                        dest.flush();
                    } finally {
                        dest.close();
                        is.close();
                    }
                }
            }
            return graphName;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors while closing the archive are ignored, so they never change the returned
            // name.
            try {
                if (zip != null)
                    zip.close();
            } catch (IOException e) {
            }
        }
        return "";
    }

    /**
     * result callback
     */
    public interface ResultCallback {
        /**
         * onDownloadProgress
         * @param progress percent downloaded
         * @param errorMsg empty while the download runs, else why it failed
         * @param bLocked is locked
         */
        void onDownloadProgress(int progress, String errorMsg, boolean bLocked);

        /**
         * onUnzipResult
         * @param error error message
         * @param bSuccess is success
         * @param bLocked is locked
         */
        void onUnzipResult(String error, boolean bSuccess, boolean bLocked);
    }

    /**
     * Runs unzip off the main thread in doInBackground, then reports on the main thread in
     * onPostExecute.
     */
    private static class UnzipTask extends AsyncTask<Void, Void, String> {
        /**
         * The unzip async task
         */
        private ResultCallback callback;
        private File file;
        private Context context;
        private boolean locked = false;

        public UnzipTask(Context ctx, ResultCallback callback, File file) {
            this.callback = callback;
            this.file = file;
            this.context = ctx;

            // Read when the task is built, which is before unzip writes a new marker, so it
            // reflects the previous state.
            this.locked = GraphStore.getInstance().isCurrentGraphLocked(ctx);
        }

        @Override
        protected String doInBackground(Void... params) {
            return unzipFile(params);
        }

        protected String unzipFile(Void... voids) {
            // Extracts into the zip's own folder, which for download is GraphDir.
            return unzip(this.file, this.file.getParentFile());
        }

        @Override
        protected void onPostExecute(String graphName) {
            onUnzipped(graphName);
        }

        /**
         * An empty name means failure: "Unzip error" with bSuccess false, and the zip is kept.
         * Otherwise bSuccess is true, and the error stays "Unzip error" only when the marker
         * cannot be written.
         */
        protected void onUnzipped(String graphName) {
            String error = "Unzip error";
            if (!TextUtils.isEmpty(graphName)) {
                // The marker is deleted and rewritten with "1.0", so isLocked reports this graph
                // from now on.
                File lockFile = new File(this.file.getParentFile(), graphName + "_abcxyz_devuser.locked");
                if (lockFile.exists()) {
                    lockFile.delete();
                }
                boolean written = writeFile(context, "1.0", lockFile);
                error = written ? "" : error;
                this.callback.onUnzipResult(error, true, this.locked);
                if (file.exists())
                    this.file.delete();
            } else {
                this.callback.onUnzipResult(error, false, this.locked);
            }
        }
    }
}
