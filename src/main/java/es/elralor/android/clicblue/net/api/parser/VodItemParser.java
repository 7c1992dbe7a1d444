/*
 * Reads every tb_content_item element's attributes into a VodItemDbjo and reports it to the
 * listener as soon as the element is complete.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.VodItemDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "tb_content_item" element inside a VOD from its attributes (see VodParser).
 */
public class VodItemParser extends BaseXmlParser<VodItemDbjo>
{
	private static final String TARGET_ELEMENT = "tb_content_item";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(VodItemDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(VodItemDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Objects are handed over in document order and are not kept by the parser.
		mParseListener.onElementParsed(new VodItemDbjo(currItem));
	}
}
