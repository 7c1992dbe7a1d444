package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification for VOD API.
 */
public interface VodSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_CONTENT = "id_content";
	public static final String TITLE = "title";
	public static final String DURATION = "duration";
	/**
	 * Not in the attribute list below. It is filled from the tb_content_desc element instead.
	 */
	public static final String LONG_DESCRIPTION = "long_description";
	public static final String SHORT_DESCRIPTION = "short_description";
	public static final String STATUS = "status";
	public static final String VERSION = "version";
	public static final String ID_GENRE = "id_genre";
	public static final String ID_SUBGENRE = "id_subgenre";
	public static final String ID_PARENTAL = "id_parental";
	public static final String RATING = "rating";
	public static final String TICKET_CHANNEL_ID = "ticket_channel_id";
	public static final String LOGO = "logo";
	public static final String CASTINGS = "castings";
	public static final String ITEMS = "items";
	public static final String CONTENT_LANG = "content-lang";
	
	// User-specific fields
	public static final String PURCHASED = "purchased";
	public static final String USER_RATING = "user_rating";
	public static final String FAVORITE = "favorite";
	/**
	 * Not parsed from the feed, since it is absent from PARSEABLE_ATTRIBS.
	 */
	public static final String LOGO_FILE_PATH = "logoFilePath";

	// Sponsored/featured/premium fields
	public static final String SPONSORED = "sponsored";
	public static final String FEATURED = "featured";
	public static final String PREMIUM = "premium";

	// Fares
	public static final String FARES = "fares";
	
	// Categories
	public static final String CATEGORIES = "categories";
	
	/**
	 * Pattern for parsing the VOD duration.
	 */
	public static final String VAL_DURATION_PATTERN = "HH:mm:ss";
	
	/**
	 * No VOD field is read from child element text; every field comes from the attributes below.
	 */
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * Names must match the XML attribute names exactly. The FieldSpec type decides how each
	 * attribute string is stored. VodParser watches the "id_content" literal to link nested
	 * elements, so ID_CONTENT must keep that value.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_CONTENT, Long.class),
		new FieldSpec(TITLE, String.class),
		
		// We store the duration as a string, NOT as a date (the duration represents a length, not
		// an specific point in time, so it doesn't make sense to be represented as a date).
		new FieldSpec(DURATION, String.class),
		
		new FieldSpec(ID_PARENTAL, Long.class),
		new FieldSpec(ID_GENRE, Long.class),
		new FieldSpec(ID_SUBGENRE, Long.class),
		new FieldSpec(RATING, Integer.class),
		new FieldSpec(STATUS, Long.class),
		new FieldSpec(TICKET_CHANNEL_ID, Long.class),
		new FieldSpec(VERSION, Integer.class),
		new FieldSpec(LOGO, String.class),
		
		// User-specific fields
		new FieldSpec(PURCHASED, Integer.class),
		new FieldSpec(USER_RATING, Integer.class),
		new FieldSpec(FAVORITE, Integer.class),
		
		// Sponsored/featured/premium fields
		new FieldSpec(SPONSORED, Integer.class),
		new FieldSpec(FEATURED, Integer.class),
		new FieldSpec(PREMIUM, Integer.class)
	};
}
