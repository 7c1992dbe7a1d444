/*
 * Plain mutable holder of one TV guide channel: id, name, number, position and logo path, which
 * default to 0 or null until set.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.data;

/**
 * A channel row of the TV guide. The position is the channel's index in the guide.
 */
public class Channel {

    private long    m_lId       = 0;
    private String  m_sName     = null;
    private int     m_iNumber   = 0;
    /**
     * Distinct from the channel number: position is the row index in the guide, and number is the
     * channel's own number.
     */
    private int     m_iPosition = 0;
    private String  m_sLogoPath = null;

    public long getId() {
        return m_lId;
    }

    public void setId(long lId) {
        m_lId = lId;
    }

    public void setName(String sName) {
        m_sName = sName;
    }

    public int getNumber() {
        return m_iNumber;
    }

    public void setNumber(int iNumber) {
        m_iNumber = iNumber;
    }

    public int getPosition() {
        return m_iPosition;
    }

    public void setPosition(int iPosition) {
        m_iPosition = iPosition;
    }

    /**
     * Local file path of the logo image.
     */
    public String getLogoPath() {
        return m_sLogoPath;
    }

    public void setLogoPath(String sLogoPath) {
        m_sLogoPath = sLogoPath;
    }
}
