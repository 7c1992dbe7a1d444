/*
 * Draws one program block in the TV guide. setProgram stores the program and fills the hour line
 * with its formatted start and rounded length, plus the title. setWidth sizes the block and both
 * texts to one width. checkLive compares a given time with the program's span and calls setIsLive,
 * which changes the background and text colours only when the live state flips. Every getter reads
 * the stored program, so setProgram must be called before any of them.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.gui.fragment.tvguide.data.Program;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProgramView extends FrameLayout {

    private Program       m_program     = null;

    private final TextView     m_textHour;
    private final TextView     m_textTitle;
    private final View   m_background;
    private final SimpleDateFormat m_sdf;

    private boolean      m_bIsLive     = false;
    
    public ProgramView(Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.tvguide_view_program, this, true);

        m_textHour          = view.findViewById(R.id.programViewHourTxt);
        m_textTitle         = view.findViewById(R.id.programViewTitleTxt);
        m_background        = view.findViewById(R.id.containerLayout);

        m_sdf           = new SimpleDateFormat(GeneralConstants.EVENT_TIME_DISPLAY_FORMAT, Locale.US);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setWidth(int iWidth) {
        this.setMinimumWidth(iWidth);
        m_textHour.setWidth(iWidth);
        m_textTitle.setWidth(iWidth);
    }

    public void setIsLive(boolean bIsLive) {
        // -1 marks "no change": the background is set only when the state flips. m_bIsLive starts
        // false, so a first setIsLive(false) keeps the layout's own background and colours.
        int iResId = -1;

        if(bIsLive) {
            if(!m_bIsLive) {
                iResId = R.drawable.channels_gallery_fragment_program_shape_now;

                // Set text to black
                m_textTitle.setTextColor(Color.BLACK);
                m_textHour.setTextColor(Color.BLACK);
            }
        }
        else {
            if(m_bIsLive) {
                iResId = R.drawable.channels_gallery_fragment_program_shape;

				// Set title to white and hour to green
                m_textTitle.setTextColor(Color.WHITE);
                m_textHour.setTextColor(getContext().getResources().getColor(R.color.clicblue_hour_green));
            }
        }

        if(iResId >= 0) {
            m_background.setBackgroundResource(iResId);
        }

        m_bIsLive = bIsLive;
    }

    public void checkLive(long lNow) {
        // Live means start <= now < end. A program ending at 21:00 is no longer live at exactly
        // 21:00, while one starting then is, so neighbours never overlap.
        if(getStart() <= lNow && getEnd() > lNow) {
            setIsLive(true);
        }
        else {
            setIsLive(false);
        }
    }

    public void setProgram(Program p) {
        m_program = p;

        // For example, a duration of 5,430,000 ms is 90.5 minutes; Math.round gives 91, so the
        // line reads like "21:00 (91 min)".
        m_textHour.setText(m_sdf.format(new Date(m_program.getStart())) + " (" + calculateMinutes() + " min)");
        m_textTitle.setText(m_program.getTitle());
    }

    private int calculateMinutes() {
        return (int) Math.round(m_program.getDuration()/1000.0/60.0);
    }

    public long getStart() {
        return m_program.getStart();
    }

    public long getEnd() {
        return m_program.getEnd();
    }

    public long getDuration() {
        return getEnd() - getStart();
    }

    public int getPosition() {
        return m_program.getPosition();
    }

    public Program getProgram() {
        return m_program;
    }
}
