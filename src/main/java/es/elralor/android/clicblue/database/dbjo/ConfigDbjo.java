/*
 * Reads server settings straight from its ContentValues. It has no cursor constructor, so it never
 * runs in cursor mode.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;

import es.elralor.android.clicblue.net.api.spec.ConfigSpec;

/** Server configuration, kept in the session data (not stored) */
public class ConfigDbjo extends BaseDbjo implements ConfigSpec
{
    public ConfigDbjo(ContentValues cv)
    {
        super(cv);
    }

    /** URL of the web VOD page; empty or null for the native VOD tab */
    public String getUrlVOD()
    {
        return mConVals.getAsString("urlVOD");
    }

    /** Whether the promo channels are shown, null if not given */
    public Boolean getInPromo()
    {
        Integer res = mConVals.getAsInteger("inPromo");
        // Only 1 gives true; 0, 2 or any other number gives false, and a missing or unconvertible
        // inPromo gives null.
        return (res != null) ? Boolean.valueOf(res == 1) : null;
    }
}
