/*
 * Ties BaseXmlParser to category elements and CategoryDbjo's field specs, and passes a
 * CategoryDbjo built from each finished item to the listener.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;

import es.elralor.android.clicblue.database.dbjo.CategoryDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.util.Arrays;
import java.util.List;

/**
 * Parses each "category" element from its attributes.
 */
public class CategoryParser extends BaseXmlParser<CategoryDbjo>
{
	private static final String TARGET_ELEMENT = "category";
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(CategoryDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(CategoryDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// Every item that ends without error becomes one CategoryDbjo, and the listener must be
		// set before parse.
		mParseListener.onElementParsed(new CategoryDbjo(currItem));
	}
}
