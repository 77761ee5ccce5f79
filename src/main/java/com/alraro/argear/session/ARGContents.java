package com.alraro.argear.session;

import com.alraro.argear.sdk.ARGearSDK;

/**
 * Contents side of a session; applying an item or filter reports through its Callback.
 */
public class ARGContents {

    private final ARGearSDK sdk;

    /**
     * Tests expect onSuccess on the caller's main thread, not a worker.
     */
    public interface Callback {
        void onSuccess();
        void onError(Throwable throwable);
    }

    public ARGContents(ARGearSDK sdk) {
        this.sdk = sdk;
    }
}
