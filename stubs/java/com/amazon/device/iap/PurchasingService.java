/*
 * Stand-in for Amazon's in-app purchasing service (billing is not rebuilt here): no store is
 * reached. Each request is answered to the registered listener on the main thread: product data
 * with one product per requested SKU, purchase updates with no receipts and no more pages, and
 * every purchase unpaid (FAILED, no receipt). notifyFulfillment is only logged.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
	private static final String TAG = "PurchasingService";

	public static final boolean IS_SANDBOX_MODE = true;

	private static PurchasingListener mListener;
	private static Handler mMainHandler;

	public static void registerListener(Context context, PurchasingListener listener) {
		mListener = listener;
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	public static void getProductData(Set<String> skus) {
		final Map<String, Product> products = new HashMap<String, Product>();
		for (String sku : skus) {
			products.put(sku, new Product());
		}
		answer(new Runnable() {
			public void run() {
				mListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
			}
		});
	}

	public static void getPurchaseUpdates(boolean reset) {
		answer(new Runnable() {
			public void run() {
				mListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false));
			}
		});
	}

	public static void purchase(String sku) {
		answer(new Runnable() {
			public void run() {
				mListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
			}
		});
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
		Log.i(TAG, "notifyFulfillment " + receiptId + " " + fulfillmentResult);
	}

	private static void answer(Runnable response) {
		mMainHandler.post(response);
	}
}
