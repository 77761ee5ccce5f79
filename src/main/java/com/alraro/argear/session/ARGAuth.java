package com.alraro.argear.session;

import com.alraro.argear.sdk.ARGearSDK;

/**
 * Authentication side of a session; signed URLs are delivered through its Callback.
 */
public class ARGAuth {

    private final ARGearSDK sdk;

    /**
     * Implemented by callers to receive the signed URL or the failure.
     */
    public interface Callback {
        void onSuccess(String url);
        void onError(Throwable throwable);
    }

    public ARGAuth(ARGearSDK sdk) {
        this.sdk = sdk;
    }
}
