/*
 * Feeds the guide from the database in two stages. A channel loader fills TvGuideChannelsAdapter,
 * and each time it finishes, a programme loader starts for every channel that has none yet.
 * Finished programme lists are kept per channel id. Every finished load, whether of channels or of
 * one channel's programmes, goes to the optional observer so the view can redraw.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view.adapter;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.gui.data.CursorLoaderAdapter;
import es.elralor.android.clicblue.gui.data.TvGuideChannelsAdapter;
import es.elralor.android.clicblue.gui.fragment.tvguide.data.Program;
import es.elralor.android.clicblue.gui.fragment.tvguide.util.LoaderManagerObserver;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.ChannelView;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.HourView;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.ProgramView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TV guide data from the database: the channels of one kind (premium or not), and for each one
 * its programmes within the limits, each list with a loader of its own. A left limit of 0 and a
 * right one of Long.MAX_VALUE leave the range open; it then spans the loaded programmes.
 */
public class DatabaseTvGuideAdapter implements TvGuideAdapter {
    private final static String TAG = DatabaseTvGuideAdapter.class.getSimpleName();

    /**
     * Left bound in epoch ms. Any value of 0 or below makes getStart fall back to the earliest
     * loaded start.
     */
    private final long m_lLimitLeft;
    /**
     * Right bound in epoch ms. Only Long.MAX_VALUE itself makes getEnd fall back to the latest
     * loaded end, and both bounds also limit every channel's query.
     */
    private final long m_lLimitRight;
    private final LoaderManager m_loaderManager;
    private final TvGuideChannelsAdapter m_channelsAdapter;
    /**
     * Programme loader id per channel id. Its keys mark which channels already have a loader, so a
     * reloaded channel list doesn't start a second loader for the same channel.
     */
    private final Map<Long, Integer> m_programsLoaderIds = new HashMap<>();
    /**
     * Programmes of each channel in cursor order. A channel missing from this map reads as having
     * none.
     */
    private final Map<Long, List<Program>> m_programs = new HashMap<>();
    /**
     * Called after every finished load; it can stay null.
     */
    private LoaderManagerObserver m_loaderManagerObserver = null;

    public DatabaseTvGuideAdapter(boolean premium, long lLimitLeft, long lLimitRight, Context ctx, LoaderManager loaderManager) {
        m_lLimitLeft = lLimitLeft;
        m_lLimitRight = lLimitRight;
        m_loaderManager = loaderManager;
        m_channelsAdapter = new TvGuideChannelsAdapter(premium, ctx, loaderManager);
        m_channelsAdapter.setLoaderManagerObserver(new LoaderManagerObserver() {
            @Override
            public void onLoadFinished() {
                // Loaders are started before the observer is told, so every channel the observer
                // can now see already has a loader, even though its programmes read as empty until
                // that loader finishes.
                initProgramsLoaders();
                notifyLoadFinished();
            }
        });
    }

    public void setLoaderManagerObserver(LoaderManagerObserver obs) {
        m_loaderManagerObserver = obs;
    }

    /**
     * Clearing the ids lets initProgramsLoaders start fresh loaders if the channels load again;
     * this method itself does not touch m_programs.
     */
    public void destroyLoaders() {
        m_loaderManager.destroyLoader(m_channelsAdapter.getLoaderId());
        for (int loaderId : m_programsLoaderIds.values()) {
            m_loaderManager.destroyLoader(loaderId);
        }
        m_programsLoaderIds.clear();
    }

    private void notifyLoadFinished() {
        if (m_loaderManagerObserver != null) {
            m_loaderManagerObserver.onLoadFinished();
        }
    }

    /**
     * Starts the programmes loader of each channel that has none yet.
     */
    private void initProgramsLoaders() {
        for (int i = 0; i < m_channelsAdapter.getCount(); i++) {
            final long lChannelId = m_channelsAdapter.getItemId(i);
            // Channels that already have a loader are skipped, so a repeated channel load adds
            // loaders only for new channels.
            if (!m_programsLoaderIds.containsKey(lChannelId)) {
                final int loaderId = CursorLoaderAdapter.newLoaderId();
                m_programsLoaderIds.put(lChannelId, loaderId);
                // Each callback object carries its channel id, so each result is stored under the
                // right channel.
                m_loaderManager.initLoader(loaderId, null, new ProgramsLoaderCallbacks(lChannelId));
            }
        }
    }

    /**
     * Never returns null: a channel with no finished load gets an empty list that can't be
     * modified.
     */
    private List<Program> getPrograms(long lChannelId) {
        List<Program> res = m_programs.get(lChannelId);
        return res != null ? res : Collections.<Program>emptyList();
    }

    /**
     * @param bStart True for the earliest programme start, false for the latest programme end.
     * @return That time, or now when there are no programmes.
     */
    private long getProgramsLimit(boolean bStart) {
        // The seeds are the extremes, so the first non-empty list always replaces them.
        long res = bStart ? Long.MAX_VALUE : Long.MIN_VALUE;
        for (List<Program> programs : m_programs.values()) {
            if (!programs.isEmpty()) {
                // Only the first start and the last end of each list are read, which assumes the
                // lists are in start order. Example: lists starting at 1000 and 400 give 400.
                res = bStart ? Math.min(res, programs.get(0).getStart()) : Math.max(res, programs.get(programs.size() - 1).getEnd());
            }
        }
        // If a seed survives, no channel has programmes and the current time is used instead. With
        // both bounds open, start and end then both equal now.
        return (res == Long.MAX_VALUE || res == Long.MIN_VALUE) ? System.currentTimeMillis() : res;
    }

    @Override
    public long getStart() {
        // Example: with a left bound of 0 and programmes starting at 1000 and 400, the start is
        // 400; with a bound of 500 it is 500 whatever has loaded.
        return m_lLimitLeft > 0 ? m_lLimitLeft : getProgramsLimit(true);
    }

    @Override
    public long getEnd() {
        return m_lLimitRight < Long.MAX_VALUE ? m_lLimitRight : getProgramsLimit(false);
    }

    @Override
    public int getChannelsCount() {
        return m_channelsAdapter.getCount();
    }

    @Override
    public ChannelView getChannelView(int iPosition, ChannelView pooledView) {
        // The channels adapter binds the pooled view or inflates a new one; it gets a null parent
        // and its result is cast to ChannelView.
        return (ChannelView) m_channelsAdapter.getView(iPosition, pooledView, null);
    }

    @Override
    public HourView getHourViewAt(long lHour, HourView pooledView) {
        // New views take the context that the channels adapter holds.
        HourView view = pooledView != null ? pooledView : new HourView(m_channelsAdapter.getContext());
        view.setTime(lHour);
        return view;
    }

    @Override
    public int getProgramsCount(long lChannelId) {
        return getPrograms(lChannelId).size();
    }

    @Override
    public int getProgramIndexAt(long lChannelId, long lTime) {
        List<Program> programs = getPrograms(lChannelId);
        // Stays -1 when the channel has no programmes or all of them have ended by lTime.
        int res = -1;
        // Scans for the first programme that ends after lTime, which is the one on air or, in a
        // gap, the next one. Example: with ends at 100, 200 and 300 and an lTime of 200, the
        // result is 2, because a programme ending exactly at lTime is over.
        for (int i = 0; res < 0 && i < programs.size(); i++) {
            if (programs.get(i).getEnd() > lTime) {
                res = i;
            }
        }
        return res;
    }

    @Override
    public ProgramView getProgramView(long lChannelId, int iPosition, ProgramView pooledView) {
        ProgramView view = pooledView != null ? pooledView : new ProgramView(m_channelsAdapter.getContext());
        // Throws if iPosition is outside the list, and that includes any position on a channel
        // that hasn't loaded yet.
        view.setProgram(getPrograms(lChannelId).get(iPosition));
        return view;
    }

    /**
     * Loads the programmes of one channel, in start order, and keeps them as Program objects.
     */
    private class ProgramsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * Fixed per loader, so each callback writes only its own channel's entry.
         */
        private final long m_lChannelId;

        ProgramsLoaderCallbacks(long lChannelId) {
            m_lChannelId = lChannelId;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Null is returned when the channels adapter has no context.
            Loader<Cursor> res = null;
            Context ctx = m_channelsAdapter.getContext();
            if (ctx != null) {
                Log.d(TAG, "Creating loader with id " + id + " for programs of channel " + m_lChannelId);
                // The query uses the same bounds that getStart and getEnd read.
                res = DbManager.getEventTable(ctx).clQueryByChannel(m_lChannelId, m_lLimitLeft, m_lLimitRight);
            }
            return res;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            // A fresh list is built for every delivery and stored only once it is complete.
            List<Program> programs = new ArrayList<>(c.getCount());
            // LoaderManager can deliver the same cursor again after it has been read, so the
            // cursor is rewound to before the first row.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                EventDbjo ev = new EventDbjo(c);
                Program program = new Program();
                program.setId(ev.getId());
                program.setChannelId(m_lChannelId);
                program.setTitle(ev.getTitle());
                // The long description is used unless it is null or empty; in that case the short
                // one is used.
                program.setDescription(TextUtils.isEmpty(ev.getLongDescription()) ? ev.getShortDescription() : ev.getLongDescription());
                program.setCatchupUrl(ev.getCatchupURL());
                program.setStart(ev.getInit().getTime());
                program.setEnd(ev.getEnd().getTime());
                // Position equals the list index, which is what getProgramView and
                // getProgramIndexAt use.
                program.setPosition(programs.size());
                programs.add(program);
            }
            m_programs.put(m_lChannelId, programs);
            // The observer is called once for each channel's programmes, as well as for each
            // channel load.
            notifyLoadFinished();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The channel then reads as empty, and no notification is sent.
            m_programs.remove(m_lChannelId);
        }
    }
}
