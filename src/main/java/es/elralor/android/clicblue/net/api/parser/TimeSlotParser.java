/*
 * Builds a TimeSlotDbjo from each slot element's attributes and passes it on to the listener one
 * at a time.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.TimeSlotDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "slot" element from its attributes.
 */
public class TimeSlotParser extends BaseXmlParser<TimeSlotDbjo>
{
	private static final String TARGET_ELEMENT = "slot";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(TimeSlotDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(TimeSlotDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Items arrive in document order; the parser keeps no list, so collecting them is up to
		// the listener.
		mParseListener.onElementParsed(new TimeSlotDbjo(currItem));
	}
}
