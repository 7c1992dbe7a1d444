package es.elralor.android.clicblue.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.net.SimpleHttpPostAsyncTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.stats.db.StatsDbManager;
import es.elralor.android.clicblue.stats.processor.BannerStatsProcessor;
import es.elralor.android.clicblue.stats.processor.StatsProcessor;
import es.elralor.android.clicblue.stats.processor.TimeStatsProcessor;
import es.elralor.android.clicblue.stats.processor.ZappingStatsProcessor;
import es.elralor.android.clicblue.util.ManagerThread;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is in charge of managing all stats in this app. It provides general stats-handling functionality
 * and concrete StatsProcessor classes are plugged in for processing data on the specific type of stats.
 * <br/>In a nutshell, this class is the one in charge of the following:
 * <ul>
 * <li>
 * Logging different kinds of stats to the database. The results of the processors are delivered to the 
 * server by issuing an AsyncTask that sends the stats data via HTTP POST. For each type of stat tracked,
 * the stats processor must provide the URL where this data is to be sent. 
 * </li>
 * <li>Periodically checking if a stats delivery process is needed. The global stats manager posts all 
 * this information just once a day, leaving the date of the last delivery stored in the SharedPreferences.</li>
 * </ul>
 * <p>
 * Note that, even if no stats are sent by any processor, the date of last stats upload is still 
 * updated, so the next attempt will not happen until the following period.
 * </p>
 * 
 * @see StatsProcessor
 */
public class AudienceStatsManager extends ManagerThread
{
	private static final int THREAD_PRIORITY = Process.THREAD_PRIORITY_LOWEST;
	
	private static final String STATS_PREFS_NAME = "ClicBlueStatsPrefs";
	private static final String STATS_LAST_SENT_KEY = "lastSent";
	
	// Default stats sender thresholds
	private static final int STATS_SENDER_START_DELAY = 60000; // 1 minute
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which still fits in an int.
	 */
	private static final int STATS_SENDER_PERIOD_MS = 1000*60*60*24; // once a day by default
	/**
	 * Tolerance so a check fired slightly early still counts as due. For example, a delta of
	 * 86,399,500 ms exceeds 86,399,000.
	 */
	private static final int STATS_SENDER_PERIOD_THRESHOLD_MS = 1000; // 1 second
	
	/**
	 * Processors run in this order. A table is deleted once no remaining processor requires it.
	 */
	private final StatsProcessor[] PROCESSORS = new StatsProcessor[] {
			new ZappingStatsProcessor(),
			new TimeStatsProcessor(),
			new BannerStatsProcessor()
		};
	
	/** The API date format for sending dates to the server */
	private final SimpleDateFormat mServerDateFormat = ServerApi.newApiDateFormat();
	
	/**
	 * Weak so this thread does not keep the context alive. Every use checks for null.
	 */
	private final WeakReference<Context> mWeakContext;
	
	public AudienceStatsManager(Context ctx) 
	{
		super(AudienceStatsManager.class.getSimpleName(), THREAD_PRIORITY);
		mWeakContext = new WeakReference<Context>(ctx);
	}
	
	public long getLastSentDateMs()
	{
		// -1 means never sent or the context is gone. checkStoredStats treats any value <= 0 as
		// due.
		long res = -1;
		Context ctx = mWeakContext.get();
		if (ctx != null)
		{
			SharedPreferences prefs = ctx.getSharedPreferences(STATS_PREFS_NAME, Context.MODE_PRIVATE);
			res = prefs.getLong(STATS_LAST_SENT_KEY, -1);
		}
		else
		{
			Log.e(TAG, "Context released before getLastSent");
		}
		return res; 
	}
	
	public boolean setLastSentDateMs(long dateMs)
	{
		boolean res = false;
		Context ctx = mWeakContext.get();
		if (ctx != null)
		{
			SharedPreferences prefs = ctx.getSharedPreferences(STATS_PREFS_NAME, Context.MODE_PRIVATE);
			// commit() writes synchronously and reports whether the write succeeded.
			res = prefs.edit().putLong(STATS_LAST_SENT_KEY, dateMs).commit();
			Log.d(TAG, "Last stats sent date set to: "+(new Date(dateMs))+", success: "+res);
		}
		else
		{
			Log.e(TAG, "Context released before setLastSent");
		}
		return res;
	}
	
	/**
	 * Adds a stat to the database asynchronously.
	 * @param dbjoStat the stat DBJO, which is transparently resolved to the DB table used to store it.
	 */
	public void addStat(final BaseDbjo dbjoStat)
	{
		// Blocks the caller until start() has set mHandler.
		if (mHandler == null)
		{
			Log.d(TAG, "Waiting handler to be ready...");
			try
			{
				synchronized (mHandlerLock) {
					while (mHandler == null)
						mHandlerLock.wait();
				}
				Log.d(TAG, "Handler ready");
			}
			catch(InterruptedException ex)
			{
				Log.e(TAG, "Exception while waiting for handler", ex);
			}
		}
		
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				Context ctx = mWeakContext.get();
				if (ctx != null)
				{
					DbTableProvider dbTable = StatsDbManager.getStatTable(ctx, dbjoStat);
					// Stats whose type resolves to no table are silently dropped.
					if (dbTable != null)
					{
						dbTable.insert(dbjoStat);
						Log.d(TAG, "Stat inserted in DB: "+dbjoStat);
					}
				}
				else
				{
					Log.e(TAG, "Context released before adding stat to DB: "+dbjoStat);
				}
			}
		});
	}
	
	public void checkStoredStats()
	{
		// Check last stats send date and determine if we need to send them now
		long lastSentMs = getLastSentDateMs();
		long nowMs = System.currentTimeMillis();
		long lastSentDeltaMs = nowMs-lastSentMs;
		// Due when never sent or almost a full period has passed. If the clock went backwards the
		// delta is negative, and the else branch waits longer than one period.
		if ((lastSentMs <= 0) || (lastSentDeltaMs > (STATS_SENDER_PERIOD_MS - STATS_SENDER_PERIOD_THRESHOLD_MS)))
		{
			// We need to send stats. Schedule this task in a few seconds
			Log.d(TAG, "Detected condition to send stats. Last sent: "+
					((lastSentMs > 0) ? new Date(lastSentMs) : lastSentMs)+
					". Sending in "+(STATS_SENDER_START_DELAY/1000)+" seconds");
			// Sending starts 60 s later. prepareAndSendStats calls checkStoredStats again, so the
			// daily cycle continues.
			mHandler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					prepareAndSendStats();
				}
			}, STATS_SENDER_START_DELAY);
		}
		else
		{
			// No stats sending needed now. Schedule next check for when it will be needed
			long nextSendDeltaMs = STATS_SENDER_PERIOD_MS-lastSentDeltaMs;
			Log.d(TAG, "Not sending stats yet (last sent on: "+(new Date(lastSentMs))+
					"). Next check in "+(nextSendDeltaMs/60000)+" minutes");
			// Rechecks when the period will have elapsed. For example, sent 20 h ago gives a next
			// check in 4 h (14,400,000 ms).
			mHandler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					checkStoredStats();
				}
			}, nextSendDeltaMs);
		}
	}
	
	private void prepareAndSendStats()
	{
		Context ctx = mWeakContext.get();
		if (ctx != null)
		{
			Log.d(TAG, "Preparing and sending stats");
			
			// Run each processor with the tables it requires, then drop tables no remaining processor needs
			Object[] availableTablesArray = new Object[] {
					StatsDbManager.getStatChannelTable(ctx),
					StatsDbManager.getStatEventTable(ctx),
					StatsDbManager.getStatBannerTable(ctx)
			};
			// A mutable copy, because clearUnnecessaryTables removes entries from it.
			List<Object> availableTables = new ArrayList<Object>(availableTablesArray.length);
			availableTables.addAll(Arrays.asList(availableTablesArray));
			
			List<StatsProcessor> remainingProcessors = new ArrayList<StatsProcessor>(PROCESSORS.length);
			remainingProcessors.addAll(Arrays.asList(PROCESSORS.clone()));
			Iterator<StatsProcessor> it = remainingProcessors.iterator();
			while (it.hasNext())
			{
				StatsProcessor processor = it.next();
				String procName = processor.getClass().getSimpleName();
				List<Object> tableList = new ArrayList<Object>();
				Log.d(TAG, "Checking processor "+procName);
				
				for(Class<?> tableClass : processor.getRequiredDbTables())
				{
					for(Object tableObj : availableTables)
					{
						// Exact class match only; a subclass of a required table class is not
						// passed.
						if (tableClass.equals(tableObj.getClass()))
						{
							tableList.add(tableObj);
						}
					}
				}
				Object[] fulfilledTables = tableList.toArray();
				Log.d(TAG, "Running "+procName+" with tables: "+Arrays.toString(fulfilledTables));
				try
				{
					// Prepare data, and send immediately
					Object procRes = processor.processStats(ctx, fulfilledTables, mServerDateFormat);
					if (procRes != null)
					{
						new SimpleHttpPostAsyncTask(processor.getDeliveryUrl(ctx), procRes.toString()).execute();
						Log.d(TAG, "Launched task to send stats of processor "+procName);
					}
					else
					{
						Log.d(TAG, "No stats to be sent by "+procName);
					}
					// A processor is removed only on success. One that throws stays in the list,
					// so its tables are not deleted in this run.
					it.remove();
					
					// Clear unused DB tables and re-loop
					clearUnnecessaryTables(remainingProcessors, availableTables);
				}
				catch(Exception ex)
				{
					Log.e(TAG, "ERROR while prep. and sending stats of procesor "+procName, ex);
				}
			}
			
			// Updated even when nothing was sent or a processor failed, so the next attempt waits
			// a full period.
			setLastSentDateMs(System.currentTimeMillis());
			// Since the last-sent date is now, this takes the reschedule branch with about a 24 h
			// delay.
			checkStoredStats();
		}
		else
		{
			Log.e(TAG, "Context released before processAndSendStats");
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void clearUnnecessaryTables(List<StatsProcessor> processors, List<Object> availableTables)
	{
		// Iterate over all processors and get their data tables
		Map<String, Class> necessaryTablesMap = new HashMap<String, Class>();
		for (StatsProcessor proc : processors)
		{
			for(Class<?> tableClass : proc.getRequiredDbTables())
				necessaryTablesMap.put(tableClass.getName(), tableClass);
		}
		
		// See if we got any tables that are no longer necessary, and clear them
		Iterator<Object> it = availableTables.iterator();
		while(it.hasNext())
		{
			Object availTable = it.next();
			// Tables are compared by class name.
			if (necessaryTablesMap.get(availTable.getClass().getName()) == null)
			{
				Log.d(TAG, "Detected no-longer-necessary table "+availTable.getClass().getSimpleName()+", clearing it");
				((DbTableProvider) availTable).deleteAll();
				it.remove();
			}
		}
	}
}
