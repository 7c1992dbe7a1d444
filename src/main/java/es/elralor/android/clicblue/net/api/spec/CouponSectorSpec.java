/*
 * Names a coupon sector's Long id and String description, both read from attributes of the sector
 * element.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a coupon sector (catalogue).
 */
public interface CouponSectorSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_ACTIVITY = "id_activity";
	public static final String DS_ACTIVITY = "ds_activity";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_ACTIVITY, Long.class),
		new FieldSpec(DS_ACTIVITY, String.class)
	};
}
