/*
 * Declares the single attribute parsed for a VOD item, id_item, as a Long; the parent VOD id is
 * not among the parsed attributes.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD item (tb_content_item).
 * Its rows also hold parentContentId, the id_content of the VOD, which VodParser puts.
 */
public interface VodItemSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_ITEM = "id_item";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_ITEM, Long.class)
	};
}
