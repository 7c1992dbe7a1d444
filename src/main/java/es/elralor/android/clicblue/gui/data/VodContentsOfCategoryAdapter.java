/*
 * Loads the VOD contents of one category, choosing the query by the type id passed to the base.
 * ALL_TYPES_ID uses the VOD table's genre query; any other id uses the category query of the
 * multitable.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.CategoryDbjo;

/**
 * VOD contents of a category, or all of them when the category is null.
 */
public class VodContentsOfCategoryAdapter extends VodContentsAdapter {

	private final static String TAG = VodContentsOfCategoryAdapter.class.getSimpleName();

	public VodContentsOfCategoryAdapter(CategoryDbjo cat, Context ctx, LoaderManager loaderManager, boolean isCoverflowList) {
		// A null category becomes ALL_TYPES_ID, as does a category whose id already equals it, so
		// both list every content.
		super(cat != null ? cat.getIdCategory() : GeneralConstants.ALL_TYPES_ID, ctx, loaderManager, isCoverflowList);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Runs inside the base constructor, so only mTypeId may be read here.
		Loader<Cursor> res = null;
		Context ctx = getContext();
		if (ctx != null) {
			Log.d(TAG, "Creating loader with id " + id + " for category " + mTypeId);
			// For example, a category with id 5 takes the else branch and queries by category 5.
			if (mTypeId == GeneralConstants.ALL_TYPES_ID) {
				res = DbManager.getVodTable(ctx).clQueryByGenre(GeneralConstants.ALL_TYPES_ID);
			} else {
				res = DbManager.getSpecialMultitable(ctx).clQueryVodByCategory(mTypeId);
			}
		}
		return res;
	}
}
