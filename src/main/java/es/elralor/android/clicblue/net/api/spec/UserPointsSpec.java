/*
 * Declares the one attribute of the user points answer, points, parsed as an Integer, with no
 * nested elements.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of the user points balance.
 */
public interface UserPointsSpec extends BaseSpec
{
	// Column/field names
	public static final String POINTS = "points";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(POINTS, Integer.class)
	};
}
