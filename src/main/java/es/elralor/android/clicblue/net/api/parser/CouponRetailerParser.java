/*
 * Maps each standalone retailer element's attributes into a CouponRetailerDbjo and hands it to the
 * listener as soon as the element completes.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.CouponRetailerDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "retailer" element from its attributes.
 */
public class CouponRetailerParser extends BaseXmlParser<CouponRetailerDbjo>
{
	private static final String TARGET_ELEMENT = "retailer";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(CouponRetailerDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(CouponRetailerDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// No id_coupon is added here, unlike the retailers CouponParser builds inside a coupon, so
		// these objects carry none.
		mParseListener.onElementParsed(new CouponRetailerDbjo(currItem));
	}
}
