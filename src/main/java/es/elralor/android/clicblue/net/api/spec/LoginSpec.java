/*
 * Names the two values of a login answer and their parsed types: the user id as a Long and the
 * session key as a String, both read as attributes.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of the login answer.
 */
public interface LoginSpec extends BaseSpec
{
	// Column/field names
	public static final String ID = "id";
	public static final String SESSION_KEY = "sessionKey";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * id is the user id.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID, Long.class),
		new FieldSpec(SESSION_KEY, String.class)
	};
}
