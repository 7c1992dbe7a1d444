/*
 * Contract that each kind of stat delivery follows: name the table classes to read, build a body
 * from the table objects handed in that order, and give the URL for it. processStats is allowed to
 * throw.
 */
package es.elralor.android.clicblue.stats.processor;

import android.content.Context;

import java.text.SimpleDateFormat;

/**
 * Turns the stored stats of some kinds into the body of one delivery to the server. Processors
 * only read their tables; AudienceStatsManager clears a table once no remaining processor
 * requires it.
 */
public interface StatsProcessor
{
	/**
	 * The classes of the stat tables this processor reads. processStats gets the table objects in
	 * this order.
	 */
	Class<?>[] getRequiredDbTables();

	/**
	 * Builds the body to be POSTed to {@link #getDeliveryUrl(Context)}, whose toString() is sent,
	 * or null when there is nothing to send.
	 */
	Object processStats(Context ctx, Object[] tables, SimpleDateFormat serverDf) throws Exception;

	String getDeliveryUrl(Context ctx);
}
