/*
 * Names the two server configuration attributes, the VOD URL as a String and the promotion flag as
 * an Integer, read from attributes only.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of the server configuration.
 */
public interface ConfigSpec extends BaseSpec
{
	// Column/field names
	public static final String URL_VOD = "urlVOD";
	public static final String IN_PROMO = "inPromo";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * An empty urlVOD selects the native VOD tab. inPromo is 0/1.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(URL_VOD, String.class),
		new FieldSpec(IN_PROMO, Integer.class)
	};
}
