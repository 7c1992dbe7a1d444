/*
 * Reads each points element's attributes into a UserPointsDbjo and reports it to the listener when
 * the element ends.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.UserPointsDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "points" element from its attributes.
 */
public class UserPointsParser extends BaseXmlParser<UserPointsDbjo>
{
	private static final String TARGET_ELEMENT = "points";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(UserPointsDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(UserPointsDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Each object is handed over as soon as it is built; this class keeps no reference to it.
		mParseListener.onElementParsed(new UserPointsDbjo(currItem));
	}
}
