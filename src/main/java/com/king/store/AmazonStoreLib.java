/*
 * Adapts Amazon's callback-driven in-app purchasing API to a polling interface with three
 * independent channels: product details, restored purchases and single purchases. Each request
 * method clears its channel's result flag and starts an asynchronous call. The matching listener
 * callback stores the response and sets the flag. A caller polls has…Result, reads the stored data
 * with get…, then calls consume… to reset the channel. Product and restore requests may chain
 * further calls from their callbacks before the flag is set.
 */
package com.king.store;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.king.core.GameLib;
import com.king.core.activityhelper.ActivityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonStoreLib implements PurchasingListener {
	public static final String TAG = "AmazonStoreLib";
	
	/**
	 * Maximum number of SKUs sent in one getProductData call; larger queries are split into
	 * consecutive batches.
	 */
	private static final int AMAZON_SKU_BATCH_SIZE_LIMIT = 100;
	
	private List<String> mSkusToQuery = null;
	private int mNextSkuBatchStartIndex = 0;

	private boolean mHasQuerySkuDetailsResult = false;
    private ProductDataResponse.RequestStatus mQuerySkuDetailsResultCode = null;
	private ArrayList<Product> mSkuDetails = new ArrayList<Product>();

	private boolean mHasRestorePurchasesResult = false;
    private PurchaseUpdatesResponse.RequestStatus mRestorePurchasesResultCode = null;
	private ArrayList<PurchaseUpdatesResponse> mRestoredPurchases = new ArrayList<PurchaseUpdatesResponse>();

	private boolean mHasPurchaseResult = false;
	private PurchaseResponse mPurchaseResponse = null;

	public AmazonStoreLib() {
		// Registers this object as the purchasing listener, so ActivityHelper must already hold an
		// activity when the constructor runs.
		PurchasingService.registerListener(ActivityHelper.getInstance().getActivity(), this);
		GameLib.logInfo(TAG, "Sandbox mode is: " + PurchasingService.IS_SANDBOX_MODE);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		// Not used
	}

	public void querySkuDetails(String[] skus) {
		GameLib.logInfo(TAG, "querySkuDetails");
		
		// Earlier products are not removed here, so consumeQuerySkuDetailsResult should run before
		// a new query or they stay in mSkuDetails.
		mHasQuerySkuDetailsResult = false;
		mNextSkuBatchStartIndex = 0;
		mSkusToQuery = Arrays.asList(skus);
		
		QueryNextBatchOfSkuDetails();
	}

	private void QueryNextBatchOfSkuDetails() {
		
		int batchStartIndex = mNextSkuBatchStartIndex;
		// The index is advanced before the request so the callback can tell whether SKUs remain;
		// for 250 SKUs the batches cover 0–100, 100–200 and 200–250.
		mNextSkuBatchStartIndex = Math.min(mNextSkuBatchStartIndex + AMAZON_SKU_BATCH_SIZE_LIMIT, mSkusToQuery.size());

		// Converting to a set drops duplicate SKUs within a batch.
		Set<String> skuBatch = new HashSet<String>(mSkusToQuery.subList(batchStartIndex, mNextSkuBatchStartIndex));
		PurchasingService.getProductData(skuBatch);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		
		// Products from every batch accumulate, while the status is overwritten, so the final code
		// reflects the last batch only.
		mSkuDetails.addAll(response.getProductData().values());
		mQuerySkuDetailsResultCode = response.getRequestStatus();
		
		GameLib.logInfo(TAG, "onProductDataReponse - " + mQuerySkuDetailsResultCode);
		
		// The chain stops at the first unsuccessful batch, and products gathered from earlier
		// batches are kept.
		if (mQuerySkuDetailsResultCode == ProductDataResponse.RequestStatus.SUCCESSFUL && 
				mNextSkuBatchStartIndex < mSkusToQuery.size()) {
			// We can try to query for the next batch of skus
			QueryNextBatchOfSkuDetails();
		} else {
			// We either failed or queried all remaining skus
			mHasQuerySkuDetailsResult = true;
		}
	}

	public boolean hasQuerySkuDetailsResult() {
		return mHasQuerySkuDetailsResult;
	}

	public ProductDataResponse.RequestStatus getQuerySkuDetailsResultCode() {
		return mQuerySkuDetailsResultCode;
	}

	public Product[] getSkuDetails() {
		// Returns a new array, so later changes to the list do not affect it.
		return mSkuDetails.toArray(new Product[mSkuDetails.size()]);
	}

	public void consumeQuerySkuDetailsResult() {
		mHasQuerySkuDetailsResult = false;
		mQuerySkuDetailsResultCode = null;
		mSkuDetails.clear();
	}

	public void restorePurchases() {
		GameLib.logInfo(TAG, "restorePurchase");
		
		mHasRestorePurchasesResult = false;
		// Results arrive in onPurchaseUpdatesResponse, possibly over several pages.
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		
		mRestorePurchasesResultCode = response.getRequestStatus();
		GameLib.logInfo(TAG, "onPurchaseUpdatesResponse - " + mRestorePurchasesResultCode);
		
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			// Each page is kept as a whole response. When more pages exist, another request is
			// issued and the result flag stays false until the last page arrives.
			mRestoredPurchases.add(response);
			if (response.hasMore()) {
				GameLib.logInfo(TAG, "onPurchaseUpdatesResponse - needs to fetch more");
				restorePurchases();
			} else {
				mHasRestorePurchasesResult = true;
			}
			break;
		case FAILED:
		case NOT_SUPPORTED:
			// A failure discards pages already collected, so callers see either every page or
			// none.
			mRestoredPurchases.clear();
			mHasRestorePurchasesResult = true;
		default:
			break;
		}
	}

	public boolean hasRestorePurchasesResult() {
		return mHasRestorePurchasesResult;
	}

	public PurchaseUpdatesResponse.RequestStatus getRestorePurchasesResultCode() {
		return mRestorePurchasesResultCode;
	}

	public PurchaseUpdatesResponse[] getRestoredPurchases() {
		return mRestoredPurchases.toArray(new PurchaseUpdatesResponse[mRestoredPurchases.size()]);
	}

	public void consumeRestorePurchasesResult() {
		mHasRestorePurchasesResult = false;
		mRestorePurchasesResultCode = null;
		mRestoredPurchases.clear();
	}

	public void purchase(String sku) {
		GameLib.logInfo(TAG, "purchase - " + sku);
		
		// Only the flag is reset; the previous response stays readable until consumePurchaseResult
		// is called.
		mHasPurchaseResult = false;
		PurchasingService.purchase(sku);
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		
		GameLib.logInfo(TAG, "onPurchaseResponse - " + response.getRequestStatus());
		mHasPurchaseResult = true;
		mPurchaseResponse = response;
		
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			// The receipt is read only on success, since other statuses are not expected to carry
			// one.
			Receipt receipt = response.getReceipt();
			GameLib.logInfo(TAG, "purchased " + receipt.getSku() + " with receipt " + receipt.getReceiptId());
		}
	}

	public boolean hasPurchaseResult() {
		return mHasPurchaseResult;
	}

	public PurchaseResponse getPurchaseResult() {
		return mPurchaseResponse;
	}

	public void consumePurchaseResult() {
		mHasPurchaseResult = false;
		mPurchaseResponse = null;
	}

	/**
	 * Passes the receipt ID and result straight to the purchasing service; no local state changes.
	 */
	public void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
		GameLib.logInfo(TAG, "notifyFulfillment - " + receiptId + " - " + fulfillmentResult);
		
		PurchasingService.notifyFulfillment(receiptId, fulfillmentResult);
	}
}
