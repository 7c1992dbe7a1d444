/*
 * Shows one TV guide channel as a framed tile with its logo. The constructor sets the tile
 * background, inflates the channel layout into this view and keeps the logo ImageView; setChannel
 * then stores the channel and hands its logo path to the ImageManager to set or load into that
 * view. getPosition and getChannelId read from the stored channel.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.gui.fragment.tvguide.data.Channel;

public class ChannelView extends FrameLayout {

    private Channel     m_channel     = null;
    private final ImageView   m_logo;

    public ChannelView(Context context) {
        super(context);

        setBackgroundResource(R.drawable.channels_gallery_fragment_channel_shape);

        View view = LayoutInflater.from(context).inflate(R.layout.tvguide_view_channel, this, true);

        m_logo   = view.findViewById(R.id.channelGalleryChannelIconImg);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    }

    private void setChannelNumber(int iNumber) {
        // Channel numbers are not shown
    }

    public void setChannel(Channel c, ImageManager imageManager) {
        m_channel = c;

        imageManager.setOrLoadAsyncImage(c.getLogoPath(), m_logo, true);

        setChannelNumber(c.getNumber());
    }

    /**
     * Needs setChannel to have run first: m_channel starts null, so calling this before then
     * throws a NullPointerException.
     */
    public int getPosition() {
        return m_channel.getPosition();
    }
    
    public long getChannelId() {
    	return m_channel.getId();
    }
}
