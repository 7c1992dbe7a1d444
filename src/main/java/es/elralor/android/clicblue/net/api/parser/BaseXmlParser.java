/*
 * Walks a pull-parser event stream with one item in progress at a time. A start tag of the item
 * element creates a ContentValues and reads its attributes; at each end tag, the last text seen is
 * stored under a matching element spec. The item's own end tag hands the values to
 * onElementParsed. An exception on any event marks the item bad, and events are ignored until the
 * next item starts.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;
import android.util.Log;

import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses one item per element named getItemElementName(), its fields taken from the attributes in
 * getParseableAttribs() and from the text of the child elements in getParseableElements(). A
 * value that can't be converted to its field type drops the whole item.
 */
public abstract class BaseXmlParser<T> implements Parser<T>
{
	private static final String TAG = BaseXmlParser.class.getSimpleName();
	
	/**
	 * Must be set before parse, because subclasses call it for every finished item.
	 */
	protected Parser.IParserListener<T> mParseListener = null;
	/**
	 * Volatile, so a stopParsing call from another thread is seen by the parse loop at the next
	 * event.
	 */
	protected volatile boolean mContinue = true;
	
	/**
	 * Each parser owns its formatter, which the constructor sets to the spec's time zone.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat(BaseSpec.DATE_PATTERN, Locale.US);
	
	public BaseXmlParser()
	{
		mDateFormat.setTimeZone(TimeZone.getTimeZone(BaseSpec.DATE_TIMEZONE));
	}
	
	protected abstract String getItemElementName();
	
	protected abstract List<BaseSpec.FieldSpec> getParseableElements();
	
	protected abstract List<BaseSpec.FieldSpec> getParseableAttribs();
	
	/**
	 * Builds the item from its parsed values and hands it to the listener.
	 */
	protected abstract void onElementParsed(ContentValues currItem);
	
	/**
	 * Called for each start tag inside an item. Parsers of items with nested elements override it.
	 */
	protected void onChildElement(String tagName, XmlPullParser xpp, ContentValues currItem) throws Exception
	{
	}
	
	@Override
	public void setListener(Parser.IParserListener<T> listener)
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
		// Reset here, so a parser that was stopped earlier can parse again.
		mContinue = true;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		// A null encoding lets the pull parser detect the encoding from the stream.
		xpp.setInput(is, null);
		
		List<BaseSpec.FieldSpec> attribNames = getParseableAttribs();
		List<BaseSpec.FieldSpec> elementNames = getParseableElements();
		String itemRootName = getItemElementName();
		
		int eventType = xpp.getEventType();
		String tagName = null;
		// At an end tag, this holds the last text event, or an empty string if none came after the
		// latest start tag.
		String text = null;
		ContentValues currItem = null;
		boolean skipToNextItem = false;
		
		// A stop request or the end of the document ends the loop, and an item still open at that
		// point is dropped.
		while (mContinue && (eventType != XmlPullParser.END_DOCUMENT))
		{
			try
			{
				// getName is null for text events, which only read the text below.
				tagName = xpp.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						// An empty element has no text of its own
						text = "";
						// A start tag of the item element always begins a new item and discards
						// any item that is still open.
						if (tagName.equals(itemRootName))
						{
							// The bad-item flag is cleared here, so one bad item never hides the
							// next.
							skipToNextItem = false;
							currItem = new ContentValues();
							findAndSetAttributes(currItem, xpp, attribNames);
						}
						else if (!skipToNextItem && (currItem != null))
						{
							// Child hooks run only inside a good item; child tags outside any item
							// are ignored.
							onChildElement(tagName, xpp, currItem);
						}
						break;
					case XmlPullParser.TEXT:
						text = xpp.getText();
						break;
					case XmlPullParser.END_TAG:
						// End tags outside an item, or inside a bad one, change nothing.
						if (skipToNextItem || (currItem == null)) break;
						
						BaseSpec.FieldSpec elementSpec = findElement(tagName, elementNames);
						if (elementSpec != null)
						{
							putField(elementSpec, text, currItem);
						}
						
						if (tagName.equals(itemRootName))
						{
							// If this throws, currItem stays set, and the bad-item flag skips
							// everything up to the next item start.
							onElementParsed(currItem);
							currItem = null;
						}
						break;
				}
			}
			catch (Exception ex)
			{
				// Only the current item is lost, and parse keeps going.
				Log.w(TAG, "Error in XML element, skipping item. Tag name: " + tagName, ex);
				skipToNextItem = true;
			}
			
			// next is outside the try, so malformed XML that the parser can't get past ends parse
			// with an exception.
			eventType = xpp.next();
		}
	}
	
	/**
	 * Puts the value converted to the field's type. Throws when it can't be converted.
	 */
	protected void putField(BaseSpec.FieldSpec fieldSpec, String val, ContentValues contVal)
	{
		// Example: for a Long field, "42" stores 42L, while "" or "4.2" throws
		// NumberFormatException and marks the item bad, which is the case for any empty numeric
		// element.
		if (fieldSpec.type == Long.class)
		{
			contVal.put(fieldSpec.name, Long.valueOf(val));
		}
		else if (fieldSpec.type == Integer.class)
		{
			contVal.put(fieldSpec.name, Integer.valueOf(val));
		}
		else if (fieldSpec.type == Double.class)
		{
			contVal.put(fieldSpec.name, Double.valueOf(val));
		}
		else if (fieldSpec.type == Date.class)
		{
			try
			{
				// The date is parsed with the spec's pattern and time zone and stored as epoch ms.
				contVal.put(fieldSpec.name, mDateFormat.parse(val).getTime());
			}
			catch (ParseException e)
			{
				// Rethrown unchecked, so a bad date drops the item just like a bad number.
				throw new IllegalArgumentException("Bad date: " + val, e);
			}
		}
		else
		{
			// Any other type is stored as the raw text.
			contVal.put(fieldSpec.name, val);
		}
	}
	
	/**
	 * Puts every listed attribute present on the current start tag.
	 */
	protected void findAndSetAttributes(ContentValues contVal, XmlPullParser xpp, List<BaseSpec.FieldSpec> attribs)
	{
		for (BaseSpec.FieldSpec spec : attribs)
		{
			String val = xpp.getAttributeValue(null, spec.name);
			// An absent attribute is skipped, leaving its key unset rather than null.
			if (val != null)
			{
				putField(spec, val, contVal);
			}
		}
	}
	
	protected BaseSpec.FieldSpec findElement(String tagName, List<BaseSpec.FieldSpec> elements)
	{
		for (BaseSpec.FieldSpec spec : elements)
		{
			// The first spec with a matching name wins, and names are compared case-sensitively.
			if (spec.name.equals(tagName))
			{
				return spec;
			}
		}
		return null;
	}
}
