/*
 * Callbacks that the guide view raises when the user acts on it; the host screen implements them
 * to play, record or go back to the current time.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import es.elralor.android.clicblue.gui.fragment.tvguide.data.Program;

/**
 * Actions asked from the TV guide view.
 */
public interface TvGuideViewListener {

    /** Watch the programme, as catch-up or on its channel. */
    void showEvent(Program program);

    /**
     * Receives the guide view whose button was pressed, so the handler can act on that view.
     */
    void nowButtonClicked(TvGuideView tvGuide);

    /** Schedule a recording of the programme. */
    void recordEvent(Program program);
}
