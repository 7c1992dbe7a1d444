package es.elralor.android.clicblue.gui.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import es.elralor.android.cleartv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A checkbox list over a cursor. Selected ids are the keys of mSelectionMap (its values are
 * unused), so selection outlives view recycling.
 */
public abstract class FilterBaseAdapter extends CursorLoaderAdapter {
	private static final String TAG = FilterBaseAdapter.class.getSimpleName();
	protected boolean mAllChecked = false;
	/**
	 * The map of selection status for each category.
	 */
	protected Map<Long,Void> mSelectionMap = new HashMap<Long,Void>();
	
	/**
	 * View holder design pattern
	 */
	protected static class ViewHolder {
		CheckBox ChkBx=null;
	};

	/**
	 * itemsSelected preloads the selection; duplicates collapse into one key. The select-all
	 * checkbox is optional.
	 */
	public FilterBaseAdapter(Context con, CheckBox selectAllCheckbox, List<Long> itemsSelected) {
		super(con);
		for(Long id: itemsSelected) {
			mSelectionMap.put(id, null);
		}
		if (selectAllCheckbox != null) {
			selectAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					switchCheckBoxes(isChecked);
					
				}
			});
		}
	}
	
	public List<Long> getItemsSelected() {
		return new ArrayList<Long>(mSelectionMap.keySet());
	}
	
	public void switchCheckBoxes(boolean checked) {
		// Unchecking select-all clears every individual selection. Checking it selects every row
		// listed; rows listed later show checked through mAllChecked.
		mAllChecked = checked;
		if(!mAllChecked){
			mSelectionMap.clear();
		} else {
			for (int i = 0; i < getCount(); i++) mSelectionMap.put(getItemId(i), null);
		}
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View v=null;
		//inflate and set the tag for the view
		v = mInflater.inflate(R.layout.item_filter, parent, false);
		ViewHolder viewRefs = new ViewHolder();
		
		viewRefs.ChkBx = v.findViewById(R.id.filterCheckBox);
		
		v.setTag(viewRefs);
		
		return v;
	}

	@Override
	public void bindView(View v, Context ctx , Cursor c) {
				
		if( c == null || c.isClosed() || c.getPosition() < 0){
			Log.w(TAG, "WARNING: tried to bind view with an invalid cursor: "+((c == null)? "null" : (c.isClosed()? "closed" : "position "+c.getPosition())));
		}else{
			final ViewHolder viewRefs = (ViewHolder)v.getTag(); //get the view object
			viewRefs.ChkBx.setText(getItemName(c));
			final long id = getItemId(c);
			// The listener is replaced before setChecked, so a recycled view never updates the id
			// of the row it showed before.
			viewRefs.ChkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mSelectionMap.put(id, null);
					} else {
						mSelectionMap.remove(id);
						// A row unchecked by hand is no longer forced back by select-all
						mAllChecked = false;
					}
				}
			});
			// Because the new listener is already installed, this call also writes the shown state
			// back into the map. Under select-all, every bound row's id is added, until a row is
			// unchecked.
			viewRefs.ChkBx.setChecked(mSelectionMap.containsKey(id)||mAllChecked);
		}
	}
	
	protected abstract String getItemName(Cursor c);
}
