/*
 * Binds BaseXmlParser to the spot element and to the field specs that BannerSpotDbjo declares, and
 * wraps each finished set of values in a BannerSpotDbjo for the listener.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "spot" element of the getSpot answer from its attributes.
 */
public class BannerSpotParser extends BaseXmlParser<BannerSpotDbjo>
{
	private static final String TARGET_ELEMENT = "spot";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		// Element specs are used too, so child-element text inside a spot is read as well as its
		// attributes.
		return Arrays.asList(BannerSpotDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(BannerSpotDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// If mParseListener is unset, this throws, and the base loop then treats the item as bad.
		mParseListener.onElementParsed(new BannerSpotDbjo(currItem));
	}
}
