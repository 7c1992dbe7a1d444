/*
 * Lists a coupon's attributes and their types, plus two fields that hold local image paths and the
 * name of the nested retailer element. Only attributes are parsed; CouponParser picks up retailers
 * as child elements, and the image URLs here drive its downloads.
 */
package es.elralor.android.clicblue.net.api.spec;

import java.util.Date;

/**
 * Technical specification of a coupon.
 */
public interface CouponSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_COUPON = "id_coupon";
	public static final String ID_SECTOR = "id_sector";
	public static final String ID_CAMPAIGN = "id_campaign";
	public static final String ID_ADVERTISER = "id_advertiser";
	public static final String DS_CAMPAIGN = "ds_campaign";
	public static final String DS_COUPON = "ds_coupon";
	public static final String COUPON_TITLE = "coupon_title";
	public static final String COUPON_STATE = "coupon_state";
	public static final String COUPON_CONDITIONS = "coupon_conditions";
	public static final String COUPON_MAP = "coupon_map";
	/**
	 * EXP_DATE is converted as a Date, so it follows the server date pattern and zone in BaseSpec.
	 */
	public static final String EXP_DATE = "exp_date";
	public static final String QR_DATA = "qr_data";
	public static final String FEATURED = "featured";
	/**
	 * Both image URLs are read as plain strings; CouponParser skips the download when one is
	 * empty.
	 */
	public static final String COUPON_RESOURCE_URL = "coupon_resource_url";
	public static final String QR_URL = "qr_url";
	/**
	 * Local file paths of the images at COUPON_RESOURCE_URL and QR_URL, stored by CouponParser. Not
	 * parsed.
	 */
	public static final String COUPON_RESOURCE = "coupon_resource";
	public static final String QR = "qr";
	/**
	 * Nested element: a retailer of the coupon (CouponRetailerSpec)
	 */
	public static final String RETAILER = "retailer";
	
	/**
	 * Empty: the nested retailer elements are not fields of the coupon and are handled separately.
	 */
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * coupon_conditions and coupon_map are URLs to open; coupon_resource_url and qr_url are the image
	 * URLs. featured is 0/1.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_COUPON, Long.class),
		new FieldSpec(ID_SECTOR, Long.class),
		new FieldSpec(ID_CAMPAIGN, Long.class),
		new FieldSpec(ID_ADVERTISER, Long.class),
		new FieldSpec(DS_CAMPAIGN, String.class),
		new FieldSpec(DS_COUPON, String.class),
		new FieldSpec(COUPON_TITLE, String.class),
		new FieldSpec(COUPON_STATE, String.class),
		new FieldSpec(COUPON_CONDITIONS, String.class),
		new FieldSpec(COUPON_MAP, String.class),
		new FieldSpec(EXP_DATE, Date.class),
		new FieldSpec(QR_DATA, String.class),
		new FieldSpec(FEATURED, Integer.class),
		new FieldSpec(COUPON_RESOURCE_URL, String.class),
		new FieldSpec(QR_URL, String.class)
	};
}
