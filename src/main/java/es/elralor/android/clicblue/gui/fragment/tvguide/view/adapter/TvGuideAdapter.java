/*
 * The contract between the guide view and its data. Channels are addressed by row position,
 * programmes by channel id plus a position in that channel's list, and hours by their time.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view.adapter;

import es.elralor.android.clicblue.gui.fragment.tvguide.view.ChannelView;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.HourView;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.ProgramView;

/**
 * Data of the TV guide: its channels, their programmes and the time range they span. Each
 * getter of a view binds the pooled view given, or a new one when it is null.
 */
public interface TvGuideAdapter {

    /** @return Start of the time range, in epoch ms. */
    long getStart();

    /** @return End of the time range, in epoch ms. */
    long getEnd();

    /**
     * Channel positions run from 0 to this count minus one.
     */
    int getChannelsCount();

    ChannelView getChannelView(int iPosition, ChannelView pooledView);

    HourView getHourViewAt(long lHour, HourView pooledView);

    /**
     * Valid positions for getProgramView run from 0 to this count minus one.
     */
    int getProgramsCount(long lChannelId);

    /** @return The position of the programme on at that time, or of the next one; -1 if none. */
    int getProgramIndexAt(long lChannelId, long lTime);

    ProgramView getProgramView(long lChannelId, int iPosition, ProgramView pooledView);
}
