/*
 * Ties BaseXmlParser to config elements and ConfigDbjo's field specs, and delivers each item that
 * parses cleanly to the listener as a ConfigDbjo.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.ConfigDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "config" element from its attributes.
 */
public class ConfigParser extends BaseXmlParser<ConfigDbjo>
{
	private static final String TARGET_ELEMENT = "config";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(ConfigDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(ConfigDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// If the answer holds several config elements, the listener receives one ConfigDbjo for
		// each of them, in document order.
		mParseListener.onElementParsed(new ConfigDbjo(currItem));
	}
}
