package com.alraro.argear.sdk.callback;

/**
 * Handed to the GL renderer by its owner.
 */
public interface RendererCallback {
}
