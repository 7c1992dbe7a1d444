/*
 * Feeds the filter dialog a list of all channels, loaded through the channel table's cursor
 * loader. The shared filter base receives the select-all checkbox and the ids already selected,
 * and this class supplies each row's name and channel id through the two getters.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.CheckBox;

import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;

import java.util.List;

/**
 * A checkbox per channel, for the filter dialog.
 */
public class FilterChannelsAdapter extends FilterBaseAdapter {

	public FilterChannelsAdapter(Context ctx, LoaderManager loaderManager, CheckBox selectAllCheckbox, List<Long> itemsSelected) {
		super(ctx, selectAllCheckbox, itemsSelected);
		// The loader is started only once the base constructor has stored the context that
		// onCreateLoader needs.
		super.initLoader(loaderManager);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> res = null;
		Context ctx = getContext();
		if (ctx != null) {
			res = DbManager.getChannelTable(ctx).clQueryAll();
		}
		return res;
	}

	@Override
	protected String getItemName(Cursor c) {
		return new ChannelDbjo(c).getChannelName();
	}

	@Override
	protected long getItemId(Cursor c) {
		return new ChannelDbjo(c).getId();
	}
}
