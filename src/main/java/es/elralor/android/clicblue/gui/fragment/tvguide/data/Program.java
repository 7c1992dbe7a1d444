/*
 * Plain mutable holder of one TV guide programme, tied to its channel through the channel id
 * rather than a reference. Start and end are set separately, and the duration is computed from
 * them on each call.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.data;

/**
 * A programme of the TV guide. Times are epoch milliseconds, and the position is the programme's
 * index among those of its channel.
 */
public class Program {

    private long    m_lId           = 0;
    private long    m_lChannelId    = 0;
    private String  m_sTitle        = null;
    private String  m_sDescription  = null;
    private String  m_sCatchupUrl   = null;
    private long    m_lStart        = 0;
    private long    m_lEnd          = 0;
    /**
     * Index within the channel's programmes, not the programme id.
     */
    private int     m_iPosition     = 0;

    public long getId() {
        return m_lId;
    }

    public void setId(long lId) {
        m_lId = lId;
    }

    public long getChannelId() {
        return m_lChannelId;
    }

    public void setChannelId(long lChannelId) {
        m_lChannelId = lChannelId;
    }

    public String getTitle() {
        return m_sTitle;
    }

    public void setTitle(String sTitle) {
        m_sTitle = sTitle;
    }

    public String getDescription() {
        return m_sDescription;
    }

    public void setDescription(String sDescription) {
        m_sDescription = sDescription;
    }

    /**
     * Null when the programme can't be watched as catch-up.
     */
    public String getCatchupUrl() {
        return m_sCatchupUrl;
    }

    public void setCatchupUrl(String sCatchupUrl) {
        m_sCatchupUrl = sCatchupUrl;
    }

    public long getStart() {
        return m_lStart;
    }

    public void setStart(long lStart) {
        m_lStart = lStart;
    }

    public long getEnd() {
        return m_lEnd;
    }

    public void setEnd(long lEnd) {
        m_lEnd = lEnd;
    }

    public long getDuration() {
        // For example, start 3600000 and end 6300000 give 2700000, which is 45 minutes; both
        // default to 0, giving 0 until they are set.
        return m_lEnd - m_lStart;
    }

    public int getPosition() {
        return m_iPosition;
    }

    public void setPosition(int iPosition) {
        m_iPosition = iPosition;
    }
}
