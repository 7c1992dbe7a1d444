/*
 * Lists the coupon sectors that have coupons as rows, each row getting its own adapter of that
 * sector's coupons. The loader is started from the constructor, and cursor rows are read as
 * CouponSectorDbjo objects. The sector's activity id serves both as the cursor item id and as the
 * row's id, so the two always agree.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponSectorDbjo;

/**
 * One row per coupon sector that has coupons, each with the sector's coupons.
 */
public class CouponSectorsAdapter extends RowGeneratorAdapter {

	public CouponSectorsAdapter(Context ctx, LoaderManager loaderManager) {
		super(ctx);
		// Called only after super(ctx) has run, because onCreateLoader reads the context stored
		// there.
		super.initLoader(loaderManager);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> res = null;
		Context ctx = getContext();
		if (ctx != null) {
			res = DbManager.getSpecialMultitable(ctx).clQuerySectorsWithCoupon();
		}
		return res;
	}

	@Override
	public long getItemId(Cursor c) {
		return new CouponSectorDbjo(c).getIdActivity();
	}

	@Override
	protected BaseDbjo newDbjoFromCursor(Cursor c) {
		return new CouponSectorDbjo(c);
	}

	@Override
	protected String getDbjoItemTitle(BaseDbjo data) {
		return ((CouponSectorDbjo) data).getDsActivity();
	}

	@Override
	protected long getDbjoItemId(BaseDbjo data) {
		return ((CouponSectorDbjo) data).getIdActivity();
	}

	@Override
	protected CursorLoaderAdapter newAdapterForRow(BaseDbjo data, Context ctx, LoaderManager lm) {
		// Each row's adapter draws its own loader id from newLoaderId, so all rows can share the
		// one LoaderManager passed in.
		return new CouponsOfSectorAdapter((CouponSectorDbjo) data, ctx, lm);
	}
}
