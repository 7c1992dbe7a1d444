/*
 * Declares the single attribute parsed for a VOD cast member, name, as a String; no nested
 * elements are listed.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD cast member (tb_content_casting).
 * Its rows also hold parentContentId, the id_content of the VOD, which VodParser puts.
 */
public interface VodCastingSpec extends BaseSpec
{
	// Column/field names
	public static final String NAME = "name";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(NAME, String.class)
	};
}
