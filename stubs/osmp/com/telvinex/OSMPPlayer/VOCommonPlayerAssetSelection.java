/*
 * Stand-in for the player SDK (a renderer that can't be had here): choosing among a stream's
 * audio and subtitle assets. Selections take effect on commitSelection. See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {

    /** Properties of one asset; property 1 is its name. */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        Object getValue(int index);
    }

    /** The playing assets' indexes (-1: none). */
    interface VOOSMPAssetIndex {
        int getAudioIndex();

        int getSubtitleIndex();
    }

    int getAudioCount();

    int getSubtitleCount();

    VOOSMPAssetProperty getAudioProperty(int index);

    VOOSMPAssetProperty getSubtitleProperty(int index);

    boolean isAudioAvailable(int index);

    boolean isSubtitleAvailable(int index);

    VOOSMPType.VO_OSMP_RETURN_CODE selectAudio(int index);

    /** -1 selects no subtitle. */
    VOOSMPType.VO_OSMP_RETURN_CODE selectSubtitle(int index);

    VOOSMPType.VO_OSMP_RETURN_CODE commitSelection();

    VOOSMPAssetIndex getPlayingAsset();
}
