/*
 * Callback interface with a single notification and no data passed.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.util;

/**
 * Told each time a loader of the TV guide data has delivered new data.
 */
public interface LoaderManagerObserver {

    void onLoadFinished();
}
