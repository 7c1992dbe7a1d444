/*
 * Turns each EPG event element into an EventDbjo built from its attribute values and hands each
 * one on as soon as it closes, without buffering the schedule.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "event" element from its attributes.
 */
public class EventParser extends BaseXmlParser<EventDbjo>
{
	private static final String TARGET_ELEMENT = "event";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(EventDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(EventDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Runs on the thread reading the stream, so a slow listener delays reading the rest of it.
		mParseListener.onElementParsed(new EventDbjo(currItem));
	}
}
