/*
 * Declares the single parsed attribute of a user reminder, id_event, read as a Long; no nested
 * elements are listed.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a user reminder (an event to record).
 */
public interface RemainderSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_EVENT = "id_event";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_EVENT, Long.class)
	};
}
