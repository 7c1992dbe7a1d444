package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.CouponDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponSectorDbjo;
import es.elralor.android.clicblue.util.Toolbox;

/**
 * This class adapts a coupons cursor for a list view.
 */
public class CouponsOfSectorAdapter extends CursorLoaderAdapter {
	/**
	 * Tag used for logging.
	 */
	private static final String TAG = CouponsOfSectorAdapter.class.getSimpleName();
	
	/**
	 * The identifier of the coupon sector this adapter filters by.
	 */
	private final long mSectorId;
	
	/**
	 * Whether to show only {@link Featured} coupons in this list.
	 */
	private final boolean mIsFeatured;
	
	/**
	 * If grid displays cover flows.
	 */
	private boolean mIsCoverflowList = false;
	
	/**
	 * The image manager to use to asynchronously fetch images for each coupon.
	 */
	private final ImageManager mImageManager;
	
	/*
	 * View holder design pattern.
	 */
	private static class ViewHolder {
		ImageView imgView = null;
	};
	
	public CouponsOfSectorAdapter(CouponSectorDbjo cs, Context ctx, LoaderManager loaderManager) {
		// Defaults are not featured and not cover flow.
		this(cs, false, ctx, loaderManager, false);
	}
	
	public CouponsOfSectorAdapter(CouponSectorDbjo cs, boolean isFeatured, Context ctx, LoaderManager loaderManager, boolean isCoverflowList) {
		super(ctx);
		// A null sector gives -1 as the sector id passed to the query.
		mSectorId = (cs != null)? cs.getIdActivity() : GeneralConstants.ALL_TYPES_ID;
		mImageManager = ClicBlueApp.fromContext(ctx).getImageManager();
		mIsFeatured = isFeatured;
		mIsCoverflowList = isCoverflowList;
		// onCreateLoader reads mSectorId and mIsFeatured, so both are assigned before the loader
		// is started.
		super.initLoader(loaderManager);
		Log.d(TAG, "Created");
	}
	
	/**
	 * @return the coupon sector identifier this adapter filters by.
	 */
	public long getSectorId() {
		return mSectorId;
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		ViewHolder viewRefs = new ViewHolder();
		
		//inflate and set the tag for the view
		int resourceId;
		// Tablets always use item_coupon. The cover flow layout is used only on phones in a cover
		// flow list.
		if (Toolbox.isDeviceTablet(ctx) || !mIsCoverflowList) {
			resourceId = R.layout.item_coupon;
		} else {
			resourceId = R.layout.item_cover_flow_image;
		}
		
		View v = mInflater.inflate(resourceId, parent, false);
		// The holder tries the coupon layout's image id and falls back to the cover flow one, so
		// it works with either layout.
		viewRefs.imgView = v.findViewById(R.id.itemCouponImage);
		if (viewRefs.imgView == null) {
			viewRefs.imgView = v.findViewById(R.id.coverFlowImage);
		}
		v.setTag(viewRefs);
		
		return v;
	}

	@Override
	public void bindView(View v, Context ctx, Cursor c) {
		// An invalid cursor leaves the view untouched and skips super.bindView.
		if (c == null || c.isClosed() || c.getPosition() < 0) {
			Log.w(TAG, "WARNING: tried to bind view with an invalid cursor: "+((c == null)? "null" : (c.isClosed()? "closed" : "position "+c.getPosition())));
		} else {
			final CouponDbjo coupon = new CouponDbjo(c);
			
			ViewHolder viewRefs = (ViewHolder) v.getTag(); //get the view object
			mImageManager.setOrLoadAsyncImage(coupon.getCouponResource(), viewRefs.imgView, true);
			
			super.bindView(v, ctx, c);
		}
	}

	@Override
	public long getItemId(Cursor c) {
		return (new CouponDbjo(c)).getIdCoupon();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		Context ctx = getContext();
		
		if (ctx != null) {
			Log.d(TAG, "Creating loader with id "+id+" for coupon sector "+mSectorId+", featured: "+mIsFeatured);
			// A null loader is returned when the context is gone.
			loader = DbManager.getCouponTable(ctx).clQueryBySector(mSectorId, mIsFeatured);
		}
		
		return loader;
	}
}
