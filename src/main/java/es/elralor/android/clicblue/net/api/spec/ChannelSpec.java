/*
 * Lists a TV channel's attributes and their types; all come from one element's attributes, with no
 * child elements. The names are camelCase because each must match the server's attribute exactly,
 * whereas the coupon specs use snake_case.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a TV channel.
 */
public interface ChannelSpec extends BaseSpec
{
	// Column/field names
	public static final String ID = "id";
	/**
	 * CHANNEL_TYPE and the other coded or 0/1 fields become Integer; only ID is Long.
	 */
	public static final String CHANNEL_TYPE = "channelType";
	public static final String RECOMMENDED = "recommended";
	public static final String SERVICE_TYPE = "serviceType";
	public static final String STREAM_TYPE = "streamType";
	public static final String CHANNEL_NUMBER = "channelNumber";
	public static final String CATCHUP_HOURS = "catchupHours";
	public static final String ID_GENRE = "idGenre";
	public static final String ID_SUBGENRE = "idSubgenre";
	public static final String ID_PARENTAL = "idParental";
	public static final String LOGO = "logo";
	public static final String URL = "url";
	public static final String INFO_URL = "infoUrl";
	public static final String CHANNEL_NAME = "channelName";
	public static final String CHANNEL_DESC = "channelDesc";
	public static final String NPVR = "npvr";
	
	/**
	 * Empty array: no text of nested elements is read for a channel.
	 */
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * channelType: 1 live, 2 premium. recommended and npvr are 0/1. logo is a path on the server host.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID, Long.class),
		new FieldSpec(CHANNEL_TYPE, Integer.class),
		new FieldSpec(RECOMMENDED, Integer.class),
		new FieldSpec(SERVICE_TYPE, String.class),
		new FieldSpec(STREAM_TYPE, String.class),
		new FieldSpec(CHANNEL_NUMBER, Integer.class),
		new FieldSpec(CATCHUP_HOURS, Integer.class),
		new FieldSpec(ID_GENRE, Integer.class),
		new FieldSpec(ID_SUBGENRE, Integer.class),
		new FieldSpec(ID_PARENTAL, Integer.class),
		new FieldSpec(LOGO, String.class),
		new FieldSpec(URL, String.class),
		new FieldSpec(INFO_URL, String.class),
		new FieldSpec(CHANNEL_NAME, String.class),
		new FieldSpec(CHANNEL_DESC, String.class),
		new FieldSpec(NPVR, Integer.class)
	};
}
