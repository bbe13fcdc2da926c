/*
 * Stand-in for Amazon's in-app purchasing SDK (billing is not rebuilt here): only what
 * com.king.store.AmazonStoreLib uses. See PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestStatus mRequestStatus;
	private final Map<String, Product> mProductData;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
		mRequestStatus = requestStatus;
		mProductData = productData;
	}

	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	public Map<String, Product> getProductData() {
		return mProductData;
	}
}
