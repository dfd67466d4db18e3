package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's store, the billing service that IabHelper binds (not rebuilt here).
 * It sells the products that addProduct gives it and owns no purchase at first. It answers
 * unpaid: its purchase screen is cancelled unless a test's own call to payNextPurchase pays for
 * it; a paid purchase (order id, token, developer payload, signed with the store's key) is owned
 * until it is consumed.
 */
public class StoreStandIn extends IInAppBillingService.Stub
{
	private final Context context;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private final KeyPair keys;
	private String buySku;
	private String buyPayload;
	private boolean paid;
	private int orders;

	public StoreStandIn(Context context) throws GeneralSecurityException
	{
		this.context = context;
		// Each store makes a fresh RSA key pair. Its signatures check only against that key's
		// public half, not against the public key that Google Play gives an app.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public synchronized void addProduct(String sku, String price, String currency) throws JSONException
	{
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).put("price_currency_code", currency).toString());
	}

	/** A test's own call: the next purchase screen is paid instead of cancelled. */
	public synchronized void payNextPurchase()
	{
		paid = true;
	}

	/** The answer of the purchase screen that getBuyIntent last gave. */
	public synchronized Intent buyScreenResult() throws GeneralSecurityException, JSONException
	{
		Intent data = new Intent();
		String token = UUID.randomUUID().toString();
		if (!paid || buySku == null)
			return data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
		String json = new JSONObject().put("orderId", "GPA.0000-" + ++orders).put("packageName", context.getPackageName()).put("productId", buySku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", buyPayload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(buySku, new String[] { json, signature, token });
		paid = false;
		buySku = null;
		System.out.println("Store sold " + json);
		return data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK).putExtra(INAPP_PURCHASE_DATA, json).putExtra(INAPP_DATA_SIGNATURE, signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Subscriptions ("subs") and any API version but 3 are reported as unavailable here.
		return apiVersion == 3 && "inapp".equals(type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		// The type and API version are ignored here.
		for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST))
		{
			if (products.containsKey(sku))
				details.add(products.get(sku));
		}
		Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList(DETAILS_LIST, details);
		return result;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle();
		if (!products.containsKey(sku) || owned.containsKey(sku))
		{
			result.putInt(RESPONSE_CODE, owned.containsKey(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		buySku = sku;
		buyPayload = developerPayload;
		// The PendingIntent names a Play activity that nothing runs here; the screen's answer
		// comes only from buyScreenResult.
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		result.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// The whole owned list comes back in one answer, never with INAPP_CONTINUATION_TOKEN; the
		// type and continuation token are ignored.
		ArrayList<String> skus = new ArrayList<String>(owned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values())
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
		result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
		result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
		return result;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> purchase : owned.entrySet())
		{
			if (purchase.getValue()[2].equals(purchaseToken))
			{
				owned.remove(purchase.getKey());
				System.out.println("Store consumed " + purchase.getKey());
				return BILLING_RESPONSE_RESULT_OK;
			}
		}
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
