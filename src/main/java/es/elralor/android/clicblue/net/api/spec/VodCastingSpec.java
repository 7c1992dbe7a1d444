package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD cast member (tb_content_casting).
 */
public interface VodCastingSpec extends BaseSpec
{
	// Column/field names
	public static final String NAME = "name";
	/**
	 * id_content of the VOD. Not an attribute: VodParser puts it.
	 */
	public static final String PARENT_CONTENT_ID = "parentContentId";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(NAME, String.class)
	};
}
