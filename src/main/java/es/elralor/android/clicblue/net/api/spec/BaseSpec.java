/*
 * Shared base of the field specifications: the format and zone of server dates, and the name-type
 * pair that each spec lists.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Base of the API specifications: each field name is at once the XML attribute (or element), the
 * ContentValues key and the SQLite column.
 */
public interface BaseSpec
{
	/**
	 * Pattern of the dates sent by the server, always in GMT. Parsed dates are stored as epoch ms.
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The pattern carries no zone, so a formatter built from it must be given this zone for parsed
	 * values to come out right.
	 */
	public static final String DATE_TIMEZONE = "GMT";
	
	/**
	 * A field and the type its text is converted to: String, Long, Integer, Double or
	 * java.util.Date.
	 */
	public static class FieldSpec
	{
		public final String name;
		public final Class<?> type;
		
		public FieldSpec(String name, Class<?> type)
		{
			this.name = name;
			this.type = type;
		}
	}
}
