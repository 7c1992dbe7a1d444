/*
 * Delivers one GenreDbjo per genre element, built from that element's attributes, to the listener
 * while the stream is still being read.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.GenreDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "genre" element from its attributes.
 */
public class GenreParser extends BaseXmlParser<GenreDbjo>
{
	private static final String TARGET_ELEMENT = "genre";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(GenreDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(GenreDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Needs setListener first: the inherited listener field is used without a null check.
		mParseListener.onElementParsed(new GenreDbjo(currItem));
	}
}
