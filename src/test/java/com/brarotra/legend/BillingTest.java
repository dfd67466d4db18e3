/*
 * Robolectric tests of the billing path, which runs from GoogleBridge through IabHelper to a
 * StoreStandIn bound as the device's store. Each test drives the bridge, calls settle so
 * background work and its main-thread callbacks finish, then reads printed lines. GAME lines are
 * messages to the game, and "Store consumed " lines are the store object's reports.
 */
package com.brarotra.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.StoreStandIn;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class BillingTest extends BridgeTestBase
{
	@Before
	public void listen()
	{
		// Messages go to object Game, method OnGoogle, which is what the GAME prefix matches.
		GoogleBridge.initSDK("Game", "OnGoogle");
		// Discards what launching printed.
		printed("");
	}

	/**
	 * The store is registered before initProductList, so a bind made during that call reaches it.
	 */
	private StoreStandIn setUpBilling(String products) throws Exception
	{
		StoreStandIn store = bindStore();
		GoogleBridge.initProductList(products);
		settle();
		return store;
	}

	@Test
	public void productsOfTheStoreAreReported() throws Exception
	{
		// The store does not sell x, so the answer (act 100, err 1) lists only a and b, each with
		// its price and currency.
		setUpBilling("a,x,b");
		List<String> sent = printed(GAME);
		assertEquals(1, sent.size());
		JSONObject answer = new JSONObject(sent.get(0));
		assertEquals(100, answer.getInt("act"));
		assertEquals(1, answer.getInt("err"));
		assertEquals("[{\"sku\":\"a\",\"pri\":\"$0.99\",\"cur\":\"USD\"},{\"sku\":\"b\",\"pri\":\"$4.99\",\"cur\":\"USD\"}]", answer.getString("ext"));
	}

	@Test
	public void noMessageWhenNoProductIsKnown() throws Exception
	{
		// With no known product, the game gets no message at all.
		setUpBilling("x");
		assertTrue(printed(GAME).isEmpty());
	}

	@Test
	public void paidPurchaseIsSentThenConsumed() throws Exception
	{
		StoreStandIn store = setUpBilling("a");
		printed("");
		// The store's next buy screen ends as paid.
		store.payNextPurchase();
		GoogleBridge.pay("order-1", "a");
		// The buy screen was launched with GoogleBridge's request code, the same code
		// finishBuyScreen sends back.
		assertEquals(GoogleBridge.Checkout_request, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		finishBuyScreen(store);
		settle();
		List<String> sent = printed("");
		assertTrue(sent.contains("Store consumed a"));
		// The receipt is the last GAME line. Its d_rep holds the purchase JSON, which carries the
		// order id as developer payload.
		JSONObject purchase = new JSONObject(receiptOf(only(GAME, sent)).getString("d_rep"));
		assertEquals("order-1", purchase.getString("developerPayload"));
		assertEquals("a", purchase.getString("productId"));
		// A second product query is expected to send the game nothing.
		GoogleBridge.initProductList("a");
		settle();
		assertTrue(printed(GAME).isEmpty());
	}

	@Test
	public void cancelledOrFailedPurchaseIsAnError() throws Exception
	{
		StoreStandIn store = setUpBilling("a");
		printed("");
		// No payNextPurchase here, so the buy screen's answer maps to RESULT_CANCELED and
		// IabHelper reports "User canceled.".
		GoogleBridge.pay("order-1", "a");
		finishBuyScreen(store);
		GoogleBridge.pay("order-2", "a");
		// RESULT_OK with store response 6 passes the result-code checks and fails on the response,
		// giving "Problem purchasing item.". Both failures reach the game as err -200.
		activity.onActivityResult(GoogleBridge.Checkout_request, MainActivity.RESULT_OK, store.buyScreenResult().putExtra("RESPONSE_CODE", 6));
		assertEquals(Arrays.asList("{\"act\":4,\"err\":-200,\"ext\":\"User canceled.\"}", "{\"act\":4,\"err\":-200,\"ext\":\"Problem purchasing item.\"}"), printed(GAME));
	}

	@Test
	public void payWithoutStoreIsNotSupported() throws Exception
	{
		// No bindStore here, so billing never comes up and pay answers err -100 with no ext.
		GoogleBridge.initProductList("a");
		settle();
		GoogleBridge.pay("order-1", "a");
		assertEquals(Arrays.asList("{\"act\":4,\"err\":-100}"), printed(GAME));
	}

	/** Billing is set up while the store owns paid purchases of a and b from before. */
	private StoreStandIn setUpOwningTwo() throws Exception
	{
		StoreStandIn store = bindStore();
		for (String sku : new String[] { "a", "b" })
		{
			store.payNextPurchase();
			// Bought straight from the store object, outside the bridge, so both purchases are
			// already owned when billing comes up.
			store.getBuyIntent(3, activity.getPackageName(), sku, "inapp", "order-" + sku);
			store.buyScreenResult();
		}
		printed("");
		GoogleBridge.initProductList("a");
		settle();
		return store;
	}

	@Test
	public void purchasesOwnedFromBeforeAreSentAndConsumedOneAtATime() throws Exception
	{
		StoreStandIn store = setUpOwningTwo();
		List<String> sent = printed("");
		// Three game messages come from setup.
		assertEquals(3, only(GAME, sent).size());
		// Waits for background work without running the main looper. By then one of the two
		// purchases is expected to be consumed.
		Thread.sleep(100);
		List<String> owned = store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		assertEquals(1, owned.size());
		GoogleBridge.initProductList("a");
		settle();
		sent = printed("");
		// The second query consumes exactly the purchase left over, and the receipt's payload
		// names it.
		assertEquals(owned, only("Store consumed ", sent));
		assertEquals("order-" + owned.get(0), new JSONObject(receiptOf(only(GAME, sent)).getString("d_rep")).getString("developerPayload"));
	}

	@Test
	public void payBuysOnceThePendingPurchaseIsConsumed() throws Exception
	{
		setUpOwningTwo();
		printed("");
		GoogleBridge.pay("order-c", "a");
		settle();
		// pay while a purchase is still owned: after settle exactly one consume has happened, and
		// the buy screen was launched.
		assertEquals(1, only("Store consumed ", printed("")).size());
		assertEquals(GoogleBridge.Checkout_request, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void quitReleasesBilling() throws Exception
	{
		setUpBilling("a");
		GoogleBridge.quit();
		// quit unbinds the billing service. A later product query sets billing up again and
		// answers once.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		printed("");
		GoogleBridge.initProductList("a");
		settle();
		assertEquals(1, printed(GAME).size());
	}

	private static JSONObject receiptOf(List<String> sent) throws Exception
	{
		// The receipt is taken from the last line, which must be a successful pay answer (act 4,
		// err 1) with a non-empty signature.
		JSONObject answer = new JSONObject(sent.get(sent.size() - 1));
		assertEquals(4, answer.getInt("act"));
		assertEquals(1, answer.getInt("err"));
		JSONObject receipt = new JSONObject(answer.getString("ext"));
		assertFalse(receipt.getString("d_sig").isEmpty());
		return receipt;
	}
}
