/*
 * Ties BaseXmlParser to channel elements and ChannelDbjo's field specs, and turns each item that
 * parses cleanly into a ChannelDbjo for the listener.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "channel" element from its attributes.
 */
public class ChannelParser extends BaseXmlParser<ChannelDbjo>
{
	private static final String TARGET_ELEMENT = "channel";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(ChannelDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(ChannelDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Called once per channel end tag whose item had no errors, with the values read from its
		// attributes and child elements.
		mParseListener.onElementParsed(new ChannelDbjo(currItem));
	}
}
