package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD item (tb_content_item).
 */
public interface VodItemSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_ITEM = "id_item";
	/**
	 * id_content of the VOD. Not an attribute: VodParser puts it.
	 */
	public static final String PARENT_CONTENT_ID = "parentContentId";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_ITEM, Long.class)
	};
}
