/*
 * Names the attributes of a time slot of the day and their parsed types: the id as a Long, the
 * description as a String, and the start and end hours as Integer.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a time slot of the day (catalogue).
 */
public interface TimeSlotSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_SLOT = "id_slot";
	public static final String DS_SLOT = "ds_slot";
	public static final String INIT_HOUR = "init_hour";
	public static final String END_HOUR = "end_hour";
	
	/**
	 * Empty, so a slot has no nested elements to parse.
	 */
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * init_hour and end_hour are hours of the day (0-24); the slot ends before end_hour.
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_SLOT, Long.class),
		new FieldSpec(DS_SLOT, String.class),
		new FieldSpec(INIT_HOUR, Integer.class),
		new FieldSpec(END_HOUR, Integer.class)
	};
}
