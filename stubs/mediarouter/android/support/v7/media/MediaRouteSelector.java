// Stand-in for the v7 mediarouter (android.support.v7.media.MediaRouteSelector), which is not
// served: the control categories a route must offer one of.
package android.support.v7.media;

import java.io.Serializable;
import java.util.ArrayList;

public final class MediaRouteSelector implements Serializable
{
	final ArrayList<String> mControlCategories;

	private MediaRouteSelector(ArrayList<String> controlCategories)
	{
		mControlCategories = controlCategories;
	}

	public static final class Builder
	{
		private final ArrayList<String> mControlCategories = new ArrayList<>();

		public Builder addControlCategory(String category)
		{
			// Unlike the support Builder, null and duplicate categories are kept.
			mControlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build()
		{
			return new MediaRouteSelector(new ArrayList<>(mControlCategories));
		}
	}
}
