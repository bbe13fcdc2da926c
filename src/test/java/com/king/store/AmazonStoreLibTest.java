/*
 * Checks AmazonStoreLib's request-and-poll pattern. Each store request returns at once and its
 * answer is delivered through the main looper, which each test idles or steps before checking. The
 * engine side polls has…Result, reads the result and calls consume…, which clears it. Response
 * handlers are also called directly to feed in chosen answers.
 */
package com.king.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.king.hero.HeroActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreLibTest {
	private AmazonStoreLib mStore;
	private ShadowLooper mMainLooper;

	@Before
	public void startGame() throws Exception {
		HeroActivityTest.start();
		mStore = new AmazonStoreLib();
		mMainLooper = shadowOf(Looper.getMainLooper());
	}

	@Test
	public void querySkuDetailsAsksInBatchesOfHundred() {
		String[] skus = new String[250];
		for (int i = 0; i < skus.length; i++) {
			skus[i] = "sku" + i;
		}
		mStore.querySkuDetails(skus);
		// One answer a batch: 100, 100, then 50
		int[] gathered = { 100, 200, 250 };
		for (int i = 0; i < gathered.length; i++) {
			assertFalse(mStore.hasQuerySkuDetailsResult());
			mMainLooper.runOneTask();
			assertEquals(gathered[i], mStore.getSkuDetails().length);
		}
		assertTrue(mStore.hasQuerySkuDetailsResult());
		assertEquals(ProductDataResponse.RequestStatus.SUCCESSFUL, mStore.getQuerySkuDetailsResultCode());
		mMainLooper.idle();
		// Idling further adds nothing, and the total stays 250.
		assertEquals(250, mStore.getSkuDetails().length);

		mStore.consumeQuerySkuDetailsResult();
		// Consuming clears the flag, the result code and the gathered details.
		assertFalse(mStore.hasQuerySkuDetailsResult());
		assertNull(mStore.getQuerySkuDetailsResultCode());
		assertEquals(0, mStore.getSkuDetails().length);
	}

	@Test
	public void restorePurchasesGathersPagesAndDropsThemOnFailure() {
		mStore.restorePurchases();
		mMainLooper.idle();
		assertTrue(mStore.hasRestorePurchasesResult());
		// The restore answer here holds a single receipt.
		assertEquals(1, mStore.getRestoredPurchases().length);
		mStore.consumeRestorePurchasesResult();
		assertFalse(mStore.hasRestorePurchasesResult());
		assertEquals(0, mStore.getRestoredPurchases().length);

		// A page with more behind it asks for the next one
		mStore.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, true));
		// A successful page flagged as having more triggers another request, and the result stays
		// unset until the follow-up page arrives with the second purchase.
		assertFalse(mStore.hasRestorePurchasesResult());
		mMainLooper.idle();
		assertTrue(mStore.hasRestorePurchasesResult());
		assertEquals(2, mStore.getRestoredPurchases().length);

		mStore.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.FAILED, false));
		assertTrue(mStore.hasRestorePurchasesResult());
		assertEquals(PurchaseUpdatesResponse.RequestStatus.FAILED, mStore.getRestorePurchasesResultCode());
		// A failed page sets the result with the FAILED code and drops the purchases gathered so
		// far.
		assertEquals(0, mStore.getRestoredPurchases().length);
	}

	@Test
	public void purchaseIsAnsweredUnpaid() {
		mStore.purchase("gold");
		assertFalse(mStore.hasPurchaseResult());
		mMainLooper.idle();
		assertTrue(mStore.hasPurchaseResult());
		// Without a paid answer the purchase result is FAILED and has no receipt.
		assertEquals(PurchaseResponse.RequestStatus.FAILED, mStore.getPurchaseResult().getRequestStatus());
		assertNull(mStore.getPurchaseResult().getReceipt());
		mStore.consumePurchaseResult();
		assertFalse(mStore.hasPurchaseResult());
		assertNull(mStore.getPurchaseResult());

		// Only a test answers a purchase as paid
		mStore.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt("r1", "gold")));
		// Calling the handler directly with a successful response and a receipt is how this test
		// obtains a paid result.
		assertEquals("r1", mStore.getPurchaseResult().getReceipt().getReceiptId());

		mStore.notifyFulfillment("r1", FulfillmentResult.FULFILLED);
		// notifyFulfillment is checked through the PurchasingService log line that names the
		// receipt and FULFILLED.
		assertTrue(ShadowLog.getLogsForTag("PurchasingService").get(0).msg.contains("r1 FULFILLED"));
	}
}
