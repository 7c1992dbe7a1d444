/*
 * Turns the stored live channel and catch-up event viewings into audience qualifiers. It first
 * loads every time slot from the main database, then walks both stats tables. For viewings that
 * reach the minimum length, it adds the minutes per channel, per subgenre and per slot, and to a
 * total; each event also adds one hit. The sums are then emitted as JSON entries in the order
 * channel, subgenre, slot, total.
 */
package es.elralor.android.clicblue.stats.processor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.TimeSlotDbjo;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.stats.db.StatChannelDbjo;
import es.elralor.android.clicblue.stats.db.StatChannelTable;
import es.elralor.android.clicblue.stats.db.StatEventDbjo;
import es.elralor.android.clicblue.stats.db.StatEventTable;
import es.elralor.android.clicblue.stats.util.ContentTimeStat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Sends the audience qualifiers worked out from the viewing times: the minutes per live channel,
 * per subgenre and per time slot of the day (that of the viewing start), the total minutes, and a
 * hit per catch-up event viewing. Qualifier values are the channel, subgenre and slot ids (0 for
 * the total) and the aggregates are the minutes. Viewings shorter than
 * GeneralConstants.STATS_MINIMUM_TIME_MINUTES don't count.
 */
public class TimeStatsProcessor implements StatsProcessor
{
	@Override
	public Class<?>[] getRequiredDbTables()
	{
		return new Class<?>[] { StatChannelTable.class, StatEventTable.class };
	}

	@Override
	public Object processStats(Context ctx, Object[] tables, SimpleDateFormat serverDf) throws Exception
	{
		// The slots are copied into ContentValues, so they stay usable after their cursor is
		// closed.
		List<ContentValues> slots = new ArrayList<ContentValues>();
		Cursor c = DbManager.getTimeSlotTable(ctx).queryAll();
		while (c.moveToNext())
		{
			slots.add(new TimeSlotDbjo(c).getContentValues());
		}
		c.close();

		JSONArray res = new JSONArray();
		// LinkedHashMap keeps keys in the order first seen, so the entries come out in the order
		// in which the first viewing of each key was read.
		Map<Long, Integer> channelMins = new LinkedHashMap<Long, Integer>();
		Map<Long, Integer> subgenreMins = new LinkedHashMap<Long, Integer>();
		Map<Long, Integer> slotMins = new LinkedHashMap<Long, Integer>();
		int totalMins = 0;

		c = ((StatChannelTable) tables[0]).queryAll();
		try
		{
			while (c.moveToNext())
			{
				StatChannelDbjo stat = new StatChannelDbjo(c);
				stat.detachFromCursor();
				int mins = getViewMinutes(stat);
				// Whole minutes are compared, so with a minimum of 3, a viewing of 2 min 59 s
				// counts as 2 and is skipped.
				if (mins >= GeneralConstants.STATS_MINIMUM_TIME_MINUTES)
				{
					addMinutes(channelMins, stat.getIdChannel(), mins);
					addMinutes(subgenreMins, stat.getIdSubgenre(), mins);
					addMinutes(slotMins, findTimeSlot(slots, stat), mins);
					totalMins += mins;
				}
			}
		}
		finally
		{
			c.close();
		}

		c = ((StatEventTable) tables[1]).queryAll();
		try
		{
			while (c.moveToNext())
			{
				StatEventDbjo stat = new StatEventDbjo(c);
				stat.detachFromCursor();
				int mins = getViewMinutes(stat);
				if (mins >= GeneralConstants.STATS_MINIMUM_TIME_MINUTES)
				{
					// Each event viewing adds its own hit, so the same event watched twice gives
					// two entries. Event minutes are not added to any channel.
					ServerApi.buildAndAddEventQualifierJsonObj(ctx, res, stat.getIdEvent());
					addMinutes(subgenreMins, stat.getIdSubgenre(), mins);
					addMinutes(slotMins, findTimeSlot(slots, stat), mins);
					totalMins += mins;
				}
			}
		}
		finally
		{
			c.close();
		}

		for (Map.Entry<Long, Integer> entry : channelMins.entrySet())
		{
			ServerApi.buildAndAddChannelQualifierJsonObj(ctx, res, entry.getKey(), entry.getValue());
		}
		for (Map.Entry<Long, Integer> entry : subgenreMins.entrySet())
		{
			ServerApi.buildAndAddSubgenreQualifierJsonObj(ctx, res, entry.getKey(), entry.getValue());
		}
		for (Map.Entry<Long, Integer> entry : slotMins.entrySet())
		{
			ServerApi.buildAndAddTimeslotQualifierJsonObj(ctx, res, entry.getKey(), entry.getValue());
		}
		// The total entry is left out when no viewing counted.
		if (totalMins > 0)
		{
			ServerApi.buildAndAddTotalTimeQualifierJsonObj(ctx, res, 0, totalMins);
		}
		return (res.length() > 0) ? res : null;
	}

	@Override
	public String getDeliveryUrl(Context ctx)
	{
		return ServerApi.buildSendStatQualifiersUrl(ctx);
	}

	private static int getViewMinutes(ContentTimeStat stat)
	{
		// End minus start in milliseconds, truncated to whole minutes: 10:00:00 to 10:07:59 is
		// 479000 ms, giving 7. Both dates must be set.
		return (int) ((stat.getViewEnd().getTime() - stat.getViewStart().getTime()) / 60000);
	}

	/** A null key (no subgenre or no time slot) is left out */
	private static void addMinutes(Map<Long, Integer> minutes, Number key, int mins)
	{
		if (key != null)
		{
			// Keys are turned into long, so Integer subgenre ids and Long channel or slot ids
			// share one kind of key. A repeated key adds to its sum: 5 and then 7 gives 12.
			Integer prev = minutes.get(key.longValue());
			minutes.put(key.longValue(), (prev != null) ? prev + mins : mins);
		}
	}

	/** The id of the slot holding the hour the viewing started, or null */
	private static Long findTimeSlot(List<ContentValues> slots, ContentTimeStat stat)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(stat.getViewStart());
		// The hour is taken in the device's default time zone.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		for (ContentValues slot : slots)
		{
			// The start hour is inclusive, the end hour exclusive, and the first match wins: a
			// viewing starting at 14:30 falls in a slot from 14 to 20, not in one from 8 to 14.
			if (slot.getAsInteger(TimeSlotDbjo.INIT_HOUR) <= hour && hour < slot.getAsInteger(TimeSlotDbjo.END_HOUR))
			{
				return slot.getAsLong(TimeSlotDbjo.ID_SLOT);
			}
		}
		return null;
	}
}
