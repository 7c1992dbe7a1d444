/*
 * Names the attributes of a VOD fare and their parsed types: the fare id as a Long and the price
 * as a Double; no nested elements are listed.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a VOD fare (tb_content_fare).
 * Its rows also hold parentContentId, the id_content of the VOD, which VodParser puts.
 */
public interface VodFareSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_FARE = "id_fare";
	public static final String PRICE = "price";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_FARE, Long.class),
		new FieldSpec(PRICE, Double.class)
	};
}
