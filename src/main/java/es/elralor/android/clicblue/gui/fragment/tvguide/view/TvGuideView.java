/*
 * Draws a scrollable TV program grid: hour labels across the top, a column of channel rows, and
 * beside each channel a row of program blocks placed by start time and sized by duration. Only
 * views near the visible window stay attached; scroll callbacks record the new window and post a
 * single grid update, which takes views from the adapter at the edges and hands views that left
 * the window to a recycler. A rebuild recomputes the time span and sizes, refreshes the grid and
 * the now bar, and is posted again every minute by a background timer through the view's handler.
 * Short taps are caught while intercepting touches and open a tip dialog for the tapped program,
 * whose record button is enabled only after an asynchronous remainder check against the server.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.RemainderDbjo;
import es.elralor.android.clicblue.gui.fragment.tvguide.data.Program;
import es.elralor.android.clicblue.gui.fragment.tvguide.popup.TipDialog;
import es.elralor.android.clicblue.gui.fragment.tvguide.util.Util;
import es.elralor.android.clicblue.gui.fragment.tvguide.util.ViewsRecycler;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.adapter.TvGuideAdapter;
import es.elralor.android.clicblue.net.HttpItemDownloadTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.RemainderParser;
import es.elralor.android.clicblue.util.Toolbox;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps three lists in step: hour labels in m_hoursLayout, channel rows in m_channelsLayout and,
 * at the same child index, one FastLayout of programs per channel in m_programsLayout. Grid
 * updates, rebuilds and scroll retries are all posted to m_handler, so they run one after another.
 */
public class TvGuideView extends FrameLayout {
    private final static String TAG = TvGuideView.class.getSimpleName();
    private final boolean DEBUG = true;
    /**
     * Width in pixels of one hour of the grid, read from resources when the field is initialised;
     * every time-to-pixel conversion below passes it to Util.
     */
    protected final int m_oneHourSizePx = (int) getResources().getDimension(R.dimen.channels_gallery_hour_width);
    /**
     * A tap counts as a click only if the finger strays less than this many pixels on either axis
     * and lifts within MAX_TIME_FOR_CLICK milliseconds.
     */
    private static final int MAX_DISTANCE_FOR_CLICK = 10;
    private static final long MAX_TIME_FOR_CLICK = 300;
    /**
     * One hour in milliseconds; hour labels are spaced by it and the end of the span is padded by
     * it.
     */
    private static final long ONE_HOUR = 3600000;
    private TvGuideAdapter m_channelsData = null;
    private FastLayout m_hoursLayout = null;
    private FastLayout m_channelsLayout = null;
    private FastLayout m_programsLayout = null;
    private ObservableScrollView m_baseScrollView = null;
    private DisabledHorizontalScrollView m_programsScrollView = null;
    private DisabledHorizontalScrollView m_hoursScrollView = null;
    // Click tip
    private TipDialog m_tipDialog = null;
    private TextView m_tipTitle = null;
    private TextView m_tipContent = null;
    private Button m_tipWatchButton = null;
    private Button m_tipRecordButton = null;
    /**
     * Set only when the remainder check finds nothing scheduled for the shown program; the record
     * button hands this to the listener.
     */
    private Program m_tipRecordProgram = null;
    /** The program whose tip is shown; a reminder check ending for another one is stale. */
    private Program m_tipProgram = null;
    // Now button
    private TextView m_hoursNowText = null;
    /**
     * Start of the grid's time span as derived by getStart; every x position is measured from it,
     * so clearAll must set it before any view is placed.
     */
    private long m_lInitialHour = 0;
    private long m_lEndHour = 0;
    /**
     * Instant used for the live check of programs and for the now bar; refreshed by clearAll and
     * getXNow.
     */
    private long m_lNow = 0;
    /**
     * Time at the left edge of the visible window; -1 means unset, and buildTimeBar then starts
     * two hours before now. The horizontal scroll listener rewrites it from the scroll offset.
     */
    private long m_lScrollTime = -1;
    /**
     * Time at the right edge of the visible window, computed by buildTimeBar from the viewport
     * width.
     */
    private long m_lScrollTimeEnd = 0;
    private int m_iOneHourSizeInPixels = 0;
    private int m_iChannelHeight = 0;
    private int m_iTotalWidth = 0;
    private int m_iTotalHeight = 0;
    /**
     * Pool of hour, channel, program-row and program views taken out of the layouts, handed back
     * when new ones are needed.
     */
    private ViewsRecycler m_recycler = new ViewsRecycler();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view; the timer and scroll retries go through it to touch views on that thread.
     */
    private Handler m_handler = new Handler();
    /**
     * Target of a scroll that is still being retried, or -1; a rebuild cancels pending retries, so
     * it reads this to scroll to the same place afterwards.
     */
    private long m_lScrollTimeOk = -1;
    /**
     * Number of failed scroll attempts for the current target; scrollToTime stops retrying at 10.
     */
    int m_iScrollTries = 0;
    private TvGuideViewListener m_tvGuideViewListener = null;
    /**
     * Null while the timer is stopped; configureTimer only creates a scheduler when this is null.
     */
    private ScheduledExecutorService m_scheduler = null;
    /**
     * True while m_postUpdateRunnable is queued, so a burst of scroll events produces one update.
     */
    private boolean m_bUpdateGrid = false;
    private final Runnable m_postUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateGrid();
            // The flag drops only after the update has run, letting the next scroll event queue a
            // new one.
            m_bUpdateGrid = false;
        }
    };
    private final Runnable m_rebuildRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Rebuilding Impl...");
            if (m_channelsData != null) {
                // A scroll that was still retrying when this rebuild was posted wins over the last
                // recorded scroll time, since rebuild removed its posted retry.
                if (m_lScrollTimeOk != -1) {
                    m_lScrollTime = m_lScrollTimeOk;
                }
                // Order matters: clearAll sets the time span, pixel sizes and now that updateGrid
                // and adjustNowBar read, and the scroll comes last so it lands on content of the
                // new width.
                clearAll();
                updateGrid();
                adjustNowBar();
                // Starts the one-minute timer only if it is not running, so each timed rebuild
                // keeps the same scheduler.
                configureTimer();
                scrollToTime(m_lScrollTime);
            }
        }
    };
    /**
     * Largest distance in pixels from the ACTION_DOWN point on either axis during the current
     * gesture.
     */
    private int m_iMaxDistance = 0;
    /**
     * Time and position of the last ACTION_DOWN, in view coordinates.
     */
    private long m_lLastDown = 0;
    private int m_iXDown = 0;
    private int m_iYDown = 0;
    /**
     * Reused for every hit test in onInterceptTouchEvent instead of allocating a rectangle per
     * tap.
     */
    private Rect m_rectTemp = new Rect();


    public TvGuideView(Context context) {
        super(context);
        buildView();
    }

    public TvGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildView();
    }

    public TvGuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildView();
    }

    /**
     * Inflates the grid layout into this view and looks up its parts, then wires scroll syncing
     * and the now button, so every constructor leaves the view ready for setChannelsData.
     */
    private void buildView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.tvguide_view_tvguide, this, true);
        // Reference to layouts
        m_hoursLayout = view.findViewById(R.id.hoursHorizontalLinearLayout);
        m_channelsLayout = view.findViewById(R.id.channelsVerticalLinearLayout);
        m_programsLayout = view.findViewById(R.id.programsLinearLayout);
        m_baseScrollView = view.findViewById(R.id.programsVerticalScrollView);
        m_programsScrollView = view.findViewById(R.id.channelProgramsHorizontalScrollView);
        m_hoursScrollView = view.findViewById(R.id.hoursHorizontalScrollView);

        m_hoursNowText = view.findViewById(R.id.hoursNow);
        // The now label is shown only on tablets; elsewhere it stays in the layout but takes no
        // space.
        if (!Toolbox.isDeviceTablet(getContext())) {
            m_hoursNowText.setVisibility(GONE);
        }
        m_tipDialog = new TipDialog(getContext());
        // The tip content is inflated without a parent because TipDialog hosts it; the lookups
        // below search this content, not the grid.
        view = inflater.inflate(R.layout.tvguide_tipcontent, null);
        m_tipDialog.setContent(view);
        m_tipTitle = view.findViewById(R.id.tip_title);
        m_tipContent = view.findViewById(R.id.tip_content);
        m_tipWatchButton = view.findViewById(R.id.tip_showEvent);
        m_tipRecordButton = view.findViewById(R.id.tip_recordEvent);
        // The record button acts only on m_tipRecordProgram, which is set once the remainder check
        // finds nothing scheduled; the dialog closes whether or not a listener exists.
        m_tipRecordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_tvGuideViewListener != null) {
                    if (m_tipRecordProgram != null) {
                        m_tvGuideViewListener.recordEvent(m_tipRecordProgram);
                    } else {
                        Log.w(TAG, "WARNING: Attempt to schedule recording of null program");
                    }
                }
                m_tipDialog.dismiss();
            }
        });
        synchronizeScrolls();
        configureNowButton();
    }

    private void configureTimer() {
        if (m_scheduler == null) {
            // A single background thread ticks once a minute after a first delay of one minute; it
            // does no view work itself and posts rebuild to m_handler, which moves the now bar and
            // refreshes live states.
            m_scheduler = Executors.newSingleThreadScheduledExecutor();
            m_scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "adjusting time bar with rebuild");
                            rebuild();
                        }
                    });
                }
            }, 1, 1, TimeUnit.MINUTES);
        }
    }

    /**
     * Stops the scheduler and forgets it so resumeTimer creates a fresh one; it expects the timer
     * to exist, which is the case after the first rebuild or a resumeTimer call.
     */
    public void pauseTimer() {
        m_scheduler.shutdown();
        m_scheduler = null;
    }

    public void resumeTimer() {
        configureTimer();
    }

    /**
     * Hour labels are built first because buildTimeBar computes m_lScrollTimeEnd, which the
     * program rows then use as the right edge of the window.
     */
    private void updateGrid() {
        if (m_channelsData != null) {
            buildTimeBar();
            buildChannelsGallery();
        }
    }

    /**
     * Clears the channel and program rows and drops any pending scroll target, but redraws
     * nothing; the grid is filled again on the next rebuild or scroll-driven update. Hour labels
     * stay in place.
     */
    public void setChannelsData(TvGuideAdapter channels) {
        m_channelsLayout.removeAllViews();
        m_programsLayout.removeAllViews();
        m_channelsData = channels;
        m_lScrollTimeOk = -1;
    }

    public boolean hasData() {
        return m_channelsData != null;
    }

    /**
     * Despite the name, this keeps the existing rows. It recomputes the time span, the pixel sizes
     * and the "now" timestamp that later steps rely on, and hides the now bar until adjustNowBar
     * places it again.
     */
    private void clearAll() {
        // Hidden here so it is not shown at a stale position during the rebuild; adjustNowBar
        // decides whether to show it again.
        findViewById(R.id.programsNowBar).setVisibility(INVISIBLE);
        m_lNow = System.currentTimeMillis();
        m_lInitialHour = getStart();
        m_lEndHour = getEnd();
        m_iOneHourSizeInPixels = Util.convertTimeToPixels(ONE_HOUR, m_oneHourSizePx);
        m_iChannelHeight = getResources().getDimensionPixelSize(R.dimen.channels_gallery_fragment_channel_height);
        m_iTotalWidth = Util.convertTimeToPixels(m_lEndHour - m_lInitialHour, m_oneHourSizePx);
        // The minimum widths are set only when the laid-out hours bar differs from the computed
        // width; hours and programs share it so both scroll over the same distance.
        if (m_hoursLayout.getWidth() != m_iTotalWidth) {
            Log.d(TAG, "Setting total width: " + m_iTotalWidth);
            m_hoursLayout.setMinimumWidth(m_iTotalWidth);
            m_programsLayout.setMinimumWidth(m_iTotalWidth);
        }
        // Height covers every channel, not only the rows currently built, so the vertical scroll
        // range matches the full list.
        m_iTotalHeight = m_channelsData.getChannelsCount() * m_iChannelHeight;
        m_channelsLayout.setMinimumHeight(m_iTotalHeight);
        m_programsLayout.setMinimumHeight(m_iTotalHeight);
    }

    private long getStart() {
        // Start of the span: the value Util.getInitialHour returns for the adapter's start.
        return Util.getInitialHour(m_channelsData.getStart());
    }

    private long getEnd() {
        // End of the span: Util.getInitialHour of the adapter's end plus one hour, which leaves
        // room for the hour in which the data ends.
        return Util.getInitialHour(m_channelsData.getEnd()) + ONE_HOUR;
    }

    private void adjustNowBar() {
        View v = findViewById(R.id.programsNowBar);
        // Bounds are the adapter's own start and end, inclusive, not the padded span from getStart
        // and getEnd; outside them the bar stays hidden.
        if (m_lNow >= m_channelsData.getStart() && m_lNow <= m_channelsData.getEnd()) {
            v.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            params.leftMargin = getXNow();
            // Height of all channel rows, matching the total height clearAll gives the layouts.
            params.height = calculateHeight();
            v.setLayoutParams(params);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    private int calculateHeight() {
        return m_channelsData.getChannelsCount() *
                getResources().getDimensionPixelSize(R.dimen.channels_gallery_fragment_channel_height);
    }

    private int getXNow() {
        // Also refreshes m_lNow, so the live checks in the next grid update use the same instant
        // as the bar.
        m_lNow = System.currentTimeMillis();
        long lTime = m_lNow - m_lInitialHour;
        return Util.convertTimeToPixels(lTime, m_oneHourSizePx);
    }

    private long getTimeWindowShown() {
        // Width of the hours viewport converted to a duration; zero before the view has been laid
        // out.
        int iViewPortWidth = m_hoursScrollView.getWidth();
        if (DEBUG)
            Log.d(TAG, "ViewportWidth " + iViewPortWidth);
        return Util.convertPixelsToTime(iViewPortWidth, m_oneHourSizePx);
    }

    public void scrollToNow() {
        long lTimeWindow = getTimeWindowShown();
        // Before layout the width is zero, so the call is reposted until a real width exists; a
        // rebuild or hiding the window removes the pending repost.
        if (lTimeWindow == 0) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollToNow();
                }
            });
        } else {
            // Subtracting half the window centres the current time: with a four-hour window the
            // left edge goes to two hours before now.
            scrollToTime(System.currentTimeMillis() - (lTimeWindow / 2));
        }
    }

    /**
     * Clamps to the padded span, scrolls the program area to the matching x offset and reports
     * whether the scroll view actually ended at that offset; the hours bar follows through the
     * scroll listener.
     */
    public boolean scrollToTimeImpl(long lTime) {
        if (lTime < getStart()) {
            lTime = getStart();
        }
        if (lTime > getEnd()) {
            lTime = getEnd();
        }
        if (DEBUG)
            Log.d(TAG, "scroll to time " + new Date(lTime));
        int x = Util.convertTimeToPixels(lTime - m_lInitialHour, m_oneHourSizePx);
        m_programsScrollView.scrollTo(x, 0);
        if (DEBUG)
            Log.d(TAG, "scroll x " + m_programsScrollView.getScrollX() + " " + x);
        // False when the scroll view did not reach x, which makes scrollToTime retry on a later
        // handler turn.
        return (m_programsScrollView.getScrollX() == x);
    }

    private void buildTimeBar() {
        // First build with no scroll yet: start two hours before now, e.g. at 14:30 the window
        // starts at 12:30.
        if (m_lScrollTime == -1) {
            m_lScrollTime = m_lNow - ONE_HOUR * 2;
        }
        if (DEBUG)
            Log.d(TAG, "buildTimeBar scrollTime: " + new Date(m_lScrollTime));
        // Labels are laid out from this value of Util.getInitialHour, not from the raw scroll
        // time.
        long lCurrent = Util.getInitialHour(m_lScrollTime);
        if (DEBUG)
            Log.e(TAG, "Initial Hour " + new Date(m_lInitialHour));
        if (DEBUG)
            Log.e(TAG, "Scroll Hour " + new Date(m_lScrollTime));
        if (DEBUG)
            Log.e(TAG, "First Hour shown " + new Date(lCurrent));
        int iViewPortWidth = m_hoursScrollView.getWidth();
        if (DEBUG)
            Log.d(TAG, "ViewportWidth " + iViewPortWidth);
        long lEnd = m_lScrollTime + Util.convertPixelsToTime(iViewPortWidth, m_oneHourSizePx);
        // Stored for the program rows, which buildChannelsGallery fills after this method returns.
        m_lScrollTimeEnd = lEnd;
        if (DEBUG)
            Log.d(TAG, "Scrolls " + new Date(m_lScrollTime) + " " + new Date(m_lScrollTimeEnd));
        // Each branch pair below extends or trims one end of the label list; labels sit in
        // ascending time order one hour apart, which the checks rely on.
        if (m_hoursLayout.getChildCount() == 0) {
            fillHoursAt(lCurrent, lEnd, 0);
        } else {
            HourView start = (HourView) m_hoursLayout.getChildAt(0);
            HourView end = (HourView) m_hoursLayout.getChildAt(m_hoursLayout.getChildCount() - 1);
            // Still shown
            if (start.getTime() > lCurrent) {
                fillHoursAt(lCurrent, start.getTime(), 0);
            } else if (start.getTime() + ONE_HOUR < lCurrent) {
                // Example: labels 10:00 to 13:00 with lCurrent at 12:00; 10:00 plus one hour is
                // 11:00, before 12:00, so the 10:00 label is dropped while 11:00, which ends
                // exactly at 12:00, stays.
                removeHoursUntil(lCurrent);
            }
            // Still shown
            if (end.getTime() + ONE_HOUR < lEnd) {
                // Appends after the last label until the label hours reach lEnd, inserting at the
                // current end of the list.
                fillHoursAt(end.getTime() + ONE_HOUR, lEnd, m_hoursLayout.getChildCount());
            } else if (end.getTime() > lEnd) {
                // Only labels later than one hour past lEnd are removed, so one label beyond the
                // window can remain.
                removeHoursFrom(ONE_HOUR + lEnd);
            }
        }
        checkHoursPositions();
    }

    /**
     * Every label is re-placed from its own time. This matters after a rebuild changed
     * m_lInitialHour while the same views stayed attached. The width is refreshed with it, or when
     * a new label (x 0, no width yet) needs one.
     */
    private void checkHoursPositions() {
        for (int i = 0; i < m_hoursLayout.getChildCount(); i++) {
            HourView hourView = (HourView) m_hoursLayout.getChildAt(i);
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) hourView.getLayoutParams();
            int x = Util.convertTimeToPixels(hourView.getTime() - m_lInitialHour, m_oneHourSizePx);
            if (x != params.x || params.width != m_iOneHourSizeInPixels) {
                params.x = x;
                params.width = m_iOneHourSizeInPixels;
            }
        }
    }

    /**
     * Adds one label per hour from lInit up to but not including lEnd, each at the next index so
     * order is kept; lInit 09:00 and lEnd 11:30 add 09:00, 10:00 and 11:00.
     */
    private void fillHoursAt(long lInit, long lEnd, int iIndex) {
        // Add hours pooling views
        while (lInit < lEnd) {
            // The pooled view from the recycler goes to the adapter together with the hour; the
            // adapter returns the view to insert.
            HourView view = m_channelsData.getHourViewAt(lInit,
                    m_recycler.getPooledHourView()
            );
            m_hoursLayout.addView(view, iIndex);
            lInit += ONE_HOUR;
            iIndex++;
        }
    }

    /**
     * Walks backwards from the last label, pooling every label whose time is after lFrom, and
     * stops at the first that is not; this relies on labels being in ascending order.
     */
    private void removeHoursFrom(long lFrom) {
        boolean bContinue = true;
        for (int iIndex = m_hoursLayout.getChildCount() - 1; bContinue && iIndex > -1; iIndex--) {
            HourView view = (HourView) m_hoursLayout.getChildAt(iIndex);
            if (view.getTime() > lFrom) {
                m_recycler.addPooledHourView(view);
                m_hoursLayout.removeViewAt(iIndex);
            } else {
                bContinue = false;
            }
        }
    }

    /**
     * Mirror of removeHoursFrom from the front: pools labels whose hour ends before lUntil and
     * stops at the first one still reaching it.
     */
    private void removeHoursUntil(long lUntil) {
        boolean bContinue = true;
        for (int iIndex = 0; bContinue && iIndex < m_hoursLayout.getChildCount(); iIndex++) {
            HourView view = (HourView) m_hoursLayout.getChildAt(iIndex);
            if (view.getTime() + ONE_HOUR < lUntil) {
                m_recycler.addPooledHourView(view);
                // The next label moves into this index
                m_hoursLayout.removeViewAt(iIndex--);
            } else {
                bContinue = false;
            }
        }
    }

    /**
     * Vertical counterpart of buildTimeBar: rows are kept for the pixel range from the scroll
     * offset to the bottom of the viewport, then every built row gets its programs brought up to
     * the current time window.
     */
    private void buildChannelsGallery() {
        int iInit = m_baseScrollView.getScrollY();
        int iEnd = iInit + m_baseScrollView.getHeight();
        if (DEBUG)
            Log.d(TAG, "************* buildChannelsGallery ***************");
        // Empty list: build the rows for the window from scratch.
        if (m_channelsLayout.getChildCount() == 0) {
            fillChannels(iInit, iEnd);
        } else {
            ChannelView start = (ChannelView) m_channelsLayout.getChildAt(0);
            ChannelView end = (ChannelView) m_channelsLayout.getChildAt(m_channelsLayout.getChildCount() - 1);
            // Still shown
            if (start.getY() > iInit) {
                fillChannelsFrom(iInit);
            } else if (start.getY() + start.getHeight() < iInit) {
                removeChannelsTo(iInit);
            }
            // incase its been removed before
            if (m_channelsLayout.getChildCount() == 0) {
                fillChannels(iInit, iEnd);
            } else if (end.getY() + end.getHeight() < iEnd) {
                fillChannelsTo(iEnd);
            } else if (end.getY() > iEnd) {
                removeChannelsFrom(iEnd);
            }
        }
        if (DEBUG) {
            Log.d(TAG, "Total channels in layout " + m_channelsLayout.getChildCount());
            Log.d(TAG, "Total channels Programs in layout " + m_programsLayout.getChildCount());
        }
        // Program rows share child indices with channel rows, so index i finds the matching row; a
        // failure in one row is logged and the other rows are still filled.
        for (int i = 0; i < m_channelsLayout.getChildCount(); i++) {
            ChannelView view = (ChannelView) m_channelsLayout.getChildAt(i);
            try {
                fillPrograms(view, i);
            } catch (Exception e) {
                Log.w(TAG, "Error while fillPrograms", e);
            }
        }
    }

    private void fillChannels(int iInit, int iEnd) {
        if (DEBUG) Log.d(TAG, "fillChannels " + iInit + ", " + iEnd);
        // Starts at the channel under the top edge: with 100 px rows, scroll 250 and a 400 px
        // viewport, iIndex is 2 and rows 2, 3, 4 and 5 are added at y 200 to 500 before iInit
        // reaches 650.
        int iIndex = iInit / m_iChannelHeight;
        while (iInit < iEnd && iIndex < m_channelsData.getChannelsCount()) {
            ChannelView view = m_channelsData.getChannelView(iIndex,
                    m_recycler.getPooledChannelView()
            );
            m_channelsLayout.addView(view);
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            // y must be set before createPrograms, which copies it to the program row.
            params.y = m_iChannelHeight * iIndex;
            iInit += m_iChannelHeight;
            // Add programs
            createPrograms(view, -1);
            iIndex++;
        }
        if (DEBUG) Log.d(TAG, "fillChannels Total channels shown: " + iIndex);
    }

    private void fillChannelsFrom(int iInit) {
        if (DEBUG) Log.d(TAG, "fillChannelsFrom " + iInit);
        ChannelView first = (ChannelView) m_channelsLayout.getChildAt(0);
        // Positions are adapter indices; rows above the first are added one by one at index 0, and
        // their program rows at index 0 too, so both lists stay aligned.
        int iPosition = first.getPosition() - 1;
        int iCurrent = (int) first.getY();
        // Total added
        int iCount = 0;
        // Stops at the first channel or once the newest row's top is at or above the window's top
        // edge.
        while (iPosition > -1 && iCurrent > iInit) {
            ChannelView view = m_channelsData.getChannelView(iPosition,
                    m_recycler.getPooledChannelView()
            );
            m_channelsLayout.addView(view,
                    0
            );
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            iCurrent = iPosition * m_iChannelHeight;
            params.y = iCurrent;
            // Add programs
            createPrograms(view, 0);
            iPosition--;
            iCount++;
        }
        if (DEBUG) Log.d(TAG, "fillChannelsFrom total channels added " + iCount);
    }

    private void fillChannelsTo(int iEnd) {
        if (DEBUG) Log.d(TAG, "fillChannelsTo " + iEnd);
        ChannelView last = (ChannelView) m_channelsLayout.getChildAt(m_channelsLayout.getChildCount() - 1);
        int iPosition = last.getPosition() + 1;
        int iCurrent = (int) last.getY();
        // Total added
        int iCount = 0;
        // Appends while channels remain and the row after the newest one would still start above
        // the window's bottom edge.
        while (iPosition < m_channelsData.getChannelsCount() && iCurrent + m_iChannelHeight < iEnd) {
            ChannelView view = m_channelsData.getChannelView(iPosition,
                    m_recycler.getPooledChannelView()
            );
            m_channelsLayout.addView(view);
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            iCurrent = iPosition * m_iChannelHeight;
            params.y = iCurrent;
            // Add programs
            createPrograms(view, -1);
            iPosition++;
            iCount++;
        }
        if (DEBUG) Log.d(TAG, "fillChannelsTo total channels added " + iCount);
    }

    /**
     * Drops rows from the bottom whose top is at or below iInit, here the window's bottom edge,
     * pooling each channel view together with the last program row so indices stay paired.
     */
    private void removeChannelsFrom(int iInit) {
        if (DEBUG) Log.d(TAG, "removeChannelsFrom " + iInit);
        boolean bContinue = true;
        while (bContinue && m_channelsLayout.getChildCount() > 0) {
            ChannelView view = (ChannelView) m_channelsLayout.getChildAt(m_channelsLayout.getChildCount() - 1);
            if (view.getY() >= iInit) {
                m_recycler.addPooledChannelView(view);
                m_channelsLayout.removeViewAt(m_channelsLayout.getChildCount() - 1);
                FastLayout programs = (FastLayout) m_programsLayout.getChildAt(m_programsLayout.getChildCount() - 1);
                m_programsLayout.removeViewAt(m_programsLayout.getChildCount() - 1);
                m_recycler.addPooledChannelProgramsView(programs);
                if (DEBUG)
                    Log.d(TAG, "removeChannelsFrom " + view.getPosition() + " " + view.getY() + " " + programs.getY());
            } else {
                bContinue = false;
            }
        }
    }

    /**
     * Drops rows from the top whose bottom edge is not below iEnd, here the window's top; with 100
     * px rows and scroll 250, the row at y 100 goes and the row at y 200, ending at 300, stays.
     */
    private void removeChannelsTo(int iEnd) {
        if (DEBUG) Log.d(TAG, "removeChannelsTo " + iEnd);
        boolean bContinue = true;
        while (bContinue && m_channelsLayout.getChildCount() > 0) {
            ChannelView view = (ChannelView) m_channelsLayout.getChildAt(0);
            if (view.getY() + m_iChannelHeight <= iEnd) {
                m_recycler.addPooledChannelView(view);
                m_channelsLayout.removeViewAt(0);
                FastLayout programs = (FastLayout) m_programsLayout.getChildAt(0);
                m_programsLayout.removeViewAt(0);
                m_recycler.addPooledChannelProgramsView(programs);
                if (DEBUG)
                    Log.d(TAG, "removeChannelsTo " + view.getPosition() + " " + view.getY() + " " + programs.getY());
            } else {
                bContinue = false;
            }
        }
    }

    /**
     * Creates the program row for a channel row just placed; iPosition -1 appends, any other value
     * inserts there, and the caller passes the same index its channel row got.
     */
    private void createPrograms(ChannelView view, int iPosition) {
        FastLayout channelPrograms = m_recycler.getPooledChannelProgramsView();
        // The pool may be empty, in which case a new layout is made.
        if (channelPrograms == null) {
            channelPrograms = new FastLayout(getContext());
        }
        if (iPosition < 0) {
            m_programsLayout.addView(channelPrograms);
        } else {
            m_programsLayout.addView(channelPrograms, iPosition);
        }
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) channelPrograms.getLayoutParams();
        params.y = ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).y;
        params.width = m_iTotalWidth;
        params.height = m_iChannelHeight;
    }

    /**
     * Brings one channel's program row up to the current time window with the same extend-or-trim
     * pattern as buildTimeBar, then recomputes every program's position and live state.
     */
    private void fillPrograms(ChannelView view, int iChildAt) {
        FastLayout channelPrograms = (FastLayout) m_programsLayout.getChildAt(iChildAt);
        if (DEBUG)
            Log.d(TAG, "fillPrograms " + view.getChannelId() + " " + channelPrograms.getChildCount() + " " + view.getY() + " " + channelPrograms.getY());
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) channelPrograms.getLayoutParams();
        // The span width can change on a rebuild while existing or pooled rows keep their old
        // width.
        if (params.width != m_iTotalWidth) {
            params.width = m_iTotalWidth;
            channelPrograms.setLayoutParams(params);
        }
        if (channelPrograms.getChildCount() == 0) {
            // Empty row: add programs covering the window from its left edge.
            fillPrograms(view.getChannelId(), m_lScrollTime, m_lScrollTimeEnd, channelPrograms);
        } else {
            ProgramView start = (ProgramView) channelPrograms.getChildAt(0);
            ProgramView end = (ProgramView) channelPrograms.getChildAt(channelPrograms.getChildCount() - 1);
            // Still shown
            if (start.getStart() > m_lScrollTime) {
                fillProgramsFrom(view.getChannelId(), m_lScrollTime, channelPrograms);
            } else if (start.getEnd() < m_lScrollTime) {
                removeProgramsTo(view.getChannelId(), m_lScrollTime, channelPrograms);
            }
            // incase its been removed before
            if (channelPrograms.getChildCount() == 0) {
                fillPrograms(view.getChannelId(), m_lScrollTime, m_lScrollTimeEnd, channelPrograms);
            } else if (end.getEnd() < m_lScrollTimeEnd) {
                fillProgramsTo(view.getChannelId(), m_lScrollTimeEnd, channelPrograms);
            } else if (end.getStart() > m_lScrollTimeEnd) {
                removeProgramsFrom(view.getChannelId(), m_lScrollTimeEnd, channelPrograms);
            }
        }
        checkProgramsPositions(channelPrograms);
    }

    private void checkProgramsPositions(FastLayout channelPrograms) {
        for (int i = 0; i < channelPrograms.getChildCount(); i++) {
            ProgramView programView = (ProgramView) channelPrograms.getChildAt(i);
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) programView.getLayoutParams();
            // x and width follow from the program's start relative to the span start and from its
            // duration; height is written only when either changed.
            int x = Util.convertTimeToPixels(programView.getStart() - m_lInitialHour, m_oneHourSizePx);
            int width = Util.convertTimeToPixels(programView.getDuration(), m_oneHourSizePx);
            if (x != params.x || width != params.width) {
                params.x = x;
                params.width = width;
                params.height = m_iChannelHeight;
                programView.setWidth(params.width);
            }
            // Runs on every pass, whether or not the position changed, so live state follows
            // m_lNow.
            programView.checkLive(m_lNow);
        }
    }

    /**
     * Adds programs in adapter order from the one getProgramIndexAt returns for lInit, moving
     * lInit to the end of each program added. For a window 12:00 to 14:00 with programs
     * 11:30–12:30, 12:30–13:45 and 13:45–15:00, all three are added and the loop stops at 15:00.
     */
    private void fillPrograms(long lChannelId, long lInit, long lEnd, FastLayout channelPrograms) {
        // Add new pooling views
        int iCount = 0;
        ProgramView added = null;
        if (m_channelsData.getProgramsCount(lChannelId) > 0) {
            int iIndex = m_channelsData.getProgramIndexAt(lChannelId, lInit);
            // A negative index adds nothing, leaving the row empty until a later update tries
            // again.
            if (iIndex >= 0) {
                while (lInit < lEnd && iIndex < m_channelsData.getProgramsCount(lChannelId)) {
                    added = addProgram(lChannelId, iIndex, -1, channelPrograms);
                    lInit = added.getEnd();
                    iIndex++;
                    iCount++;
                }
            }
        }
        if (DEBUG) Log.d(TAG, "fillPrograms total programs added " + iCount);
    }

    private void fillProgramsFrom(long lChannelId, long lInit, FastLayout channelPrograms) {
        ProgramView first = (ProgramView) channelPrograms.getChildAt(0);
        int iPosition = first.getPosition() - 1;
        int iCount = 0;
        // Keeps prepending earlier programs while the current first one starts after lInit, or
        // until adapter position 0 is reached.
        while (iPosition > -1 && first.getStart() > lInit) {
            first = addProgram(lChannelId, iPosition, 0, channelPrograms);
            iPosition--;
            iCount++;
        }
        if (DEBUG)
            Log.d(TAG, "fillProgramsFrom " + lChannelId + " total programs added " + iCount + " " + channelPrograms.getChildCount());
    }

    private void fillProgramsTo(long lChannelId, long lEnd, FastLayout channelPrograms) {
        ProgramView last = (ProgramView) channelPrograms.getChildAt(channelPrograms.getChildCount() - 1);
        int iPosition = last.getPosition() + 1;
        int iCount = 0;
        // Appends later programs while the current last one ends before lEnd and the adapter has
        // more.
        while (iPosition < m_channelsData.getProgramsCount(lChannelId) && last.getEnd() < lEnd) {
            last = addProgram(lChannelId, iPosition, -1, channelPrograms);
            iPosition++;
            iCount++;
        }
        if (DEBUG)
            Log.d(TAG, "fillProgramsTo  " + lChannelId + " total programs added " + iCount + " " + channelPrograms.getChildCount());
    }

    /**
     * iIndex -1 appends; any other value inserts there, such as 0 for programs added in front.
     */
    private ProgramView addProgram(long lChannelId, int iPosition, int iIndex, FastLayout channelPrograms) {
        ProgramView view = m_channelsData.getProgramView(lChannelId,
                iPosition,
                m_recycler.getPooledProgramView()
        );
        if (iIndex < 0) {
            channelPrograms.addView(view);
        } else {
            channelPrograms.addView(view, iIndex);
        }
        return view;
    }

    private void removeProgramsFrom(long lChannelId, long lInit, FastLayout channelPrograms) {
        boolean bContinue = true;
        // Stops at one remaining program, so this never empties a row; trailing programs starting
        // at or after lInit are pooled.
        while (bContinue && channelPrograms.getChildCount() > 1) {
            ProgramView view = (ProgramView) channelPrograms.getChildAt(channelPrograms.getChildCount() - 1);
            if (view.getStart() >= lInit) {
                channelPrograms.removeViewAt((channelPrograms.getChildCount() - 1));
                m_recycler.addPooledProgramView(view);
            } else {
                bContinue = false;
            }
        }
    }

    private void removeProgramsTo(long lChannelId, long lEnd, FastLayout channelPrograms) {
        boolean bContinue = true;
        // Pools leading programs that end at or before lEnd, again keeping at least one program in
        // the row.
        while (bContinue && channelPrograms.getChildCount() > 1) {
            ProgramView view = (ProgramView) channelPrograms.getChildAt(0);
            if (view.getEnd() <= lEnd) {
                m_recycler.addPooledProgramView(view);
                channelPrograms.removeViewAt(0);
            } else {
                bContinue = false;
            }
        }
    }

    /**
     * Cancels everything queued on m_handler, including pending grid updates, scroll retries and
     * earlier rebuilds, and queues a single rebuild; clearing the flag lets postUpdateGrid post
     * again afterwards.
     */
    public void rebuild() {
        if (DEBUG) Log.d(TAG, "Rebuilding...");
        m_bUpdateGrid = false;
        m_handler.removeCallbacksAndMessages(null);
        m_handler.post(m_rebuildRunnable);
    }

    public void scrollToTime(long lTime) {
        if (lTime < getStart()) {
            lTime = getStart();
        }
        final long lClamped = lTime > getEnd() ? getEnd() : lTime;
        // Tries at most 10 times: after ten failed attempts the counter is 10, the check
        // short-circuits without scrolling, and the else branch resets the state for the next
        // target.
        if (m_iScrollTries < 10 && !scrollToTimeImpl(lClamped)) {
            m_iScrollTries++;
            // Remembered so a rebuild that removes the posted retry can resume with this target.
            m_lScrollTimeOk = lClamped;
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollToTime(lClamped);
                }
            });
        } else {    // Clear everything for the next one
            m_lScrollTimeOk = -1;
            m_iScrollTries = 0;
        }
    }

    private void postUpdateGrid() {
        // Coalesces scroll callbacks: only the first one after an update posts the runnable.
        if (!m_bUpdateGrid) {
            m_bUpdateGrid = true;
            m_handler.removeCallbacks(m_postUpdateRunnable);
            m_handler.post(m_postUpdateRunnable);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (DEBUG)
            Log.d(TAG, "onWindowVisibilityChanged");
        // When hidden, queued work is dropped and the flag reset; a dropped update would otherwise
        // leave m_bUpdateGrid true and block later updates.
        if (visibility != VISIBLE) {
            m_handler.removeCallbacksAndMessages(null);
            m_bUpdateGrid = false;
        }
    }

    private void synchronizeScrolls() {
        // Touches on the vertical scroll view are also fed to the horizontal program scroll view;
        // returning false lets the vertical view handle them too, so one drag can scroll both
        // ways.
        m_baseScrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (DEBUG)
                    Log.d(TAG, "onTouch");
                m_programsScrollView.fireOnTouchEvent(event);
                return false;
            }
        });
        m_programsScrollView.addOnScrollChangedListener(new ObservableHorizontalScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                if (DEBUG)
                    Log.d(TAG, "m_programsScrollView.onScrollChanged " + x + ", " + y);
                // The hours bar copies the program area's offset, and the left-edge time is
                // recomputed from that offset relative to the span start.
                m_hoursScrollView.scrollTo(x, y);
                m_lScrollTime = (Util.convertPixelsToTime(Math.round(m_programsScrollView.getScrollX()), m_oneHourSizePx) + m_lInitialHour);
                postUpdateGrid();
                if (DEBUG)
                    Log.d(TAG, "onScrollChanged end");
            }
        });
        m_baseScrollView.addOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                if (DEBUG)
                    Log.d(TAG, "m_baseScrollView.onScrollChanged " + x + ", " + y);
                // Vertical scrolling only changes which rows are needed, so it just queues an
                // update.
                postUpdateGrid();
            }
        });
    }

    private void configureNowButton() {
        // Scrolling to now is left to the listener, which receives this view.
        m_hoursNowText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_tvGuideViewListener != null) {
                    m_tvGuideViewListener.nowButtonClicked(TvGuideView.this);
                } else {
                    Log.w(TAG, "WARNING: no guide listener set");
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            m_iMaxDistance = 0;
            m_lLastDown = System.currentTimeMillis();
            m_iXDown = Math.round(ev.getX());
            m_iYDown = Math.round(ev.getY());
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Distance is tracked per axis and the larger kept; a drag of 6 px across and 12 px
            // down gives 12 and no longer counts as a click.
            int iDeltaX = Math.abs(Math.round(ev.getX()) - m_iXDown);
            int iDeltaY = Math.abs(Math.round(ev.getY()) - m_iYDown);
            if (iDeltaX > m_iMaxDistance) {
                m_iMaxDistance = iDeltaX;
            }
            if (iDeltaY > m_iMaxDistance) {
                m_iMaxDistance = iDeltaY;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A click needs under 10 px of movement and under 300 ms from down to up.
            if (m_iMaxDistance < MAX_DISTANCE_FOR_CLICK && System.currentTimeMillis() - m_lLastDown < MAX_TIME_FOR_CLICK) {
                // Find program
                int x = Math.round(ev.getRawX());
                int y = Math.round(ev.getRawY());
                // Hit testing compares raw coordinates with each row's visible rectangle, then
                // with the programs inside the matching row; the search ends at the first matching
                // row.
                for (int i = 0; i < m_programsLayout.getChildCount(); i++) {
                    FastLayout programsLayout = (FastLayout) m_programsLayout.getChildAt(i);
                    programsLayout.getGlobalVisibleRect(m_rectTemp);
                    if (m_rectTemp.contains(x, y)) {
                        for (int j = 0; j < programsLayout.getChildCount(); j++) {
                            ProgramView view = (ProgramView) programsLayout.getChildAt(j);
                            view.getGlobalVisibleRect(m_rectTemp);
                            if (m_rectTemp.contains(x, y)) {
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                programClicked(view, x, y);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    private void programClicked(ProgramView program, int x, int y) {
        // Fills the shared tip dialog for this program and shows it by the tapped view; the record
        // button starts hidden and disabled each time and becomes usable only after the
        // asynchronous check.
        final Program prog = program.getProgram();
        Log.d(TAG, "programClicked " + prog.getTitle() + " " + x + ", " + y);
        StringBuilder contentSb = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat(GeneralConstants.EVENT_TIME_DISPLAY_FORMAT, Locale.US);
        Date progStartDate = new Date(prog.getStart());
        String description = prog.getDescription();
        // Tip text is start and end time in the app's event format, then the date in the device's
        // date format, then the description after a blank line if there is one.
        contentSb.append(sdf.format(progStartDate)).append(" - ")
                .append(sdf.format(new Date(prog.getEnd()))).append(", ")
                .append(DateFormat.getDateFormat(getContext()).format(progStartDate))
                .append((TextUtils.isEmpty(description) ? "" : "\n\n" + description));
        m_tipTitle.setText(prog.getTitle());
        m_tipContent.setText(contentSb.toString());
        // A program with a catch-up URL is offered to watch; otherwise the button reads as going
        // to the channel. The listener gets the program either way.
        m_tipWatchButton.setText((TextUtils.isEmpty(prog.getCatchupUrl()) ? R.string.tvguide_gotochannel : R.string.tvguide_watch));
        m_tipWatchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_tvGuideViewListener != null) {
                    m_tvGuideViewListener.showEvent(prog);
                }
                m_tipDialog.dismiss();
            }
        });
        // Let's see about the Record button
        m_tipRecordButton.setVisibility(GONE);
        // State from the previous tip is reset before the check, so the record button cannot act
        // on a program shown earlier.
        m_tipRecordButton.setEnabled(false);
        m_tipRecordProgram = null;
        m_tipProgram = prog;
        // Only for future (not started yet) programs might recording be enabled
        if (progStartDate.after(new Date())) {
            // The channel comes from the local database; only an nPVR flag of 1 shows the button,
            // which stays disabled until the check ends.
            ChannelDbjo programChannel = DbManager.getChannelTable(getContext()).queryById(prog.getChannelId());
            if (programChannel != null) {
                if (programChannel.getNpvr() == 1) { // Channel nPVR enabled?
                    m_tipRecordButton.setVisibility(VISIBLE);
                    if (DEBUG)
                        Log.d(TAG, "Recording might be possible, launching task to check previous scheduled recordings");
                    launchRemainderCheckTask(this, prog);
                } else {
                    if (DEBUG)
                        Log.d(TAG, "Channel " + programChannel.getId() + " doesn't support recording. Not showing record button");
                }
                // The database object is closed once its flag has been read, whether or not
                // recording is possible.
                programChannel.close();
            } else {
                Log.w(TAG, "WARNING: no channel associated with program " + prog.getId());
            }
        } else {
            if (DEBUG)
                Log.d(TAG, "Program " + prog.getId() + " not in the future. Not showing record button");
        }
        m_tipDialog.show(program);
    }

    /**
     * Static and holding the view only weakly, so the download task does not keep the view alive;
     * results arrive through the listener below.
     */
    private static void launchRemainderCheckTask(TvGuideView guideView, Program progToRecord) {
        final Program progToRecordF = progToRecord;
        final WeakReference<TvGuideView> guideViewWr = new WeakReference<>(guideView);
        HttpItemDownloadTask<RemainderDbjo> task;
        task = new HttpItemDownloadTask<>(ServerApi.buildGetUserRemainderUrl(guideView.getContext(), progToRecord.getId()), new RemainderParser());
        task.setListener(new HttpItemDownloadTask.IItemRxListener<RemainderDbjo>() {
            // Counts remainders for this event across all items the task delivers.
            int remaindersFound = 0;

            @Override
            public void onItemReceived(RemainderDbjo remainder) {
                if (remainder != null) {
                    Long eventIdToRecord = progToRecordF.getId();
                    // Event ids are compared by value with equals, as the local id is a boxed
                    // Long.
                    if (eventIdToRecord.equals(remainder.getIdEvent())) {
                        Log.d(TAG, "Remainder to record event " + eventIdToRecord + " found: " + remainder);
                        remaindersFound++;
                    }
                } else {
                    Log.w(TAG, "WARNING: Received null RemainderDbjo");
                }
            }

            @Override
            public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
                TvGuideView guideView = guideViewWr.get();
                long eventIdToRecord = progToRecordF.getId();
                Log.d(TAG, "Remainders found to record event " + eventIdToRecord + ": " + remaindersFound + " out of " + itemCount);
                // Compared by identity: a later tap sets m_tipProgram to another object, and this
                // result is then dropped.
                if (guideView != null && guideView.m_tipProgram == progToRecordF) {
                    // Check
                    if (remaindersFound <= 0) {
                        // No previous found, enable menu option
                        Log.d(TAG, "Program " + eventIdToRecord + " can be recorded. Enabling button");
                        // Only a zero count enables recording; m_tipRecordProgram is what the
                        // record button hands to the listener.
                        guideView.m_tipRecordProgram = progToRecordF;
                        guideView.m_tipRecordButton.setEnabled(true);
                    } else {
                        Log.d(TAG, "Program " + eventIdToRecord + " already scheduled to be recorded. Disabling button");
                        // Any match means a recording is already scheduled, so the button stays
                        // disabled.
                        guideView.m_tipRecordButton.setEnabled(false);
                    }
                } else {
                    Log.w(TAG, "WARNING: Guide view released or showing another program prior to finishing check remainders task for event " + eventIdToRecord);
                }
            }
        });
        // Runs asynchronously; programClicked shows the dialog without waiting for it.
        task.execute();
    }

    /**
     * The listener receives watch, record and now-button actions; with none set those buttons only
     * close the dialog or log a warning.
     */
    public void setTvGuideViewListener(TvGuideViewListener listener) {
        m_tvGuideViewListener = listener;
    }

}
