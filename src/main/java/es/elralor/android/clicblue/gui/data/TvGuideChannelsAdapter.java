/*
 * Backs the TV guide's channel column with a cursor loader over the channel table, showing either
 * type 2 (premium) channels or every other type, as chosen by the constructor flag. The flag and
 * the image manager are set before super.initLoader is called, so they are in place for the loader
 * callbacks. Each row is bound to a ChannelView, which gets a Channel built from the current
 * cursor row and the shared image manager. After each load, an optional observer is told the data
 * is ready.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.table.ChannelTable;
import es.elralor.android.clicblue.gui.fragment.tvguide.data.Channel;
import es.elralor.android.clicblue.gui.fragment.tvguide.util.LoaderManagerObserver;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.ChannelView;

public class TvGuideChannelsAdapter extends CursorLoaderAdapter {

	private final static String TAG = TvGuideChannelsAdapter.class.getSimpleName();

	/**
	 * Optional; stays null until setLoaderManagerObserver is called, and then load results are
	 * simply not reported.
	 */
	private LoaderManagerObserver m_loaderManagerObserver = null;
	private ImageManager m_imageManager = null;
	private final boolean mIsPremium;

	public TvGuideChannelsAdapter(boolean premium, Context ctx, LoaderManager loaderManager) {
		super(ctx);

		mIsPremium = premium;
		m_imageManager = ClicBlueApp.fromContext(ctx).getImageManager();

		super.initLoader(loaderManager);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		Log.d(TAG, "Creating loader with id " + id);
		
		Loader<Cursor> res = null;
		
		Context ctx = getContext();
		if (ctx != null) {
			final ChannelTable table = DbManager.getChannelTable(ctx);
			// channel type 2: premium channels; recommended or not
			if (mIsPremium) {
				res = table.clQueryByType(2, null);
			} else {
				res = table.clQueryByNotType(2, null);
			}
		}
		
		return res;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// The observer is notified only after the base class has handled the new cursor, so it
		// runs once the adapter holds the fresh data.
		super.onLoadFinished(loader, c);

		if (m_loaderManagerObserver != null) {
			m_loaderManagerObserver.onLoadFinished();
		}

	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		// Binding needs an open cursor placed on a row; position -1 (before the first row) or a
		// null or closed cursor is only logged, and the view keeps its old content.
		if (c != null && !c.isClosed() && c.getPosition() >= 0) {
			final ChannelView channelView = (ChannelView) view;
			channelView.setChannel(parseChannel(new ChannelDbjo(c)), m_imageManager);
		} else {
			Log.w(TAG, "WARNING: tried to bind view "
					+ "with an invalid cursor: "
					+ (c == null ? "null" : (c.isClosed() ? "closed" : "position " + c.getPosition())));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new ChannelView(context);
	}

	@Override
	public long getItemId(Cursor c) {
		// The item id is the channel's own id read from the row, so list ids match channel ids.
		return new ChannelDbjo(c).getId();
	}

	public void setLoaderManagerObserver(LoaderManagerObserver obs) {
		m_loaderManagerObserver = obs;
	}

	private Channel parseChannel(ChannelDbjo data) {
		final Channel channel = new Channel();

		channel.setId(data.getId());
		channel.setName(data.getChannelName());
		channel.setNumber(data.getChannelNumber());
		// The channel's position is the cursor row index, which is also its index in this adapter.
		channel.setPosition(data.getCursor().getPosition());
		channel.setLogoPath(data.getLogoFilePath());

		return channel;
	}
}
