/*
 * Stand-in for the player SDK (a renderer that can't be had here): its shared constants, with
 * only the values the project uses. See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayer;

public class VOOSMPType {

    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        VO_OSMP_ERR_UNINITIALIZE(1),
        VO_OSMP_ERR_STATUS(2),
        VO_OSMP_ERR_POINTER(3),
        VO_OSMP_ERR_PARAMID(4);

        private final int mValue;

        VO_OSMP_RETURN_CODE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_STATE {
        VO_OSMP_STATE_STOPPED,
        VO_OSMP_STATE_PLAYING,
        VO_OSMP_STATE_PAUSED
    }

    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_AUTO
    }

    public enum VO_OSMP_ZOOM_MODE {
        VO_OSMP_ZOOM_LETTERBOX,
        VO_OSMP_ZOOM_PANSCAN,
        VO_OSMP_ZOOM_FITWINDOW
    }

    /** Bit flags: one video and one audio value are OR-ed into the open parameter's mask. */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW(0x1),
        VO_OSMP_DEC_VIDEO_IOMX(0x2),
        VO_OSMP_DEC_VIDEO_MEDIACODEC(0x4),
        VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED(0x8),
        VO_OSMP_DEC_AUDIO_SW(0x10000),
        VO_OSMP_DEC_AUDIO_IOMX(0x20000),
        VO_OSMP_DEC_AUDIO_MEDIACODEC(0x40000);

        private final int mValue;

        VO_OSMP_DECODER_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT
    }
}
