/*
 * Declares the single attribute parsed from each category item of a VOD, id_category, as a Long;
 * the parent VOD id is not among the parsed attributes.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD category link (element "item" inside a VOD).
 * Its rows also hold parentContentId, the id_content of the VOD, which VodParser puts.
 */
public interface VodCategorySpec extends BaseSpec
{
	// Column/field names
	public static final String ID_CATEGORY = "id_category";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_CATEGORY, Long.class)
	};
}
