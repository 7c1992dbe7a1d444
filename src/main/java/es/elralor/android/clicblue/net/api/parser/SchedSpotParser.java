/*
 * Produces one SchedSpotDbjo per sched_spot element, taking its fields from the element's
 * attributes, and reports each to the listener as it completes.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.SchedSpotDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "sched_spot" element of the spot schedule from its attributes.
 */
public class SchedSpotParser extends BaseXmlParser<SchedSpotDbjo>
{
	private static final String TARGET_ELEMENT = "sched_spot";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(SchedSpotDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(SchedSpotDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// The listener must be set beforehand, since the inherited field is used as it is.
		mParseListener.onElementParsed(new SchedSpotDbjo(currItem));
	}
}
