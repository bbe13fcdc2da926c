/*
 * Stand-in for Amazon's in-app purchasing SDK (billing is not rebuilt here): only what
 * com.king.store.AmazonStoreLib uses. See PurchasingService.
 */
package com.amazon.device.iap.model;

public class Receipt {
	private final String mReceiptId;
	private final String mSku;

	public Receipt(String receiptId, String sku) {
		mReceiptId = receiptId;
		mSku = sku;
	}

	public String getReceiptId() {
		return mReceiptId;
	}

	public String getSku() {
		return mSku;
	}
}
