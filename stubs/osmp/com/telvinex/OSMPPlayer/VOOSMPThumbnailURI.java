/*
 * Stand-in for the player SDK (a renderer that can't be had here): a thumbnail of the stream,
 * read by the project's VOOSMPThumbnailURIImpl. See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayer;

import android.graphics.Rect;

public interface VOOSMPThumbnailURI {

    String getURI();

    long getTimestamp();

    int getDuration();

    Rect getRect();
}
