/*
 * Lets viewing code set and read the start and end of a viewing without knowing whether it is a
 * channel stat or an event stat.
 */
package es.elralor.android.clicblue.stats.util;

import java.util.Date;

/**
 * Stat of the time a content was viewed. The objects are also the BaseDbjo stored in the stats
 * database.
 */
public interface ContentTimeStat
{
	void setViewStart(Date start);

	void setViewEnd(Date end);

	Date getViewStart();

	Date getViewEnd();
}
