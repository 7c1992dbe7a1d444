/*
 * Spinner adapter over a list of text and tag items that can show a fixed prompt in place of the
 * selected item's text. While prompt mode is on and a prompt is set, getView shows the prompt for
 * every position, but getDropDownView always shows the real item text, so the open list stays
 * readable. Callers add items with tags, find a position back by tag, and call disablePromptMode
 * once a real choice is made.
 */
package es.elralor.android.clicblue.gui.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import es.elralor.android.cleartv.R;

import java.util.ArrayList;
import java.util.List;

public class PromptSpinnerAdapter extends BaseAdapter {
	private static final int ITEM_LAYOUT_ID = R.layout.item_spinner_more;
	private static final int ITEM_TEXTVIEW_ID = R.id.spinnerItemText1;


	private CharSequence mPromptText = null;
	private boolean mPromptMode = true;
	private LayoutInflater mInflater = null;
	private List<Item> mContents = null;

	private static class Item {
		Object tag = null;
		String text = null;
		public Item(Object tag, String text) {
			super();
			this.tag = tag;
			this.text = text;
		}
	}

	public PromptSpinnerAdapter(Context context, CharSequence prompt) {
		mPromptText = prompt;
		mInflater = LayoutInflater.from(context);
		mContents = new ArrayList<Item>();
	}

	public void addItem(String text, Object tag) {
		mContents.add(new Item(tag, text));
		notifyDataSetChanged();
	}

	public void clearItems() {
		mContents.clear();
		notifyDataSetChanged();
	}

	public void setPromptText(CharSequence text) {
		mPromptText = text;
	}

	public CharSequence getPromptText() {
		return mPromptText;
	}

	public void setPromptMode(boolean mode) {
		mPromptMode = mode;
	}

	public boolean isPromptMode() {
		return mPromptMode;
	}

	/**
	 * Does nothing if prompt mode is already off; setting the spinner's own adapter again makes it
	 * rebuild its views with item text, then pos is selected.
	 */
	public void disablePromptMode(int pos, Spinner hostSpinner) {
		if (mPromptMode) {
			setPromptMode(false);
			hostSpinner.setAdapter(hostSpinner.getAdapter());
			hostSpinner.setSelection(pos);
		}
	}

	/**
	 * Unlike setPromptMode, this notifies the spinner so the visible views redraw with the prompt.
	 */
	public void enablePromptMode() {
		mPromptMode = true;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int position) {
		return mContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewInternal(position, convertView, parent, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getViewInternal(position, convertView, parent, true);
	}

	/**
	 * Reuses convertView when given; the row's tag is always the item tag, even when the prompt
	 * text is shown.
	 */
	private View getViewInternal(int position, View convertView, ViewGroup parent, boolean ignorePromptMode) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(ITEM_LAYOUT_ID, parent, false);
		}

		TextView txtView = v.findViewById(ITEM_TEXTVIEW_ID);
		Item item = mContents.get(position);
		if (mPromptMode && mPromptText != null && !ignorePromptMode) {
			txtView.setText(mPromptText);
		} else {
			txtView.setText(item.text);
		}
		v.setTag(item.tag);

		return v;
	}

	/**
	 * Returns the index of the first item whose tag equals the argument, or -1 when none does.
	 */
	public int findPositionForTag(Object tag) {
		int res = -1;

		int pos = -1;
		for (Item item : mContents) {
			pos++;
			if(item.tag.equals(tag)) {
				res = pos;
				break;
			}
		}

		return res;
	}
}
