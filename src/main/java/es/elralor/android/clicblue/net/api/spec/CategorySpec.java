/*
 * Names the two attributes of a VOD category, its Long id and String description, and reads no
 * child elements.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD category (catalogue).
 */
public interface CategorySpec extends BaseSpec
{
	// Column/field names
	public static final String ID_CATEGORY = "id_category";
	public static final String DS_CATEGORY = "ds_category";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_CATEGORY, Long.class),
		new FieldSpec(DS_CATEGORY, String.class)
	};
}
