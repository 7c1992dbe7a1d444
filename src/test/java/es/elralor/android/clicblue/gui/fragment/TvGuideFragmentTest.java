/*
 * Tests the TV guide tab on phone and tablet layouts. It covers day-by-day navigation, programme
 * tips that watch, go to a channel or record, and the tablet's preview of what was last played.
 * Tests log in through TvTabFragmentTest and open tab 2, then read the guide from its views.
 * programmes walks the ProgramView rows, showsDay checks them against one day's window, programme
 * picks one by channel and catch-up, and tap sends real touch events and returns the popup tip.
 * Requests run as AsyncTasks, so checks either poll with waitFor or call finishRequests to drain
 * the pool and the main looper first.
 */
package es.elralor.android.clicblue.gui.fragment;

import static es.elralor.android.clicblue.gui.fragment.CatchUpTabFragmentTest.openTab;
import static es.elralor.android.clicblue.gui.fragment.TvTabFragmentTest.logInToMain;
import static es.elralor.android.clicblue.gui.fragment.TvTabFragmentTest.playerStartedWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.gui.MainActivity;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.gui.fragment.tvguide.data.Program;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.ChannelView;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.ProgramView;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The TV guide tab of user ana, over the stand-in's programmes from 48 hours ago to the next midnight. */
@RunWith(RobolectricTestRunner.class)
public class TvGuideFragmentTest {

	/**
	 * One day in milliseconds. The L suffix makes it a long, so sums such as today - 2 * DAY_MS
	 * are done in long arithmetic.
	 */
	private static final long DAY_MS = 24 * 3600000L;

	@After
	public void stopServer() {
		// Runs after every test, pass or fail, to stop the MiddlewareServer.
		MiddlewareServer.stop();
	}

	/** The programmes the guide shows, channel row by channel row. */
	static List<ProgramView> programmes(MainActivity main) {
		// Flattens the guide row by row in on-screen order. Every child of a row is cast to
		// ProgramView, so any other kind of child fails the cast.
		List<ProgramView> res = new ArrayList<>();
		ViewGroup rows = main.findViewById(R.id.programsLinearLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				res.add((ProgramView) row.getChildAt(j));
			}
		}
		return res;
	}

	/** Whether the guide shows programmes of the day starting at the given midnight, and only those. */
	static boolean showsDay(MainActivity main, long dayStart) {
		List<ProgramView> shown = programmes(main);
		for (ProgramView programme : shown) {
			// A programme fails the check if it ends at or before dayStart or starts at or after
			// the next midnight. One that spans midnight still counts. For example, with dayStart
			// 0, a programme from -1 h to +1 h passes, but one ending exactly at 0 does not.
			if (programme.getEnd() <= dayStart || programme.getStart() >= dayStart + DAY_MS) {
				return false;
			}
		}
		// An empty guide gives false, so waiting on showsDay also waits for programmes to arrive.
		return !shown.isEmpty();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void onAPhoneTheGuideShowsTheChannelsByTimeADayAtATime() throws Exception {
		final MainActivity main = logInToMain();
		openTab(main, 2);
		ViewGroup days = main.findViewById(R.id.secondBarContainer);
		TextView yesterday = days.findViewById(R.id.topBarTopButton0);
		TextView shownDay = days.findViewById(R.id.topBarTopButton1);
		TextView tomorrow = days.findViewById(R.id.topBarTopButton2);
		final long today = Toolbox.alignCalendarToMidnight(Calendar.getInstance()).getTimeInMillis();
		// The recommended channel 101 is there with 102, 103 and 301; the premium ones are not
		final ViewGroup channels = main.findViewById(R.id.channelsVerticalLinearLayout);
		// Four channel rows and a guide showing only today mark the first load as complete.
		StandInSession.waitFor(() -> channels.getChildCount() == 4 && showsDay(main, today));
		assertEquals("Hoy", shownDay.getText().toString());
		assertEquals("Ayer", yesterday.getText().toString());

		yesterday.performClick();
		StandInSession.waitFor(() -> showsDay(main, today - DAY_MS));
		// %ta formats the millisecond value as the abbreviated weekday, so the centre label must
		// start with that name followed by a dot and a space.
		assertTrue(shownDay.getText().toString().startsWith(String.format("%ta. ", today - DAY_MS)));
		assertEquals("Ayer", yesterday.getText().toString());
		// Two days back the day starts before the first programme loaded: there is no day before
		yesterday.performClick();
		// Idling is enough here: no load is expected, only the label change.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownDay.getText().toString().startsWith(String.format("%ta. ", today - 2 * DAY_MS)));
		assertEquals("Sin datos", yesterday.getText().toString());
		// A click on the button while it reads Sin datos must leave the guide on the same day.
		yesterday.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownDay.getText().toString().startsWith(String.format("%ta. ", today - 2 * DAY_MS)));

		// Two clicks forward go from two days back to today.
		tomorrow.performClick();
		tomorrow.performClick();
		StandInSession.waitFor(() -> showsDay(main, today));
		assertEquals("Hoy", shownDay.getText().toString());
		// Tomorrow's programmes are loaded when asked for
		tomorrow.performClick();
		StandInSession.waitFor(() -> showsDay(main, today + DAY_MS));
	}

	/** A programme the guide shows on the channel, with catch-up or not, starting after the given time. */
	static ProgramView programme(MainActivity main, long channelId, boolean catchUp, long after) {
		for (ProgramView shown : programmes(main)) {
			Program programme = shown.getProgram();
			// (url != null) == catchUp picks programmes with a catch-up URL when catchUp is true
			// and without one when it is false. The first match in row order wins, and null means
			// none.
			if (programme.getChannelId() == channelId && (programme.getCatchupUrl() != null) == catchUp && programme.getStart() > after) {
				return shown;
			}
		}
		return null;
	}

	/** Taps the middle of the programme's visible part as a finger does, and returns the tip it opens. */
	static View tap(MainActivity main, ProgramView programme) {
		// Taps the centre of the visible part, so the touch lands on this view even when part of
		// it is scrolled off. Down and up share one timestamp, making a quick tap.
		Rect shown = new Rect();
		programme.getGlobalVisibleRect(shown);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0));
		}
		// The latest popup window is the tip the tap opened, and its title must match the
		// programme's.
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tip.isShowing());
		assertEquals(programme.getProgram().getTitle(), ((TextView) tip.getContentView().findViewById(R.id.tip_title)).getText().toString());
		return tip.getContentView();
	}

	/** Runs the requests under way, and what they hand back to the main thread. */
	static void finishRequests() throws Exception {
		// Casts the shared AsyncTask pool to ThreadPoolExecutor to read its counters. Once the
		// completed count equals the task count, idling the main looper delivers the results.
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		StandInSession.waitFor(() -> requests.getCompletedTaskCount() == requests.getTaskCount());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aProgrammesTipWatchesItGoesToItsChannelOrRecordsItOnce() throws Exception {
		final MainActivity main = logInToMain();
		openTab(main, 2);
		ViewGroup days = main.findViewById(R.id.secondBarContainer);
		final long today = Toolbox.alignCalendarToMidnight(Calendar.getInstance()).getTimeInMillis();
		StandInSession.waitFor(() -> showsDay(main, today));
		// Yesterday holds past programmes: one with catch-up on 101 and one without on 103.
		days.findViewById(R.id.topBarTopButton0).performClick();
		StandInSession.waitFor(() -> showsDay(main, today - DAY_MS)
				&& programme(main, 101, true, 0) != null && programme(main, 103, false, 0) != null);

		ProgramView past = programme(main, 101, true, 0);
		View tip = tap(main, past);
		// A past programme's tip hides Record, and Ver starts the player with the programme's id
		// as catchupId.
		assertFalse(tip.findViewById(R.id.tip_recordEvent).isShown());
		Button watch = tip.findViewById(R.id.tip_showEvent);
		assertEquals("Ver", watch.getText().toString());
		watch.performClick();
		assertEquals(past.getProgram().getId(), playerStartedWith("catchupId"));
		// The radio channel 103 has no catch-up
		watch = tap(main, programme(main, 103, false, 0)).findViewById(R.id.tip_showEvent);
		assertEquals("Ir al canal", watch.getText().toString());
		watch.performClick();
		// On a programme without catch-up the button reads Ir al canal and starts the player on
		// that channel.
		assertEquals(103, playerStartedWith("channelId"));

		// Two clicks forward go from yesterday to tomorrow.
		days.findViewById(R.id.topBarTopButton2).performClick();
		days.findViewById(R.id.topBarTopButton2).performClick();
		// Each channel's programmes load on their own
		StandInSession.waitFor(() -> showsDay(main, today + DAY_MS)
				&& programme(main, 101, false, today) != null && programme(main, 102, false, today) != null);
		// Channel 101 records (nPVR) and 102 does not, even while 101's check is still under way
		ProgramView toCome = programme(main, 101, false, today);
		tap(main, toCome);
		// Once every request has finished, 102's Record button must be neither shown nor enabled.
		Button notRecorded = tap(main, programme(main, 102, false, today)).findViewById(R.id.tip_recordEvent);
		finishRequests();
		assertFalse(notRecorded.isShown() || notRecorded.isEnabled());
		// Reopening 101's tip shows Record, which becomes enabled once its check returns.
		final Button record = tap(main, toCome).findViewById(R.id.tip_recordEvent);
		assertTrue(record.isShown());
		StandInSession.waitFor(() -> record.isEnabled());
		// Keeps the current latest alert, so the wait below can tell when a newer one appears
		// after the click.
		final AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		record.performClick();
		StandInSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != loading);
		assertEquals("Grabación programada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A new tip for the same programme shows Record disabled once the requests finish, so a
		// programme is recorded only once.
		Button again = tap(main, toCome).findViewById(R.id.tip_recordEvent);
		finishRequests();
		assertTrue(again.isShown() && !again.isEnabled());
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void onATabletTheGuidePreviewsWhatWasPlayedAndSwitchesTvPremiumAndBackToNow() throws Exception {
		final MainActivity main = logInToMain();
		// Plays the grid's first event, then runs PlayerActivity from the started intent through
		// to destroy. The session's current program is then expected to be channel 101.
		TvTabFragmentTest.tap((AdapterView<?>) main.findViewById(R.id.oneGenreEventsGridView), 0);
		Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
		PlayerActivity.ContentInfo played = ((ClicBlueApp) main.getApplication()).getSessionData().getCurrentProgram();
		assertEquals(101, played.id);

		openTab(main, 2);
		final long today = Toolbox.alignCalendarToMidnight(Calendar.getInstance()).getTimeInMillis();
		final ViewGroup channels = main.findViewById(R.id.channelsVerticalLinearLayout);
		StandInSession.waitFor(() -> channels.getChildCount() == 4 && showsDay(main, today));
		VideoView preview = main.findViewById(R.id.guideVideoPlayer);
		// The preview must play the last played URL and show its title.
		assertEquals(played.url, shadowOf(preview).getVideoURIString());
		assertEquals(played.title, ((TextView) main.findViewById(R.id.title_text)).getText().toString());

		// Premium lists two channels, starting with 201, and TV switches back to four, starting
		// with 101.
		main.findViewById(R.id.middleBarPremiumBtn).performClick();
		StandInSession.waitFor(() -> channels.getChildCount() == 2 && ((ChannelView) channels.getChildAt(0)).getChannelId() == 201);
		assertTrue(main.findViewById(R.id.middleBarPremiumBtn).isSelected());
		main.findViewById(R.id.middleBarTvBtn).performClick();
		StandInSession.waitFor(() -> channels.getChildCount() == 4 && ((ChannelView) channels.getChildAt(0)).getChannelId() == 101);

		TextView shownDay = main.findViewById(R.id.topBarTopButton1);
		// Moving to tomorrow and then pressing hoursNow must bring the guide back to today.
		main.findViewById(R.id.topBarTopButton2).performClick();
		StandInSession.waitFor(() -> showsDay(main, today + DAY_MS));
		assertFalse("Hoy".contentEquals(shownDay.getText()));
		main.findViewById(R.id.hoursNow).performClick();
		StandInSession.waitFor(() -> showsDay(main, today));
		assertEquals("Hoy", shownDay.getText().toString());

		long now = SystemClock.uptimeMillis();
		// A touch down on the preview starts the full player.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent full = shadowOf(main).getNextStartedActivity();
		// Extra keys are the player's package name plus a suffix, and -1 is the default when the
		// extra is missing. The expected values are channel 101 and the preview's current position
		// as extraArg.
		assertEquals(101, full.getLongExtra(PlayerActivity.class.getPackage().getName() + ".channelId", -1));
		assertEquals(preview.getCurrentPosition(), full.getSerializableExtra(PlayerActivity.class.getPackage().getName() + ".extraArg"));
	}
}
