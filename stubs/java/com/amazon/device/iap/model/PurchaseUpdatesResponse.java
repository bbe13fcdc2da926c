/*
 * Stand-in for Amazon's in-app purchasing SDK (billing is not rebuilt here): only what
 * com.king.store.AmazonStoreLib uses. See PurchasingService.
 */
package com.amazon.device.iap.model;

public class PurchaseUpdatesResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestStatus mRequestStatus;
	private final boolean mHasMore;

	public PurchaseUpdatesResponse(RequestStatus requestStatus, boolean hasMore) {
		mRequestStatus = requestStatus;
		mHasMore = hasMore;
	}

	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	public boolean hasMore() {
		return mHasMore;
	}
}
