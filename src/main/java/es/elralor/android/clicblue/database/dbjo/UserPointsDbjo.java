/*
 * Holds a points balance as ContentValues only. getPoints returns the points key as an Integer, or
 * null when it is missing or not convertible.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;

import es.elralor.android.clicblue.net.api.spec.UserPointsSpec;

/** User points balance (not stored) */
public class UserPointsDbjo extends BaseDbjo implements UserPointsSpec
{
    public UserPointsDbjo(ContentValues cv)
    {
        super(cv);
    }

    public Integer getPoints()
    {
        return mConVals.getAsInteger("points");
    }
}
