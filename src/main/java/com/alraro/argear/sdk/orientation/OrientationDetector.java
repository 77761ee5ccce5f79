package com.alraro.argear.sdk.orientation;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Maps the device's sensor degrees to one of four orientations and tells its listener when the
 * orientation changes.
 */
public class OrientationDetector extends OrientationEventListener {

    public enum Orientation {
        PORTRAIT(0),
        LANDSCAPE(1),
        REVERSED_PORTRAIT(2),
        REVERSED_LANDSCAPE(3);

        public final int value;

        Orientation(int value) {
            this.value = value;
        }
    }

    public interface OnOrientationChangedListener {
        void onOrientationChanged(Orientation oldOrientation, Orientation newOrientation);
    }

    /**
     * Starts as portrait, so nothing is reported until a reading leaves the portrait band.
     */
    private Orientation orientation = Orientation.PORTRAIT;
    private OnOrientationChangedListener listener;

    public OrientationDetector(Context context) {
        super(context);
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener listener) {
        this.listener = listener;
    }

    /**
     * 0 to 3, as in Orientation.value.
     */
    public int getOrientation() {
        return orientation.value;
    }

    /**
     * Degrees count clockwise from the natural position: 90 has the device's left side on top
     * (reversed landscape), 270 its right side (landscape). Unknown readings are ignored.
     */
    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        Orientation next;
        // 90-degree bands centred on 0, 90, 180 and 270: 44 is portrait and 45 is reversed
        // landscape, while 315 is portrait again.
        if (degrees >= 315 || degrees < 45) {
            next = Orientation.PORTRAIT;
        } else if (degrees < 135) {
            next = Orientation.REVERSED_LANDSCAPE;
        } else if (degrees < 225) {
            next = Orientation.REVERSED_PORTRAIT;
        } else {
            next = Orientation.LANDSCAPE;
        }
        // The listener hears only changes, not every reading.
        if (next != orientation) {
            Orientation old = orientation;
            orientation = next;
            if (listener != null) {
                listener.onOrientationChanged(old, next);
            }
        }
    }
}
