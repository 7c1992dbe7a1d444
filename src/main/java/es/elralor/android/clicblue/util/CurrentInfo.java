/*
 * Plain holder of two pairs of values: the video URL and content info playing on the device, and
 * those being cast. Each value is set by its own call, and nothing keeps the values of a pair in
 * step.
 */
package es.elralor.android.clicblue.util;

import es.elralor.android.clicblue.gui.PlayerActivity;

/**
 * App-wide record of what is playing on the device and what is being cast to the Chromecast.
 * Touched only from the UI thread.
 */
public class CurrentInfo {

    /**
     * All four start as null until set, and the setters accept null as well.
     */
    private String mCurrentDeviceVideoUrl = null;
    private PlayerActivity.ContentInfo mDeviceContentInfo = null;
    private String mCurrentChromeVideoUrl = null;
    private PlayerActivity.ContentInfo mChromeContentInfo = null;

    public void setCurrentDeviceVideoUrl(String url) {
        mCurrentDeviceVideoUrl = url;
    }

    public void setDeviceContentInfo(PlayerActivity.ContentInfo info) {
        mDeviceContentInfo = info;
    }

    public String getCurrentChromeVideoUrl() {
        return mCurrentChromeVideoUrl;
    }

    public void setCurrentChromeVideoUrl(String url) {
        mCurrentChromeVideoUrl = url;
    }

    public PlayerActivity.ContentInfo getChromeContentInfo() {
        return mChromeContentInfo;
    }

    public void setChromeContentInfo(PlayerActivity.ContentInfo info) {
        mChromeContentInfo = info;
    }
}
