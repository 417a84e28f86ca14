// Stand-in for the Amazon In-App Purchasing SDK v2 PurchaseUpdatesResponse.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final UserData mUserData;
    private final List<Receipt> mReceipts;
    private final RequestStatus mRequestStatus;
    private final boolean mHasMore;

    public PurchaseUpdatesResponse(UserData userData, List<Receipt> receipts,
                                   RequestStatus requestStatus, boolean hasMore) {
        mUserData = userData;
        mReceipts = receipts;
        mRequestStatus = requestStatus;
        mHasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    public boolean hasMore() {
        return mHasMore;
    }
}
