package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.gui.custom.RoundedBorderImageView;
import es.elralor.android.clicblue.net.ImageDownloadManager;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.util.Toolbox;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows each channel with its current event and reloads the data shortly after the earliest
 * displayed event ends.
 */
public class TvChannelsAdapter extends CursorLoaderAdapter {

	private final static String TAG = TvChannelsAdapter.class.getSimpleName();

	private static final boolean DETAILED_LOG = false;

	/**
	 * Lower bound for the reload delay, so that events ending close together do not cause a reload
	 * every few seconds.
	 */
	private static final long MIN_DELAY_MS = 30000;
	/**
	 * Added to the time left until the closest end, so the reload runs after that event has ended
	 * rather than just before.
	 */
	private static final long DELAY_THRESHOLD_MS = 1000;

	/**
	 * Filter value that means "no filter": onCreateLoader passes null to the query instead of a
	 * value.
	 */
	public static final int ALL = -1000;

	private static class ViewHolder {
		ImageView backImage = null;
		TextView titleTxt = null;
		TextView timeTxt = null;
		ImageView channelLogo = null;
		int resourceId = -1;
	}

	/**
	 * Static and weakly referenced so that a pending Handler message does not keep the adapter
	 * alive.
	 */
	private static class UpdateEventsRunnable implements Runnable {

		final WeakReference<TvChannelsAdapter> mAdapter;

		UpdateEventsRunnable(TvChannelsAdapter tvAdapter) {
			mAdapter = new WeakReference<TvChannelsAdapter>(tvAdapter);
		}

		@Override
		public void run() {
			TvChannelsAdapter adapter = mAdapter.get();
			if (adapter != null) {
				Log.d(TAG, "Updating channels cover events");
				adapter.mLoaderManager.restartLoader(adapter.getLoaderId(), null, adapter);
			} else {
				Log.d(TAG, "TvChannelsAdapter adapter disposed prior to update current events");
			}
		}

	}

	private final int mChannelType;
	private final int mChannelRecommended;

	private final ImageManager mImageManager;

	private final Handler mHandler;

	// Reloads the current events when the closest one ends
	private final Runnable mUpdateEventsRunnable = new UpdateEventsRunnable(this);

	// indexes
	private int mColIndexChannelId = -1;
	private int mColIndexChannelLogo = -1;
	private int mColIndexEventId = -1;
	private int mColIndexEventEnd = -1;

	// Keeps a list of online events being checked for logo download so only one
	// checks per event are done
	private List<Long> mEventLogoChecklist = new ArrayList<Long>();

	private final SimpleDateFormat mDateFormat = new SimpleDateFormat(GeneralConstants.EVENT_TIME_DISPLAY_FORMAT, Locale.US);

	private boolean mShowEventData = true;

	public TvChannelsAdapter(int channelType, int recommended, Context ctx,
			LoaderManager loaderManager, OnLoadFinishedListener listener, boolean showEventData) {
		super(ctx);

		mImageManager = ClicBlueApp.fromContext(ctx).getImageManager();
		mListener = listener;
		mChannelType = channelType;
		mChannelRecommended = recommended;
		// Bound to the Looper of the constructing thread, so the constructor must run on a thread
		// that has one.
		mHandler = new Handler();
		mShowEventData = showEventData;

		// Started only after the fields that onCreateLoader reads have been set.
		super.initLoader(loaderManager);

		Log.d(TAG, "Creating TvChannelsAdapter instance");
	}

	public TvChannelsAdapter(int channelType, int recommended, Context ctx,
			LoaderManager loaderManager) {
		this(channelType, recommended, ctx, loaderManager, null, true);
	}

	/**
	 * Indices are read once and reused for every later cursor, so each loaded cursor must have the
	 * same columns. A missing column gives -1.
	 */
	private void initColIndices(Cursor c) {
		mColIndexChannelId = c.getColumnIndex("channl_id");
		mColIndexChannelLogo = c.getColumnIndex("channl_logoFilePath");

		// event data
		mColIndexEventId = c.getColumnIndex("id");
		mColIndexEventEnd = c.getColumnIndex("end");
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		ViewHolder viewRefs = new ViewHolder();

		// Tablets always use the event layout, even when event data is hidden.
		if (Toolbox.isDeviceTablet(ctx) || mShowEventData) {
			viewRefs.resourceId = R.layout.item_live_events;
		} else {
			viewRefs.resourceId = R.layout.item_cover_flow_image;
		}

		View v = mInflater.inflate(viewRefs.resourceId, parent, false);

		viewRefs.channelLogo = v.findViewById(R.id.itemLiveLogoImg);

		viewRefs.titleTxt = v.findViewById(R.id.itemLiveEventTitleTxtVw);
		viewRefs.timeTxt = v.findViewById(R.id.itemLiveTimeTxtVw);

		viewRefs.backImage = v.findViewById(R.id.itemLiveSampleImage);

		// if event data is not shown, hide information over the cover and
		// remove the border around the image
		if (viewRefs.backImage != null) {
			// The cast assumes the live events layout declares this view as a
			// RoundedBorderImageView.
			if (!mShowEventData) {
				((RoundedBorderImageView) viewRefs.backImage).removeBorder();
				v.findViewById(R.id.itemDescriptionCntr).setVisibility(View.GONE);

				// Also hide channel logo
				viewRefs.channelLogo.setVisibility(View.GONE);

				// Use a black border to see the borders of the image view
				v.setBackgroundResource(R.drawable.black_border_background);
			} else {
				((RoundedBorderImageView) viewRefs.backImage).addBorder();
				v.findViewById(R.id.itemDescriptionCntr)
						.setVisibility(View.VISIBLE);
				viewRefs.channelLogo.setVisibility(View.VISIBLE);

				// Use the blue background image
				v.setBackgroundResource(R.drawable.blue_background_selection);
			}

		} else {
			// In CoverFlow layout, get the normal image
			viewRefs.backImage = v.findViewById(R.id.coverFlowImage);
		}

		v.setTag(viewRefs);

		// Whichever of newView, getItemId or onLoadFinished sees a cursor first fills the indices.
		// The channel id index serves as the "already done" flag.
		if (mColIndexChannelId < 0) {
			initColIndices(c);
		}

		return v;
	}

	@Override
	public void bindView(View v, Context ctx, Cursor c) {

		// Skips a closed or null cursor, or one positioned before the first row.
		if (c != null && !c.isClosed() && c.getPosition() >= 0) {
			final ViewHolder viewRefs = (ViewHolder) v.getTag();

			// A null event id means this channel row has no current event.
			final boolean isEventPresent = !c.isNull(mColIndexEventId);
			final EventDbjo event = new EventDbjo(c);

			final String chlogoPath = c.getString(mColIndexChannelLogo);

			// update cover images
			switch (viewRefs.resourceId) {
			case R.layout.item_live_events:
				final long chId = c.getLong(mColIndexChannelId);

				// load channel image
				mImageManager.setOrLoadAsyncImage(chlogoPath, viewRefs.channelLogo, true);

				// A non-null title view means the time view is expected to exist too.
				if (viewRefs.titleTxt != null) {
					// fill title
					viewRefs.titleTxt.setText(event.getTitle());

					// Single column information
					if (isEventPresent) {
						viewRefs.timeTxt.setText(mDateFormat.format(event.getInit()) + " - "
								+ mDateFormat.format(event.getEnd()) + " h");

						// Falls back to the channel logo when the event has no local image.
						String s = event.getLogoFilePath() == null ? chlogoPath : event
								.getLogoFilePath();
						mImageManager.setOrLoadAsyncImage(s, viewRefs.backImage, true);

					} else {
						viewRefs.timeTxt.setText(null);
						mImageManager.setOrLoadAsyncImage(chlogoPath, viewRefs.backImage, true);

					}
				}

				break;
			case R.layout.item_cover_flow_image:
				// load channel image, the event's once it is downloaded
				String s = isEventPresent && event.getLogoFilePath() != null ? event.getLogoFilePath() : chlogoPath;
				mImageManager.setOrLoadAsyncImage(s, viewRefs.backImage, true);
				break;
			default:
				Log.d(TAG, "ERROR: view resource ID not supported: " + viewRefs.resourceId);
			}

			super.bindView(v, ctx, c);
		} else {
			Log.w(TAG, "WARNING: tried to bind view "
					+ "with an invalid cursor: "
					+ (c == null ? "null" : (c.isClosed() ? "closed" : "position " + c.getPosition())));
		}

	}

	@Override
	public long getItemId(Cursor c) {
		// May be called before any view is created or any load finishes.
		if (mColIndexChannelId < 0) {
			initColIndices(c);
		}

		return c.getLong(mColIndexChannelId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		Loader<Cursor> res = null;

		Context ctx = getContext();
		if (ctx != null) {
			Log.d(TAG, "Creating loader with id " + id + ", channel type " + mChannelType);

			// A non-zero recommended value becomes true. ALL becomes null, meaning no filter.
			res = DbManager
					.getSpecialMultitable(ctx)
					.clQueryChannelCurrentEvents(
							(mChannelType == ALL ? null : mChannelType),
							(mChannelRecommended == ALL ? null : mChannelRecommended != 0));
		}

		// Null when the adapter has no Context.
		return res;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Init column indexes if not done
		if (mColIndexChannelId < 0 && c != null) {
			initColIndices(c);
		}

		// Checks if an event is present in the data of the current loader
		boolean hasEvents = false;
		if (c != null) {
			// Any row with an event counts, the first one may have none
			for (c.moveToPosition(-1); !hasEvents && c.moveToNext(); ) {
				hasEvents = !c.isNull(mColIndexEventId);
			}
		}

		// Drops any pending reload so at most one is queued per load.
		mHandler.removeCallbacks(mUpdateEventsRunnable);

		if (hasEvents) {
			Context ctx = getContext();
			if (ctx != null) {
				long minEventEnd = Long.MAX_VALUE;
				final long nowLong = new Date().getTime();
				// Local reference to the download manager
				final ImageDownloadManager imgDownManager = ClicBlueApp.fromContext(ctx)
						.getImageDownloadManager();
				// Start iterating from the beginning of the cursor
				c.moveToPosition(-1);
				// Find the closest end date, the event id and iterate to check
				// if the event logo must be downloaded
				while (c.moveToNext()) {
					// First, get the event end time and check it
					long evEndDate = c.getLong(mColIndexEventEnd);
					// Only ends still in the future count. Past ones would give a zero or negative
					// delay.
					if (evEndDate > nowLong && evEndDate < minEventEnd) {
						// Event end date is in the future and earlier than
						// minimum end time found yet. Set it as the new minimum
						minEventEnd = evEndDate;
					}

					// Now, get the event id and check if the image must be
					// downloaded
					long evId = c.getLong(mColIndexEventId);
					// The list is never cleared, so each event id is checked at most once per
					// adapter instance.
					if (!mEventLogoChecklist.contains(evId)) {
						// Add the event id to the list to only do the check
						// once per event id
						mEventLogoChecklist.add(evId);

						EventDbjo ev = new EventDbjo(c);

						// If the image file path is not set, check if the
						// event has an image set online. If it does, then try
						// to download the image
						String logoFilePath = ev.getLogoFilePath();
						final String logoUrl = ev.getEventLogo();
						// Downloads only when there is no local file yet and the event has a URL.
						if (TextUtils.isEmpty(logoFilePath) && !TextUtils.isEmpty(logoUrl)) {
							imgDownManager
									.postCommand(
											ImageDownloadManager.ImageDownloadCommand.Priority.HIGH,
											new ImageDownloadManager.ImageDownloadCommand(
													ImageDownloadManager.ImageDownloadCommand.Command.DOWNLOAD,
													ImageManager.ImageType.URL_EVENT_LOGO,
													evId,
													ServerApi.buildGetEventLogoUrl(ctx, logoUrl)));
						}
					}
				}

				// Long.MAX_VALUE remaining means no event ends in the future.
				if (minEventEnd < Long.MAX_VALUE) {
					// If there exists an event end time, estimate when
					// the next load must be done to refresh the info.
					Log.d(TAG, "Closest event end: " + minEventEnd + " ("
							+ new Date(minEventEnd) + ")");

					// Try to add a safe threshold
					long delta = minEventEnd - nowLong + DELAY_THRESHOLD_MS;

					// But make sure the delay is not esp. short, which
					// would cause high update frequency
					if (delta > MIN_DELAY_MS) {
						Log.d(TAG,
								"Will update events in " + (int) (delta / 1000) + " seconds");
					} else {
						Log.w(TAG, "Event end delay too small, using minimum: " + delta + " -> "
								+ MIN_DELAY_MS);
						// Example: an event ending in 10 s gives delta 11000 ms, which is raised
						// to 30000. One ending in 5 min gives 301000 ms, used as is.
						delta = MIN_DELAY_MS;
					}

					// Now post the runnable to reload events after that
					// delay to keep displayed info
					mHandler.postDelayed(mUpdateEventsRunnable, delta);
				} else {
					// Log data to debug
					c.moveToFirst();
					// The scan left the cursor past the last row, so it is moved back to log the
					// first event.
					Log.w(TAG, "No minimum date could be calculated. Cursor count: "
							+ c.getCount() + ", first event: " + new EventDbjo(c));
				}
			}
		}

		// The base class receives the cursor after the scan has moved its position.
		super.onLoadFinished(loader, c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A queued reload must not restart a loader that has been reset.
		mHandler.removeCallbacks(mUpdateEventsRunnable);

		super.onLoaderReset(loader);
	}

	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "Finalizing TvChannelsAdapter instance");
		// Removes the runnable once the adapter is collected, because the weak reference alone
		// leaves it queued.
		mHandler.removeCallbacks(mUpdateEventsRunnable);

		super.finalize();
	}

}
