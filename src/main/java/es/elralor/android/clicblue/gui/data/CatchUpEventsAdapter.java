/*
 * Binds catch-up event rows from a cursor to list items, choosing one of three layouts by whether
 * the device is a tablet and by mShowEventData. newView inflates the chosen layout and caches its
 * child views in a ViewHolder tag. bindView reads an EventDbjo from the cursor's current row,
 * looks up the channel's logo path, and fills only the views that the same layout branch cached.
 * The two formatters are built once in the constructor and reused for every row.
 */
package es.elralor.android.clicblue.gui.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.table.ChannelTable;
import es.elralor.android.clicblue.gui.custom.RoundedBorderImageView;
import es.elralor.android.clicblue.util.Toolbox;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This class adapts a catch-up events cursor for a list view.
 */
public abstract class CatchUpEventsAdapter extends CursorLoaderAdapter {
	private static final String TAG = CatchUpEventsAdapter.class.getSimpleName();
	
	/**
	 * The image manager instance to use to display images.
	 */
	protected final ImageManager mImageManager;
	/**
	 * The formatter to use for time.
	 */
	private final DateFormat mTimeFormatter;
	/**
	 * The formatter to use for date.
	 */
	private final DateFormat mDateFormatter;
	/**
	 * Whether to show the event data or not, just event posters.
	 */
	protected boolean mShowEventData = true;
	
	/**
	 * View holder design pattern.
	 */
	protected static class ViewHolder {
		/**
		 * Each reference stays null unless newView found it for the inflated layout; bindView
		 * follows the same tablet and mShowEventData branches so it only touches the references
		 * that were set.
		 */
		TextView titleTxt = null;
		TextView timeTxt = null;
		TextView genreTxt = null;
		TextView descrTxt = null;
		ImageView eventImage = null;
		ImageView channelLogo = null;
	};
	
	public CatchUpEventsAdapter(Context ctx) {
		super(ctx);
		mImageManager = ClicBlueApp.fromContext(ctx).getImageManager();
		// Times use a fixed pattern in Locale.US, while the date formatter follows the device's
		// date format settings.
		mTimeFormatter = new SimpleDateFormat(GeneralConstants.EVENT_TIME_DISPLAY_FORMAT, Locale.US);
		mDateFormatter = android.text.format.DateFormat.getDateFormat(ctx);
	}
	
	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		View v;
		//inflate and set the tag for the view
		int resource;
		// Phone without event data inflates a cover-flow image, phone with data inflates the
		// catch-up row, and a tablet always inflates the live-events layout and hides or shows its
		// parts below.
		if (!mShowEventData && !Toolbox.isDeviceTablet(ctx)) {
			resource = R.layout.item_cover_flow_image;
		} else if (mShowEventData && !Toolbox.isDeviceTablet(ctx)){
			resource = R.layout.item_catchup_events;
		} else {
			resource = R.layout.item_live_events;
		}
		v = mInflater.inflate(resource, parent, false);
		ViewHolder viewRefs = new ViewHolder();
		viewRefs.channelLogo = v.findViewById(R.id.itemLiveLogoImg);
		// On tablets one layout serves both modes, so border, description visibility, logo
		// visibility, padding and background are all set explicitly for the mode in effect when
		// the view is created.
		if (Toolbox.isDeviceTablet(ctx)) {
			viewRefs.eventImage = v.findViewById(R.id.itemLiveSampleImage);
			viewRefs.titleTxt = v.findViewById(R.id.itemLiveEventTitleTxtVw);
			viewRefs.timeTxt = v.findViewById(R.id.itemLiveTimeTxtVw);
			int paddVer = (int) ctx.getResources().getDimension(R.dimen.event_ver_list_padding);
			if (!mShowEventData) {
				RoundedBorderImageView roundedBorderImgVw = (RoundedBorderImageView) viewRefs.eventImage;
				roundedBorderImgVw.removeBorder();
				RelativeLayout itemDescriptionCntr = v.findViewById(R.id.itemDescriptionCntr);
				itemDescriptionCntr.setVisibility(View.GONE);
				viewRefs.channelLogo.setVisibility(View.GONE);
				v.setPadding(paddVer, paddVer, paddVer, paddVer);
				v.setBackgroundResource(R.drawable.black_border_background);
			} else {
				RoundedBorderImageView roundedBorderImgVw = (RoundedBorderImageView) viewRefs.eventImage;
				roundedBorderImgVw.addBorder();
				RelativeLayout itemDescriptionCntr = v.findViewById(R.id.itemDescriptionCntr);
				itemDescriptionCntr.setVisibility(View.VISIBLE);
				viewRefs.channelLogo.setVisibility(View.VISIBLE);
				int paddHor = (int) ctx.getResources().getDimension(R.dimen.event_hor_list_padding);
				v.setPadding(paddHor, paddVer, paddHor, paddVer);
				v.setBackgroundResource(R.drawable.blue_background_selection);
			}
		} else {
			// On phones only the views of the inflated layout are looked up; channelLogo from the
			// lookup above is null when that layout has no such view.
			if (!mShowEventData) {
				viewRefs.eventImage = v.findViewById(R.id.coverFlowImage);
			} else {
				viewRefs.titleTxt = v.findViewById(R.id.itemLiveEventTitleTxtVw);
				viewRefs.timeTxt = v.findViewById(R.id.itemLiveTimeTxtVw);
			}
		}
		v.setTag(viewRefs);
		
		//return the view object
		return v;
	}

	@Override
	public void bindView(View v, Context ctx, Cursor c) {
		// A null, closed or before-first cursor is only logged; the view keeps its old content and
		// super.bindView is skipped.
		if (c == null || c.isClosed() || c.getPosition() < 0) {
			Log.w(TAG, "WARNING: tried to bind view with an invalid cursor: "+((c == null)? "null" : (c.isClosed()? "closed" : "position "+c.getPosition())));
		} else {
			ViewHolder viewRefs = (ViewHolder)v.getTag(); //get the view object

			EventDbjo ev = new EventDbjo(c); //adapt to a event object

			String chLogoFilePath = null;
			// Every bind queries the channel by the event's channel id; the logo path stays null
			// when no channel is found, and the channel object is closed once the path is read.
			ChannelTable chTbl = DbManager.getChannelTable(ctx);
			ChannelDbjo channel = chTbl.queryById(ev.getIdChannel());
			
			if(channel != null){
				chLogoFilePath = channel.getLogoFilePath();
				channel.close();
			}
			
			if (Toolbox.isDeviceTablet(ctx)) {
				viewRefs.titleTxt.setText(ev.getTitle());
				mImageManager.setOrLoadAsyncImage(ev.getLogoFilePath(), viewRefs.eventImage, true);
				mImageManager.setOrLoadAsyncImage(chLogoFilePath, viewRefs.channelLogo, true);
				// The text is the start date, a tab, then start time, a dash, end time and a
				// trailing " h".
				viewRefs.timeTxt.setText(mDateFormatter.format(ev.getInit())+" \t "+mTimeFormatter.format(ev.getInit())+" - "+mTimeFormatter.format(ev.getEnd())+" h"); 
			} else {
				if (mShowEventData) {
					viewRefs.titleTxt.setText(ev.getTitle());
					viewRefs.timeTxt.setText(mDateFormatter.format(ev.getInit())+" \t "+mTimeFormatter.format(ev.getInit())+" - "+mTimeFormatter.format(ev.getEnd())+" h"); 
					mImageManager.setOrLoadAsyncImage(chLogoFilePath, viewRefs.channelLogo, true);
				} else {
					mImageManager.setOrLoadAsyncImage(ev.getLogoFilePath(), viewRefs.eventImage, true);
				}
			}
			super.bindView(v, ctx, c);
		}
	}
	
	@Override
	public long getItemId(Cursor c) {
		// The item id is the event id, read from the cursor's current row through a new EventDbjo.
		return (new EventDbjo(c)).getId();
	}
}
