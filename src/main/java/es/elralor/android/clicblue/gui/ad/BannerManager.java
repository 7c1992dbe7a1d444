/*
 * Finds the ad spots that the SchedSpot table schedules for the current moment, gets each spot's
 * details and image, and records their impressions and interactions. The banner, overlay and
 * interstitial code all go through queryScheduledSpots to pick a schedule row and through loadSpot
 * to get that row's spot. loadSpot reads the BannerSpot table first and otherwise starts a
 * SpotDownloadTask, which stores the spot there so later loads skip the network. BannerCarousel is
 * a self-reposting runnable on the main-thread handler: each run loads one spot, and the listener
 * callbacks post the next run.
 */
package es.elralor.android.clicblue.gui.ad;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;
import es.elralor.android.clicblue.database.dbjo.SchedSpotDbjo;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.net.HttpItemDownloadTask;
import es.elralor.android.clicblue.net.ImageDownloadManager;
import es.elralor.android.clicblue.net.SimpleHttpPostAsyncTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.BannerSpotParser;
import es.elralor.android.clicblue.net.api.spec.BannerSpotSpec;
import es.elralor.android.clicblue.stats.db.StatBannerDbjo;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Ad spots shared by the banners, overlays and interstitials: which spots the schedule gives for
 * now, their details and image (downloaded once and kept in the BannerSpot table), and their
 * impression and interaction stats. It also rotates the banner spots in the banner views of the
 * tab screens.
 */
public class BannerManager {

	public enum SpotStatType {IMPRESSION, INTERACTION};

	private static final String TAG = BannerManager.class.getSimpleName();

	/** Delay before looking again at the schedule when it has no banner for now */
	private static final int CAROUSEL_RECHECK_DELAY_MS = 60000;

	/**
	 * Bound to the main looper, so carousel runs and their reposts happen on the UI thread
	 * whichever thread started them.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Starts rotating the banners scheduled now in the view, each one for its show time. A null
	 * view (layouts without banner) starts nothing and gives null.
	 * @return The handle to pass to {@link #stopBannerCarousel(Runnable)}.
	 */
	public static Runnable startBannerCarousel(ImageView bannerView) {
		BannerCarousel res = null;
		if (bannerView != null) {
			res = new BannerCarousel(bannerView);
			sHandler.post(res);
		}
		return res;
	}

	/**
	 * Removing the queued runs stops the rotation. The flag also makes a spot download that is
	 * still running ignore its result, instead of showing it and posting again.
	 */
	public static void stopBannerCarousel(Runnable carousel) {
		sHandler.removeCallbacks(carousel);
		((BannerCarousel) carousel).mStopped = true;
	}

	/**
	 * An impression is stored for the next stats delivery; an interaction is sent at once.
	 */
	public static void sendSpotStats(Context ctx, SpotStatType type, long idSpot, long channelId) {
		Log.d(TAG, "Spot " + idSpot + " " + type + " on channel " + channelId);
		// The date of both kinds of stat is taken at the moment of this call, not when the spot
		// was first shown.
		switch (type) {
		case IMPRESSION:
			ClicBlueApp.fromContext(ctx).getAudienceStatsManager().addStat(
					new StatBannerDbjo().setIdSpot(idSpot).setIdChannel(channelId).setViewDate(new Date()));
			break;
		case INTERACTION:
			new SimpleHttpPostAsyncTask(ServerApi.buildSetSpotInteractedUrl(ctx),
					ServerApi.buildSpotInteractedPostBody(idSpot, channelId, new Date())).execute();
			break;
		}
	}

	/**
	 * The schedule rows of a spot type whose window has not ended yet, in order of start. A null
	 * channel gives the rows of every channel.
	 */
	static List<SchedSpotDbjo> queryScheduledSpots(Context ctx, String spotType, Long channelId) {
		List<SchedSpotDbjo> res = new ArrayList<SchedSpotDbjo>();
		// fc_end is compared with the current time in milliseconds. The rows include windows that
		// have not started yet, and callers drop those by checking the start date themselves.
		String selection = "spot_type=? AND fc_end>?";
		String[] args = new String[] {spotType, Long.toString(System.currentTimeMillis())};
		if (channelId != null) {
			selection += " AND id_channel=?";
			// The argument array is rebuilt with a third slot so it matches the third placeholder
			// added to the selection.
			args = new String[] {args[0], args[1], channelId.toString()};
		}
		// Ordering by fc_init lets callers take the first row that has started, and lets the
		// overlay code stop at the first future row.
		Cursor c = DbManager.getSchedSpotTable(ctx).query(null, selection, args, null, null, "fc_init ASC");
		if (c != null) {
			while (c.moveToNext()) {
				SchedSpotDbjo sched = new SchedSpotDbjo(c);
				sched.detachFromCursor();
				res.add(sched);
			}
			c.close();
		}
		return res;
	}

	/**
	 * Hands the spot of a schedule row to the listener on the UI thread, with its image stored
	 * locally: at once when it is stored already, otherwise once it is downloaded. When it can't
	 * be had, the listener only gets the finish call with a count of 0.
	 */
	static void loadSpot(Context ctx, SchedSpotDbjo sched, HttpItemDownloadTask.IItemRxListener<BannerSpotDbjo> listener) {
		// A spot is stored once per spot and channel pair, so the same spot scheduled on two
		// channels is looked up, and stored, twice.
		Cursor c = DbManager.getBannerSpotTable(ctx).query(null, "id_spot=? AND id_channel=?",
				new String[] {sched.getIdSpot().toString(), sched.getChannelId().toString()}, null, null, null);
		if (c != null && c.moveToFirst()) {
			BannerSpotDbjo spot = new BannerSpotDbjo(c);
			spot.detachFromCursor();
			c.close();
			listener.onItemReceived(spot);
			// When the spot is served from the table, the listener is called right away on the
			// caller's thread, before loadSpot returns.
			listener.onFinishReceivingItems(true, 1, null);
		} else {
			if (c != null) {
				c.close();
			}
			// The open cursor is closed before the download starts, on both the empty and the null
			// path.
			new SpotDownloadTask(ctx, sched).setListener(listener).execute();
		}
	}

	/**
	 * Downloads a spot's details, then its image, and stores both in the BannerSpot table before
	 * the spot is handed on. The spot takes the ids of its schedule row.
	 */
	private static class SpotDownloadTask extends HttpItemDownloadTask<BannerSpotDbjo> {
		private final Context mContext;
		private final long mIdSpot;
		private final long mChannelId;
		/** Got on the UI thread, where the image manager must be created */
		private final ImageManager mImageManager;
		private final ImageDownloadManager mImageDownloadManager;

		SpotDownloadTask(Context ctx, SchedSpotDbjo sched) {
			super(ServerApi.buildGetSpotUrl(ctx, sched.getIdSpot()), new BannerSpotParser());
			mContext = ctx.getApplicationContext();
			mIdSpot = sched.getIdSpot();
			mChannelId = sched.getChannelId();
			mImageManager = ClicBlueApp.fromContext(ctx).getImageManager();
			mImageDownloadManager = ClicBlueApp.fromContext(ctx).getImageDownloadManager();
		}

		/** Runs on the download thread */
		@Override
		public void onElementParsed(BannerSpotDbjo spot) {
			// The image is requested under the schedule row's spot id, and the file is looked up
			// with that same id on the next line.
			mImageDownloadManager.downloadImage(new ImageDownloadManager.ImageDownloadCommand(
					ImageDownloadManager.ImageDownloadCommand.Command.DOWNLOAD, ImageManager.ImageType.BANNER,
					mIdSpot, spot.getResourceUrl()), mContext);
			File imgFile = mImageManager.createImageFile(ImageManager.ImageType.BANNER, mIdSpot);
			// The spot is stored and passed on only if the image file exists once the download
			// call returns. Otherwise super.onElementParsed is never called, so nothing is stored
			// and nothing reaches the listener.
			if (imgFile != null && imgFile.exists()) {
				// The ids of the schedule row are written over whatever the parsed details held,
				// so the stored row matches the key that loadSpot queries by.
				spot.getContentValues().put(BannerSpotSpec.ID_SPOT, mIdSpot);
				spot.getContentValues().put(BannerSpotSpec.ID_CHANNEL, mChannelId);
				spot.setResource(imgFile.getAbsolutePath());
				DbManager.getBannerSpotTable(mContext).insert(spot);
				super.onElementParsed(spot);
			} else {
				Log.w(TAG, "No image for spot " + mIdSpot + " from " + spot.getResourceUrl());
			}
		}
	}

	/**
	 * Shows the banners scheduled now one after the other, each for its show time, starting over
	 * when all were shown. Runs on the UI thread.
	 */
	private static class BannerCarousel implements Runnable, HttpItemDownloadTask.IItemRxListener<BannerSpotDbjo> {
		private final ImageView mView;
		private int mNextIndex = 0;
		private boolean mStopped = false;

		BannerCarousel(ImageView view) {
			mView = view;
		}

		@Override
		public void run() {
			// Only the rows whose start has passed are on now; the query also returns windows that
			// start later.
			List<SchedSpotDbjo> current = new ArrayList<SchedSpotDbjo>();
			for (SchedSpotDbjo sched : queryScheduledSpots(mView.getContext(), BannerSpotSpec.TYPE_BANNER, null)) {
				if (!sched.getInit().after(new Date())) {
					current.add(sched);
				}
			}
			if (current.isEmpty()) {
				Log.d(TAG, "No banner scheduled now");
				// With nothing scheduled, the banner image and its click action are cleared, so an
				// expired banner is not left on screen.
				ClicBlueApp.fromContext(mView.getContext()).getImageManager().setOrLoadAsyncImage(null, mView, false);
				mView.setOnClickListener(null);
				sHandler.postDelayed(this, CAROUSEL_RECHECK_DELAY_MS);
			} else {
				// The running index is taken modulo the current count, so rotation goes on when
				// the list grows or shrinks. For example, the fifth run (index 4) over 3 spots
				// shows the one at position 1. The next run is posted by the listener callbacks,
				// not here.
				loadSpot(mView.getContext(), current.get(mNextIndex++ % current.size()), this);
			}
		}

		@Override
		public void onItemReceived(final BannerSpotDbjo spot) {
			if (!mStopped) {
				Log.d(TAG, "Showing banner " + spot);
				ClicBlueApp.fromContext(mView.getContext()).getImageManager().setOrLoadAsyncImage(spot.getResource(), mView, false);
				// The click handler holds this spot, so a click opens its URL and counts an
				// interaction for the spot that is on screen at that moment.
				mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toolbox.openExternalUrl(v.getContext(), spot.getUrl());
						sendSpotStats(v.getContext(), SpotStatType.INTERACTION, spot.getIdSpot(), spot.getChannelId());
					}
				});
				sendSpotStats(mView.getContext(), SpotStatType.IMPRESSION, spot.getIdSpot(), spot.getChannelId());
				// The next spot is shown after this one's show time, for example 10 seconds gives
				// a delay of 10000 ms.
				sHandler.postDelayed(this, spot.getShowTime().getSeconds() * 1000);
			}
		}

		@Override
		public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> asyncTask) {
			// A run is posted here only when nothing arrived; when a spot arrived, onItemReceived
			// has posted one already, and a second post would double the rotation.
			if (itemCount == 0 && !mStopped) {
				sHandler.postDelayed(this, CAROUSEL_RECHECK_DELAY_MS);
			}
		}
	}
}
