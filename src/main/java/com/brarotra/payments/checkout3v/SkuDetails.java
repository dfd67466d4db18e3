/*
 * Reads one product entry of the store's JSON into its SKU, price text and currency code.
 */
package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store lists them. */
public class SkuDetails
{
	private final String mSku;
	private final String mPrice;
	private final String mCurrency;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		// optString gives an empty string for a missing key, so only malformed JSON throws.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mCurrency = o.optString("price_currency_code");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getCurrency()
	{
		return mCurrency;
	}
}
