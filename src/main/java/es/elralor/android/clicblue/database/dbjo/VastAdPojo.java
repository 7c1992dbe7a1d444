/*
 * Plain in-memory holder for one linear VAST ad, with no database or cursor behind it. MediaFile
 * and TrackingEvent are immutable value pairs, while the ad itself is filled through setters and
 * by adding to the lists its getters hand out.
 */
package es.elralor.android.clicblue.database.dbjo;

import java.util.ArrayList;
import java.util.List;

/** One linear ad of a VAST document, with the data needed to play and track it */
public class VastAdPojo
{
    /** A video rendition of the ad */
    public static class MediaFile
    {
        private final String mType;
        private final String mUrl;

        public MediaFile(String type, String url)
        {
            mType = type;
            mUrl = url;
        }

        /** MIME type, e.g. video/mp4 */
        public String getType()
        {
            return mType;
        }

        public String getUrl()
        {
            return mUrl;
        }
    }

    /** A URL to be requested when playback reaches the named position */
    public static class TrackingEvent
    {
        private final String mPosition;
        private final String mUrl;

        public TrackingEvent(String position, String url)
        {
            mPosition = position;
            mUrl = url;
        }

        /** The VAST event name: start, firstQuartile, midpoint, thirdQuartile, complete... */
        public String getTrackingPosition()
        {
            return mPosition;
        }

        public String getTrackingUrl()
        {
            return mUrl;
        }
    }

    /**
     * Final and created empty, so the getter never returns null. There is no add method, so
     * callers add to this same list.
     */
    private final List<MediaFile> mMediaFileList = new ArrayList<MediaFile>();
    private final List<TrackingEvent> mTrackingEventList = new ArrayList<TrackingEvent>();
    private String mId = null;
    private String mImpressionUrl = null;
    /**
     * Stays 0 until setDurationSecs is called.
     */
    private int mDurationSecs = 0;
    /** Null when the ad can't be skipped */
    private Integer mSkipOffsetSecs = null;
    /**
     * Holds -1 until setAssocEventId is called; only toString reads it.
     */
    private long mAssocEventId = -1;

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public String getImpressionUrl()
    {
        return mImpressionUrl;
    }

    public void setImpressionUrl(String impressionUrl)
    {
        mImpressionUrl = impressionUrl;
    }

    public int getDurationSecs()
    {
        return mDurationSecs;
    }

    public void setDurationSecs(int durationSecs)
    {
        mDurationSecs = durationSecs;
    }

    /**
     * Returns the boxed value, so callers can tell a non-skippable ad (null) from a skip offset of
     * 0.
     */
    public Integer getSkipOffsetSecs()
    {
        return mSkipOffsetSecs;
    }

    public void setSkipOffsetSecs(Integer skipOffsetSecs)
    {
        mSkipOffsetSecs = skipOffsetSecs;
    }

    /** The list is filled in document order */
    public List<MediaFile> getMediaFileList()
    {
        return mMediaFileList;
    }

    /**
     * Returns the live list, so adding to it changes this ad.
     */
    public List<TrackingEvent> getTrackingEventList()
    {
        return mTrackingEventList;
    }

    /** ID of the event the ad is played before */
    public void setAssocEventId(long eventId)
    {
        mAssocEventId = eventId;
    }

    @Override
    public String toString()
    {
        // Prints list sizes rather than contents. For example, two renditions and five tracking
        // URLs show as mediaFiles=2, trackingEvents=5.
        return "VastAdPojo [id=" + mId + ", event=" + mAssocEventId + ", duration=" + mDurationSecs
                + ", skipOffset=" + mSkipOffsetSecs + ", mediaFiles=" + mMediaFileList.size()
                + ", trackingEvents=" + mTrackingEventList.size() + "]";
    }
}
