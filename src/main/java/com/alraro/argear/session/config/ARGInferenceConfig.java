package com.alraro.argear.session.config;

public class ARGInferenceConfig {

    public enum Feature {
        // If FACE_TRACKING is set, ARGFace info is extracted in ARGFrame instance
        FACE_TRACKING,
        // If FACE_LANDMARK_2D is set, it's available to get 2D face landmark via ARGFace#getLandmark()
        FACE_LANDMARK_2D,
        // If FACE_BLEND_SHAPES is set, it's available to get blend shapes via ARGFace#getBlendShape()
        FACE_BLEND_SHAPES,
        // If SEGMENTATION_HALF is set, it's available to get segmentation mask ARGSegmentation via ARGFrame#segmentation()
        SEGMENTATION_HALF,
        EXT_ARCORE_FACE_TRACKING
    }

    /**
     * Each code is a distinct single bit (FACE_RECT_SW is 0x08, FACE_LANDMARK is 0x20), so flags
     * can be OR'ed, e.g. FACE_RECT_HW with FACE_LANDMARK gives 0x21; NONE is 0.
     */
    public enum Debug {
        NONE(0x00),
        FACE_RECT_HW(0x01),
        FACE_RECT_SW(0x08),
        FACE_LANDMARK(0x20),
        FACE_AXIES(0x40);

        public final int code;

        Debug(int code) {
            this.code = code;
        }
    }
}
