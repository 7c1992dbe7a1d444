package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD category link (element "item" inside a VOD).
 */
public interface VodCategorySpec extends BaseSpec
{
	// Column/field names
	public static final String ID_CATEGORY = "id_category";
	/**
	 * id_content of the VOD. Not an attribute: VodParser puts it.
	 */
	public static final String PARENT_CONTENT_ID = "parentContentId";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_CATEGORY, Long.class)
	};
}
