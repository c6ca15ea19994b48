/*
 * Holds one thumbnail's URI, timestamp, duration and rectangle, read once from a Parcel. The
 * Parcel constructor rewinds to position 0, then reads the string, long, int and four ints in that
 * order, which the writer must match. Width and height become right and bottom edges: x 10, y 20,
 * width 160, height 90 gives Rect(10, 20, 170, 110). A null parcel keeps the defaults: a null URI,
 * zeros and an empty Rect.
 */
package com.telvinex.OSMPPlayerImpl;

import android.graphics.Rect;
import android.os.Parcel;

import com.telvinex.OSMPPlayer.VOOSMPThumbnailURI;

class VOOSMPThumbnailURIImpl implements VOOSMPThumbnailURI {
    private String m_URI = null;
    private long m_timestamp = 0;
    private int m_duration = 0;
    private Rect m_rect = new Rect();

    public VOOSMPThumbnailURIImpl() {

    }

    public VOOSMPThumbnailURIImpl(Parcel parcel) {
        if (parcel != null) {
            parcel.setDataPosition(0);

            m_URI = parcel.readString();
            m_timestamp = parcel.readLong();
            m_duration = parcel.readInt();

            int x = parcel.readInt();
            int y = parcel.readInt();
            int width = parcel.readInt();
            int height = parcel.readInt();

            m_rect = new Rect(x, y, x + width, y + height);
        }
    }

    @Override
    public String getURI() {
        return m_URI;
    }

    @Override
    public long getTimestamp() {
        return m_timestamp;
    }

    @Override
    public int getDuration() {
        return m_duration;
    }

    @Override
    public Rect getRect() {
        return m_rect;
    }
}
