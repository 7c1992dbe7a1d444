/*
 * Fields of a coupon's retailer: a name and a Double latitude and longitude, all read as
 * attributes.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a retailer where a coupon can be exchanged.
 */
public interface CouponRetailerSpec extends BaseSpec
{
	// Column/field names
	public static final String DS_NOMBRE = "ds_nombre";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	/**
	 * Coupon of the retailer. Not an attribute: CouponParser takes it from the enclosing coupon
	 * element.
	 */
	public static final String ID_COUPON = "id_coupon";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * ID_COUPON is not listed, so it is never read from the retailer element itself.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(DS_NOMBRE, String.class),
		new FieldSpec(LAT, Double.class),
		new FieldSpec(LON, Double.class)
	};
}
