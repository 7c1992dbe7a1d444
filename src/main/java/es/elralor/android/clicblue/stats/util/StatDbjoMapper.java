/*
 * Builds unsaved viewing stats in values mode, either from a channel or event by copying its id
 * and subgenre, or from an earlier stat of the same content.
 */
package es.elralor.android.clicblue.stats.util;

import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.stats.db.StatChannelDbjo;
import es.elralor.android.clicblue.stats.db.StatEventDbjo;

/**
 * Makes the viewing stat of a content. The values are copied, so the content dbjo can be closed
 * right after.
 */
public class StatDbjoMapper
{
	public static ContentTimeStat fromChannel(ChannelDbjo ch)
	{
		return new StatChannelDbjo().setIdChannel(ch.getId())
				.setIdSubgenre(ch.getContentValues().getAsInteger(ChannelDbjo.ID_SUBGENRE));
	}

	public static ContentTimeStat fromEvent(EventDbjo ev)
	{
		return new StatEventDbjo().setIdEvent(ev.getId())
				.setIdSubgenre(ev.getContentValues().getAsInteger(EventDbjo.ID_SUBGENRE));
	}

	/** A new stat of the content of the given one, for its next viewing */
	public static ContentTimeStat fromStat(ContentTimeStat stat)
	{
		// Anything that is not a StatChannelDbjo is cast to StatEventDbjo, so only these two kinds
		// may be passed.
		return (stat instanceof StatChannelDbjo) ? new StatChannelDbjo().copy((StatChannelDbjo) stat)
				: new StatEventDbjo().copy((StatEventDbjo) stat);
	}
}
