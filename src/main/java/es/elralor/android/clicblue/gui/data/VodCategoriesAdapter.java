/*
 * Lists the VOD categories returned by the categories-with-VOD query as rows, each backed by its
 * own adapter of that category's contents. Rows are read as CategoryDbjo. The category id is used
 * both as the cursor item id and as the row id, so the two match.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.CategoryDbjo;

/**
 * One row per VOD category that has contents, each with the category's contents.
 */
public class VodCategoriesAdapter extends VodRowAdapter {

	public VodCategoriesAdapter(Context ctx, LoaderManager loaderManager) {
		super(ctx, loaderManager);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> res = null;
		Context ctx = getContext();
		if (ctx != null) {
			res = DbManager.getSpecialMultitable(ctx).clQueryCategoriesWithVod();
		}
		return res;
	}

	@Override
	public long getItemId(Cursor c) {
		return new CategoryDbjo(c).getIdCategory();
	}

	@Override
	protected BaseDbjo newDbjoFromCursor(Cursor c) {
		return new CategoryDbjo(c);
	}

	@Override
	protected String getDbjoItemTitle(BaseDbjo data) {
		return ((CategoryDbjo) data).getCategoryName();
	}

	@Override
	protected long getDbjoItemId(BaseDbjo data) {
		return ((CategoryDbjo) data).getIdCategory();
	}

	@Override
	protected CursorLoaderAdapter newAdapterForRow(BaseDbjo data, Context ctx, LoaderManager lm) {
		// Row adapters are built with the cover flow flag off, and each gets its own loader id on
		// the shared LoaderManager.
		return new VodContentsOfCategoryAdapter((CategoryDbjo) data, ctx, lm, false);
	}
}
