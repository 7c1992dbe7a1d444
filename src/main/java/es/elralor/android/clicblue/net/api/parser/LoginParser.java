/*
 * Reads login elements from a response and emits one LoginDbjo per element, filled from that
 * element's attributes.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.LoginDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "login" element from its attributes.
 */
public class LoginParser extends BaseXmlParser<LoginDbjo>
{
	private static final String TARGET_ELEMENT = "login";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(LoginDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(LoginDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// If the response holds several login elements, the listener is called once for each, in
		// document order.
		mParseListener.onElementParsed(new LoginDbjo(currItem));
	}
}
