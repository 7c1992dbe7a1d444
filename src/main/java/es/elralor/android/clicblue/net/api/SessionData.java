/*
 * Holds the values of one session, each guarded by the instance lock so that a write on one thread
 * is seen by reads on another. Each getter and setter locks on its own, so reading two fields
 * gives a matching pair only if the caller synchronizes on the instance.
 */
package es.elralor.android.clicblue.net.api;

import es.elralor.android.clicblue.database.dbjo.ConfigDbjo;
import es.elralor.android.clicblue.gui.PlayerActivity;

/**
 * Data of the current user session: server, user, session key, server configuration, points
 * balance and the program being played. Read from background tasks too, so every access is
 * synchronized.
 */
public class SessionData {

    /**
     * Every field starts null, and nothing here checks or clears the fields as a group.
     */
    private String mServerUrl = null;
    private String mUserId = null;
    private String mUserName = null;
    private String mSessionKey = null;
    private ConfigDbjo mConfig = null;
    /**
     * An Integer rather than an int, so null can stand for unknown.
     */
    private Integer mUserBalance = null;
    /**
     * The lock covers only the reference; the fields of the ContentInfo are not guarded by it.
     */
    private PlayerActivity.ContentInfo mCurrentProgram = null;

    /** Base URL of the API calls, without a trailing '/' */
    public synchronized String getServerUrl() {
        return mServerUrl;
    }

    public synchronized void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
    }

    public synchronized String getUserName() {
        return mUserName;
    }

    public synchronized void setUserName(String userName) {
        mUserName = userName;
    }

    /** Null while no user is logged in */
    public synchronized String getSessionKey() {
        return mSessionKey;
    }

    public synchronized void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    /** Null until the configuration is downloaded */
    public synchronized ConfigDbjo getConfig() {
        return mConfig;
    }

    public synchronized void setConfig(ConfigDbjo config) {
        mConfig = config;
    }

    /** Null until the points balance is downloaded */
    public synchronized Integer getUserBalance() {
        return mUserBalance;
    }

    public synchronized void setUserBalance(Integer userBalance) {
        mUserBalance = userBalance;
    }

    public synchronized PlayerActivity.ContentInfo getCurrentProgram() {
        return mCurrentProgram;
    }

    public synchronized void setCurrentProgram(PlayerActivity.ContentInfo currentProgram) {
        mCurrentProgram = currentProgram;
    }
}
