/*
 * Gives callers one interface to read the id and display name of several catalogue object types.
 * Each accessor casts the BaseDbjo to its own type, so an accessor handed the wrong type fails
 * with a ClassCastException. The id comes back as a Long, which DbjoCache.fillFromDb uses directly
 * as its map key.
 */
package es.elralor.android.clicblue.database.util;

import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.CategoryDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponSectorDbjo;
import es.elralor.android.clicblue.database.dbjo.GenreDbjo;

/**
 * Uniform access to the id and name of the catalogue objects (genres, coupon sectors,
 * categories).
 */
public class DbjoHelper
{
	/**
	 * The id is boxed, so it can be used as a map key and can be null when the object has none.
	 */
	public interface DbjoAccessor
	{
		String getName(BaseDbjo dbjo);
		
		Long getId(BaseDbjo dbjo);
	}
	
	public static class GenreDbjoAccessor implements DbjoAccessor
	{
		@Override
		public String getName(BaseDbjo dbjo)
		{
			return ((GenreDbjo) dbjo).getDsGenre();
		}
		
		@Override
		public Long getId(BaseDbjo dbjo)
		{
			return ((GenreDbjo) dbjo).getIdGenre();
		}
	}
	
	public static class CouponSectorDbjoAccessor implements DbjoAccessor
	{
		@Override
		public String getName(BaseDbjo dbjo)
		{
			return ((CouponSectorDbjo) dbjo).getDsActivity();
		}
		
		@Override
		public Long getId(BaseDbjo dbjo)
		{
			return ((CouponSectorDbjo) dbjo).getIdActivity();
		}
	}
	
	public static class CategoryDbjoAccessor implements DbjoAccessor
	{
		@Override
		public String getName(BaseDbjo dbjo)
		{
			return ((CategoryDbjo) dbjo).getCategoryName();
		}
		
		@Override
		public Long getId(BaseDbjo dbjo)
		{
			return ((CategoryDbjo) dbjo).getIdCategory();
		}
	}
}
