/*
 * Lists an ad spot's field names and the type each attribute's text is converted to; the spot is
 * read entirely from the attributes of one element.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of an ad spot (banner, overlay or interstitial), as the getSpot API gives
 * it.
 */
public interface BannerSpotSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_SPOT = "id_spot";
	public static final String ID_CHANNEL = "id_channel";
	public static final String SPOT_TYPE = "spot_type";
	/**
	 * URL and RESOURCE_URL are separate fields, and only RESOURCE_URL has a local RESOURCE
	 * counterpart.
	 */
	public static final String URL = "url";
	public static final String RESOURCE_URL = "resource_url";
	public static final String SHOW_TIME = "show_time";
	public static final String SKIP = "skip";
	public static final String W_PERCENT = "w_percent";
	public static final String H_PERCENT = "h_percent";
	public static final String X_PERCENT = "x_percent";
	public static final String Y_PERCENT = "y_percent";
	public static final String OPACITY_PERCENT = "opacity_percent";
	/**
	 * Local file path of the downloaded image at RESOURCE_URL. Not parsed.
	 */
	public static final String RESOURCE = "resource";
	/**
	 * Values of SPOT_TYPE
	 */
	public static final String TYPE_BANNER = "banner";
	/**
	 * These are values of a field, not field names, so they never appear in PARSEABLE_ATTRIBS.
	 */
	public static final String TYPE_OVERLAY = "overlay";
	public static final String TYPE_INTERSTITIAL = "interstitial";
	
	/**
	 * Empty: no child elements are read for a spot.
	 */
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * SHOW_TIME and SKIP are in seconds; the percents are 0-100, of the player or screen size.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_SPOT, Long.class),
		new FieldSpec(ID_CHANNEL, Long.class),
		new FieldSpec(SPOT_TYPE, String.class),
		new FieldSpec(URL, String.class),
		new FieldSpec(RESOURCE_URL, String.class),
		new FieldSpec(SHOW_TIME, Integer.class),
		new FieldSpec(SKIP, Integer.class),
		new FieldSpec(W_PERCENT, Integer.class),
		new FieldSpec(H_PERCENT, Integer.class),
		new FieldSpec(X_PERCENT, Integer.class),
		new FieldSpec(Y_PERCENT, Integer.class),
		new FieldSpec(OPACITY_PERCENT, Integer.class)
	};
}
