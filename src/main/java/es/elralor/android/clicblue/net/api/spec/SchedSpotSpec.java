/*
 * Names the five attributes of a scheduled spot and the type each is parsed into: the spot and
 * channel ids as Long, the spot type as a String, and the start and end of the window as Date.
 */
package es.elralor.android.clicblue.net.api.spec;

import java.util.Date;

/**
 * Technical specification of a spot broadcast: a spot scheduled on a channel for a time window.
 */
public interface SchedSpotSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_SPOT = "id_spot";
	public static final String ID_CHANNEL = "id_channel";
	public static final String SPOT_TYPE = "spot_type";
	public static final String FC_INIT = "fc_init";
	public static final String FC_END = "fc_end";
	
	/**
	 * Empty, so every value of a scheduled spot comes from the attributes below.
	 */
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	/**
	 * SPOT_TYPE takes the BannerSpotSpec TYPE_* values; the dates are in the API format (GMT).
	 */
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_SPOT, Long.class),
		new FieldSpec(ID_CHANNEL, Long.class),
		new FieldSpec(SPOT_TYPE, String.class),
		new FieldSpec(FC_INIT, Date.class),
		new FieldSpec(FC_END, Date.class)
	};
}
