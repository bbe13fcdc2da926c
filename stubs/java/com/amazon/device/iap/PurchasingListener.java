/*
 * Stand-in for Amazon's in-app purchasing SDK (billing is not rebuilt here): only what
 * com.king.store.AmazonStoreLib uses. See PurchasingService.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
	void onUserDataResponse(UserDataResponse response);

	void onProductDataResponse(ProductDataResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

	void onPurchaseResponse(PurchaseResponse response);
}
