/*
 * Walks the pull-parser events in one loop, keeping the current ad, an inLinear flag and the
 * pending skip offset as local state. Start tags fill the ad; the end of Linear resolves the skip
 * offset once the duration is known; the end of Ad delivers the ad and resets it. Tags outside an
 * Ad are ignored, and an Ad whose end tag is never reached, as after stopParsing, is not
 * delivered.
 */
package es.elralor.android.clicblue.net.api.parser;

import es.elralor.android.clicblue.database.dbjo.VastAdPojo;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a VAST 3 document. Each "Ad" element is delivered as one VastAdPojo, with the impression,
 * and the duration, skip offset, tracking events and media files of its linear creative.
 */
public class VastAdParser implements Parser<VastAdPojo>
{
	private IParserListener<VastAdPojo> mParseListener = null;
	/**
	 * volatile so that a stopParsing call from another thread is seen by the loop, which checks it
	 * once per event.
	 */
	private volatile boolean mContinue = true;

	@Override
	public void setListener(IParserListener<VastAdPojo> listener)
	{
		mParseListener = listener;
	}

	@Override
	public void stopParsing()
	{
		mContinue = false;
	}

	@Override
	public void parse(InputStream is) throws Exception
	{
		// Reset so an instance stopped earlier can parse again.
		mContinue = true;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		// A null encoding lets the pull parser detect it from the document.
		xpp.setInput(is, null);

		VastAdPojo ad = null;
		boolean inLinear = false;
		String skipOffset = null;
		int eventType = xpp.getEventType();
		while (mContinue && eventType != XmlPullParser.END_DOCUMENT)
		{
			// getName is null for text events, which is harmless because it is only compared
			// against literals with equals.
			String name = xpp.getName();
			if (eventType == XmlPullParser.START_TAG)
			{
				if ("Ad".equals(name))
				{
					ad = new VastAdPojo();
					// getAttributeValue returns null when the id attribute is absent.
					ad.setId(xpp.getAttributeValue(null, "id"));
				}
				else if (ad != null && "Impression".equals(name))
				{
					// Only the first non-empty impression URL is kept
					String url = xpp.nextText().trim();
					if (ad.getImpressionUrl() == null && url.length() > 0)
					{
						ad.setImpressionUrl(url);
					}
				}
				else if (ad != null && "Linear".equals(name))
				{
					// A second Linear in the same ad appends its tracking events and media files
					// and overwrites the duration.
					inLinear = true;
					skipOffset = xpp.getAttributeValue(null, "skipoffset");
				}
				else if (inLinear && "Duration".equals(name))
				{
					// inLinear is only set while ad is non-null, so ad is set here; for
					// "00:00:30.500" the duration becomes 30.
					ad.setDurationSecs(parseTimeSecs(xpp.nextText()));
				}
				else if (inLinear && "Tracking".equals(name))
				{
					String position = xpp.getAttributeValue(null, "event");
					// nextText moves the parser onto the closing Tracking tag, so the next() at
					// the loop end steps past it.
					ad.getTrackingEventList().add(new VastAdPojo.TrackingEvent(position, xpp.nextText().trim()));
				}
				else if (inLinear && "MediaFile".equals(name))
				{
					String type = xpp.getAttributeValue(null, "type");
					ad.getMediaFileList().add(new VastAdPojo.MediaFile(type, xpp.nextText().trim()));
				}
			}
			else if (eventType == XmlPullParser.END_TAG && ad != null)
			{
				if ("Linear".equals(name))
				{
					inLinear = false;
					// Resolved here because a percentage offset needs the duration
					if (skipOffset != null)
					{
						ad.setSkipOffsetSecs(parseSkipOffsetSecs(skipOffset, ad.getDurationSecs()));
					}
				}
				else if ("Ad".equals(name))
				{
					if (mParseListener != null)
					{
						mParseListener.onElementParsed(ad);
					}
					// Cleared so Impression or Linear tags after this Ad and before the next are
					// ignored.
					ad = null;
				}
			}
			eventType = xpp.next();
		}
	}

	/** "HH:MM:SS" or "HH:MM:SS.mmm" to whole seconds */
	private static int parseTimeSecs(String time)
	{
		String[] parts = time.trim().split(":");
		// For "01:02:03.750": 1*3600 + 2*60 + 3 = 3723; fractions are truncated, and fewer than
		// three parts throws out of parse.
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
				+ (int) Double.parseDouble(parts[2]);
	}

	/** A time, or a percentage of the duration such as "25%" */
	private static int parseSkipOffsetSecs(String offset, int durationSecs)
	{
		String value = offset.trim();
		if (value.endsWith("%"))
		{
			// Multiplies before dividing: a 30 s duration with "25%" gives 30*25/100 = 7, the 7.5
			// truncated.
			return durationSecs * Integer.parseInt(value.substring(0, value.length() - 1).trim()) / 100;
		}
		return parseTimeSecs(value);
	}
}
