package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD language version (tb_content_language).
 */
public interface VodContentLangSpec extends BaseSpec
{
	// Column/field names
	public static final String ISO_LANGUAGE = "iso_language";
	public static final String PATH = "path";
	/**
	 * id_content of the VOD. Not an attribute: VodParser puts it.
	 */
	public static final String PARENT_CONTENT_ID = "parentContentId";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * path is the video URL.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ISO_LANGUAGE, String.class),
		new FieldSpec(PATH, String.class)
	};
}
