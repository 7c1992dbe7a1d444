/*
 * Converts each reminder element into a RemainderDbjo from its attributes and passes it straight
 * to the listener.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.RemainderDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "reminder" element from its attributes.
 */
public class RemainderParser extends BaseXmlParser<RemainderDbjo>
{
	private static final String TARGET_ELEMENT = "reminder";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(RemainderDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(RemainderDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Called synchronously on the thread running parse, before the next element is read.
		mParseListener.onElementParsed(new RemainderDbjo(currItem));
	}
}
