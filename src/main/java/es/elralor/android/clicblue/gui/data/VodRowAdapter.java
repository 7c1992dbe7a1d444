/*
 * Builds VOD rows through the base row adapter and forces the height of each row's horizontal list
 * to the vod_event_height dimension. The height is read once in the constructor, rounded to whole
 * pixels, and set in newView after the base class has made the row and its ViewHolder tag.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import es.elralor.android.cleartv.R;

/**
 * Generates VOD row lists, setting the height of the horizontal list of each
 * row.
 * 
 */
public abstract class VodRowAdapter extends RowGeneratorAdapter {

	private final static String TAG = VodRowAdapter.class.getSimpleName();

	private final int mListHeight;

	public VodRowAdapter(Context ctx, LoaderManager loaderManager) {
		super(ctx);

		mListHeight = Math.round(ctx.getResources().getDimension(R.dimen.vod_event_height));

		super.initLoader(loaderManager);

		Log.d(TAG, "Created");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);

		final ViewHolder viewRefs = (ViewHolder) v.getTag();

		// The layout params are changed in place before the view is attached, so the new height
		// applies when it is first laid out.
		final ViewGroup.LayoutParams layoutParms = viewRefs.horListView.getLayoutParams();
		layoutParms.height = mListHeight;

		return v;
	}
}
