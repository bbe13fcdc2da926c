/*
 * Stand-in for Amazon's in-app purchasing SDK (billing is not rebuilt here): only what
 * com.king.store.AmazonStoreLib uses. See PurchasingService.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final RequestStatus mRequestStatus;
	private final Receipt mReceipt;

	public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
		mRequestStatus = requestStatus;
		mReceipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
