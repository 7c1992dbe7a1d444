/*
 * Builds a CouponSectorDbjo from the attributes of each sector element and delivers it to the
 * listener at once, without collecting the sectors.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.CouponSectorDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "sector" element from its attributes.
 */
public class CouponSectorParser extends BaseXmlParser<CouponSectorDbjo>
{
	private static final String TARGET_ELEMENT = "sector";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(CouponSectorDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(CouponSectorDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// mParseListener is dereferenced without a check, so a listener has to be set before parse
		// is called.
		mParseListener.onElementParsed(new CouponSectorDbjo(currItem));
	}
}
