/*
 * Delivers one VodContentLangDbjo per tb_content_language element, built only from the element's
 * attributes, to the listener during parsing.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.VodContentLangDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "tb_content_language" element inside a VOD from its attributes (see VodParser).
 */
public class VodContentLangParser extends BaseXmlParser<VodContentLangDbjo>
{
	private static final String TARGET_ELEMENT = "tb_content_language";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(VodContentLangDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(VodContentLangDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Calls the listener directly; set it before parse, as the field is not checked for null.
		mParseListener.onElementParsed(new VodContentLangDbjo(currItem));
	}
}
