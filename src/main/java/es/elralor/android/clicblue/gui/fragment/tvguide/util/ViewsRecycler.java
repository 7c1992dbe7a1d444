/*
 * Keeps four separate stacks of TV guide views, one per kind, which a caller fills with views
 * leaving the screen and drains when new ones are needed. Emptying a channel row also moves its
 * programme views into the programme stack, so rows and programmes are reused independently.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.util;

import es.elralor.android.clicblue.gui.fragment.tvguide.view.ChannelView;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.FastLayout;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.HourView;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.ProgramView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pools of the TV guide views that scrolled out, to be reused for the ones that scroll in. Each
 * getter returns null when its pool is empty.
 */
public class ViewsRecycler {

    private final List<HourView>    m_hourViews             = new ArrayList<>();
    private final List<ChannelView> m_channelViews          = new ArrayList<>();
    private final List<FastLayout>  m_channelProgramsViews  = new ArrayList<>();
    private final List<ProgramView> m_programViews          = new ArrayList<>();

    private static <T> T takeFrom(List<T> pool) {
        // Takes the view added last, which removes from the end of the ArrayList without shifting
        // elements.
        return pool.isEmpty() ? null : pool.remove(pool.size() - 1);
    }

    public HourView getPooledHourView() {
        return takeFrom(m_hourViews);
    }

    public void addPooledHourView(HourView view) {
        m_hourViews.add(view);
    }

    public ChannelView getPooledChannelView() {
        return takeFrom(m_channelViews);
    }

    public void addPooledChannelView(ChannelView view) {
        m_channelViews.add(view);
    }

    public FastLayout getPooledChannelProgramsView() {
        return takeFrom(m_channelProgramsViews);
    }

    /**
     * The row is emptied: its programmes belong to the channel it showed, so they go to their own
     * pool.
     */
    public void addPooledChannelProgramsView(FastLayout view) {
        // Every child must be a ProgramView or the cast throws; children are collected before
        // removeAllViews detaches them.
        for (int i = 0; i < view.getChildCount(); i++) {
            m_programViews.add((ProgramView) view.getChildAt(i));
        }
        view.removeAllViews();
        m_channelProgramsViews.add(view);
    }

    public ProgramView getPooledProgramView() {
        return takeFrom(m_programViews);
    }

    public void addPooledProgramView(ProgramView view) {
        // There is no duplicate check: a view added twice is handed out twice.
        m_programViews.add(view);
    }
}
