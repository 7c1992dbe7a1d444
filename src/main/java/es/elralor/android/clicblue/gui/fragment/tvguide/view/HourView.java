/*
 * Shows one time label in the guide's hour header. setTime formats epoch milliseconds as 24-hour
 * "HH:mm" and keeps the raw value, which getTime returns; before any setTime call it returns 0.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import es.elralor.android.cleartv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HourView extends FrameLayout {

    private final TextView       m_text;
    private long       m_lTime = 0;
    private final SimpleDateFormat m_sdf;

    public HourView(Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.tvguide_view_hour, this, true);

        m_text  = view.findViewById(R.id.hourText);

        // The format uses the device's default time zone, so 15:05 local time shows "15:05" and
        // 21:30 shows "21:30", never a 12-hour form.
        m_sdf   = new SimpleDateFormat("HH:mm", Locale.US);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    }

    public void setTime(long lTime) {
        m_text.setText(m_sdf.format(new Date(lTime)));
        m_lTime = lTime;
    }

    public long getTime() {
        return m_lTime;
    }
}
