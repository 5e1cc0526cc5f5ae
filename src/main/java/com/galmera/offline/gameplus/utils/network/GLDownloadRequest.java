/*
 * Downloads a URI into a file on the thread that calls run and reports the outcome through
 * onSuccess and onFailure hooks that subclasses override. Http.answered(this) is checked before
 * each callback, so a request already answered elsewhere gets no callback.
 */
package com.galmera.offline.gameplus.utils.network;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The http download request
 */
public class GLDownloadRequest implements Runnable {
    public final static String GET = "get";
    private String method = GET;
    private String uri = null;
    private File file = null;

    /**
     * @param uri  the download uri
     * @param file the file to save the download into
     */
    public GLDownloadRequest(String uri, File file) {
        this.uri = uri;
        this.file = file;
    }


    protected void onSuccess(int code, Map<?, ?> body) {
    }

    protected void onFailure(int code, Map<?, ?> body) {
    }

    @Override
    public void run() {
        try {
            Map<String, String> headers = new HashMap<>();
            // An empty header map is sent. The boolean result chooses onSuccess with code 0 or
            // onFailure with -100, and the body is always null.
            boolean ret = HttpConnecter.download(headers, file, uri);
            if (Http.answered(this)) {
                return;
            }
            if (ret) {
                onSuccess(0, null);
            } else {
                onFailure(-100, null);//down file fail
            }
        } catch (Exception e) {
            if (Http.answered(this)) {
                return;
            }
            // An exception maps to the same -100 as a false result, so the two causes look the
            // same to the callback.
            onFailure(-100, null);
        }
    }
}
