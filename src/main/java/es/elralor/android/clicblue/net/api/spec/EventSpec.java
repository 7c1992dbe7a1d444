/*
 * Lists an EPG event's attribute names and conversion types; every field comes from the event
 * element's attributes, none from child elements. INIT and END are dates, read with the server
 * pattern and zone in BaseSpec.
 */
package es.elralor.android.clicblue.net.api.spec;

import java.util.Date;

/**
 * Technical specification of an EPG event.
 */
public interface EventSpec extends BaseSpec
{
	// Column/field names
	public static final String ID = "id";
	/**
	 * ID_CHANNEL is a Long like the other ids, while the genre, subgenre and parental ids are
	 * Integer.
	 */
	public static final String ID_CHANNEL = "idChannel";
	public static final String ID_GENRE = "idGenre";
	public static final String ID_SUBGENRE = "idSubgenre";
	public static final String ID_PARENTAL = "idParental";
	public static final String INIT = "init";
	public static final String END = "end";
	public static final String TITLE = "title";
	public static final String SHORT_DESCRIPTION = "shortDescription";
	public static final String LONG_DESCRIPTION = "longDescription";
	public static final String EVENT_LOGO = "eventLogo";
	public static final String URL = "url";
	public static final String CATCHUP_URL = "catchupURL";
	/**
	 * ITEM_VALUE is kept as a String; no numeric conversion is applied to it.
	 */
	public static final String ITEM_VALUE = "itemValue";
	public static final String SCRAMBLED = "scrambled";
	public static final String FREE_ACCESS = "freeAccess";
	public static final String FEATURED = "featured";
	public static final String EVENT_TYPE = "eventType";
	
	/**
	 * Empty: nothing is read from nested element text for an event.
	 */
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * A catchupURL marks a catch-up event. eventType: 2 premium, 1 or none normal. featured, scrambled
	 * and freeAccess are 0/1.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID, Long.class),
		new FieldSpec(ID_CHANNEL, Long.class),
		new FieldSpec(ID_GENRE, Integer.class),
		new FieldSpec(ID_SUBGENRE, Integer.class),
		new FieldSpec(ID_PARENTAL, Integer.class),
		new FieldSpec(INIT, Date.class),
		new FieldSpec(END, Date.class),
		new FieldSpec(TITLE, String.class),
		new FieldSpec(SHORT_DESCRIPTION, String.class),
		new FieldSpec(LONG_DESCRIPTION, String.class),
		new FieldSpec(EVENT_LOGO, String.class),
		new FieldSpec(URL, String.class),
		new FieldSpec(CATCHUP_URL, String.class),
		new FieldSpec(ITEM_VALUE, String.class),
		new FieldSpec(SCRAMBLED, Integer.class),
		new FieldSpec(FREE_ACCESS, Integer.class),
		new FieldSpec(FEATURED, Integer.class),
		new FieldSpec(EVENT_TYPE, Integer.class)
	};
}
