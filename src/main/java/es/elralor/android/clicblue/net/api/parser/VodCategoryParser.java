/*
 * Turns each item element into a VodCategoryDbjo from its attributes and hands it to the listener
 * as it closes.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.VodCategoryDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "item" element inside a VOD from its attributes (see VodParser).
 */
public class VodCategoryParser extends BaseXmlParser<VodCategoryDbjo>
{
	private static final String TARGET_ELEMENT = "item";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(VodCategoryDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(VodCategoryDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// As in the other VOD parsers, no value from an enclosing element is added to the object.
		mParseListener.onElementParsed(new VodCategoryDbjo(currItem));
	}
}
