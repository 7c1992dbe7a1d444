/*
 * Reads every stored ad spot impression and turns each into one JSON entry of a spot-viewed array.
 * The rows are read in cursor mode, one dbjo per row, and the cursor is closed even when building
 * an entry throws.
 */
package es.elralor.android.clicblue.stats.processor;

import android.content.Context;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.stats.db.StatBannerDbjo;
import es.elralor.android.clicblue.stats.db.StatBannerTable;

import java.text.SimpleDateFormat;

import org.json.JSONArray;

/** Sends every ad spot impression with its channel and date */
public class BannerStatsProcessor implements StatsProcessor
{
	@Override
	public Class<?>[] getRequiredDbTables()
	{
		return new Class<?>[] { StatBannerTable.class };
	}

	@Override
	public Object processStats(Context ctx, Object[] tables, SimpleDateFormat serverDf) throws Exception
	{
		JSONArray res = new JSONArray();
		Cursor c = ((StatBannerTable) tables[0]).queryAll();
		try
		{
			while (c.moveToNext())
			{
				StatBannerDbjo stat = new StatBannerDbjo(c);
				ServerApi.buildAndAddSpotViewedJsonObj(res, stat.getIdSpot(), stat.getIdChannel(),
						stat.getViewDate(), serverDf);
			}
		}
		finally
		{
			c.close();
		}
		// An empty table yields null, so nothing is sent.
		return (res.length() > 0) ? res : null;
	}

	@Override
	public String getDeliveryUrl(Context ctx)
	{
		return ServerApi.buildSetSpotViewedUrl(ctx);
	}
}
