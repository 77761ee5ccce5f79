/*
 * Plain holder of the camera values a session is given: preview width and height in pixels,
 * whether the camera faces front, its orientation, vertical and horizontal field of view, and
 * frame rate. Example passes 640, 480, true, 270, 60, 45 and 30.
 */
package com.alraro.argear.session.config;

public class ARGCameraConfig {

    public int previewWidth;
    public int previewHeight;
    public boolean isFrontFacing;
    public int orientation;
    public float verticalFov;
    public float horizontalFov;
    public float fps;

    public ARGCameraConfig(int previewWidth, int previewHeight, boolean isFrontFacing, int orientation,
                           float verticalFov, float horizontalFov, float fps) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.isFrontFacing = isFrontFacing;
        this.orientation = orientation;
        this.verticalFov = verticalFov;
        this.horizontalFov = horizontalFov;
        this.fps = fps;
    }
}
