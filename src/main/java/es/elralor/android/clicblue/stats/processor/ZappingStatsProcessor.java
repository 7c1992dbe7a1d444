/*
 * Reads every stored live channel viewing and turns each into a channel-viewed JSON entry, with
 * its channel and its start and end dates formatted in the server format. Unlike
 * TimeStatsProcessor, it applies no minimum length and sums nothing.
 */
package es.elralor.android.clicblue.stats.processor;

import android.content.Context;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.stats.db.StatChannelDbjo;
import es.elralor.android.clicblue.stats.db.StatChannelTable;

import java.text.SimpleDateFormat;

import org.json.JSONArray;

/** Sends every live channel viewing, with its start and end, so the server sees the zapping */
public class ZappingStatsProcessor implements StatsProcessor
{
	@Override
	public Class<?>[] getRequiredDbTables()
	{
		return new Class<?>[] { StatChannelTable.class };
	}

	@Override
	public Object processStats(Context ctx, Object[] tables, SimpleDateFormat serverDf) throws Exception
	{
		JSONArray res = new JSONArray();
		Cursor c = ((StatChannelTable) tables[0]).queryAll();
		try
		{
			while (c.moveToNext())
			{
				StatChannelDbjo stat = new StatChannelDbjo(c);
				ServerApi.buildAndAddChannelViewedJsonObj(res, stat.getIdChannel(), stat.getViewStart(),
						stat.getViewEnd(), serverDf);
			}
		}
		finally
		{
			c.close();
		}
		// Null for an empty table, so there is nothing to deliver.
		return (res.length() > 0) ? res : null;
	}

	@Override
	public String getDeliveryUrl(Context ctx)
	{
		return ServerApi.buildSetChannelViewedUrl(ctx);
	}
}
