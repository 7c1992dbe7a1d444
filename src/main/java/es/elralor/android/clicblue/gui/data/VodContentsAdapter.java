/*
 * Shows a list of VOD films as cover images loaded from a cursor loader, leaving the query to
 * subclasses through the loader callbacks they implement. newView inflates a coverflow or a plain
 * film layout and keeps the image view in a ViewHolder tag. bindView reads the row as a VodDbjo
 * and hands its logo path to the shared image manager.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;

/**
 * Implements a basic load of films logo. Other data must be retrieved by the
 * deriving clases.
 * 
 */
public abstract class VodContentsAdapter extends CursorLoaderAdapter {

	private final static String TAG = VodContentsAdapter.class.getSimpleName();

	private static class ViewHolder {
		ImageView imgView = null;
	}

	/**
	 * Defaults to all types but is always replaced by the constructor argument; subclasses can
	 * read it directly or through getTypeId.
	 */
	protected long mTypeId = GeneralConstants.ALL_TYPES_ID;

	private boolean mIsCoverflowList = false;
	private ImageManager mImageManager = null;

	public VodContentsAdapter(long typeId, Context ctx, LoaderManager loaderManager,
			boolean isCoverflowList) {
		super(ctx);

		mTypeId = typeId;
		mImageManager = ClicBlueApp.fromContext(ctx).getImageManager();
		mIsCoverflowList = isCoverflowList;

		super.initLoader(loaderManager);

		Log.d(TAG, "Created");
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		ViewHolder viewRefs = new ViewHolder();

		// The two layouts name their image view differently, so the lookup below tries the film id
		// first and falls back to the coverflow id.
		final int resourceId = mIsCoverflowList ? R.layout.item_cover_flow_film : R.layout.item_film;
		View v = mInflater.inflate(resourceId, parent, false);

		viewRefs.imgView = v.findViewById(R.id.itemFilmImage);
		if (viewRefs.imgView == null) {
			viewRefs.imgView = v.findViewById(R.id.coverFlowImage);
		}

		v.setTag(viewRefs);

		return v;
	}

	@Override
	public void bindView(View v, Context ctx, Cursor c) {
		// A null or closed cursor, or one not placed on a row, is only logged and the view is left
		// unbound.
		if (c != null && !c.isClosed() && c.getPosition() >= 0) {
			final VodDbjo vod = new VodDbjo(c);
			final ViewHolder viewRefs = (ViewHolder) v.getTag();

			// load image
			mImageManager.setOrLoadAsyncImage(vod.getLogoFilePath(), viewRefs.imgView, true);

			super.bindView(v, ctx, c);
		} else {
			Log.w(TAG, "WARNING: tried to bind view "
					+ "with an invalid cursor: "
					+ (c == null ? "null" : (c.isClosed() ? "closed" : "position " + c.getPosition())));
		}

	}

	public long getTypeId() {
		return mTypeId;
	}

	@Override
	public long getItemId(Cursor c) {
		// Rows are identified by their content id, not the cursor position.
		return new VodDbjo(c).getIdContent();
	}

}
