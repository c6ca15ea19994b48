/*
 * Stand-in for the player SDK (a renderer that can't be had here): the event listener the
 * player reports to, and its event ids. See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerListener {

    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_ERROR(0x1),
        VO_OSMP_CB_PLAY_COMPLETE(0x2),
        VO_OSMP_CB_VIDEO_START_BUFFER(0x3),
        VO_OSMP_CB_VIDEO_STOP_BUFFER(0x4),
        VO_OSMP_CB_VIDEO_SIZE_CHANGED(0x5),
        VO_OSMP_CB_VIDEO_RENDER_START(0x6),
        VO_OSMP_CB_LICENSE_FAIL(0x7),
        VO_OSMP_SRC_CB_OPEN_FINISHED(0x100),
        VO_OSMP_SRC_CB_CONNECTION_FAIL(0x101),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL(0x102),
        VO_OSMP_SRC_CB_DRM_FAIL(0x103),
        VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR(0x104),
        VO_OSMP_SRC_CB_CONNECTION_REJECTED(0x105),
        VO_OSMP_SRC_CB_DRM_NOT_SECURE(0x106),
        VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL(0x107),
        VO_OSMP_SRC_CB_PD_BUFFERING_PERCENT(0x108),
        VO_OSMP_SRC_CB_PROGRAM_CHANGED(0x109),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO(0x10A),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR(0x10B),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING(0x10C);

        private final int mValue;

        VO_OSMP_CB_EVENT_ID(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    enum VO_OSMP_CB_SYNC_EVENT_ID {
        VO_OSMP_SRC_CB_DRM_INIT_DATA
    }

    /** nParam1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO. */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DROPPED(2),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_PROGRAM_TYPE(3);

        private final int mValue;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** nParam1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR. */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED(2),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED(3),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL(4),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR(5),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR(6);

        private final int mValue;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object obj);

    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int nParam1, int nParam2, Object obj);
}
