/*
 * Holds a login answer as ContentValues only, with no cursor form. Each getter reads its key
 * directly and returns null when the key is absent or can't be converted.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;

import es.elralor.android.clicblue.net.api.spec.LoginSpec;

/** Login answer (not stored) */
public class LoginDbjo extends BaseDbjo implements LoginSpec
{
    public LoginDbjo(ContentValues cv)
    {
        super(cv);
    }

    /** User id */
    public Long getId()
    {
        return mConVals.getAsLong("id");
    }

    /** Key that signs the requests of this session */
    public String getSessionKey()
    {
        return mConVals.getAsString("sessionKey");
    }
}
