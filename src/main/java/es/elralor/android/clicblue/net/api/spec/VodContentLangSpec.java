/*
 * Names the two attributes of a VOD language version and parses both as Strings: the ISO language
 * code and the path. The parent VOD id is not among them.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD language version (tb_content_language).
 * Its rows also hold parentContentId, the id_content of the VOD, which VodParser puts.
 */
public interface VodContentLangSpec extends BaseSpec
{
	// Column/field names
	public static final String ISO_LANGUAGE = "iso_language";
	public static final String PATH = "path";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * path is the video URL.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ISO_LANGUAGE, String.class),
		new FieldSpec(PATH, String.class)
	};
}
