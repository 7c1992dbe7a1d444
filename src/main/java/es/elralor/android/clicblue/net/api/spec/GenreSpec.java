/*
 * Names the fields of a genre catalogue entry and declares how each attribute is parsed: id_genre
 * as a Long and ds_genre as a String.
 */
package es.elralor.android.clicblue.net.api.spec;

/**
 * Technical specification of a genre (catalogue).
 */
public interface GenreSpec extends BaseSpec
{
	// Column/field names
	public static final String ID_GENRE = "id_genre";
	public static final String DS_GENRE = "ds_genre";
	
	public static final FieldSpec[] PARSEABLE_ELEMENTS = new FieldSpec[] {};
	
	public static final FieldSpec[] PARSEABLE_ATTRIBS = new FieldSpec[] {
		new FieldSpec(ID_GENRE, Long.class),
		new FieldSpec(DS_GENRE, String.class)
	};
}
