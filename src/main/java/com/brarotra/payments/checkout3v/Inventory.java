/*
 * Holds what one inventory query found. IabHelper's background thread fills it through the
 * package-private adders before its listener reads it.
 */
package com.brarotra.payments.checkout3v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The products' details and the purchases owned, as one inventory query found them. */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases()
	{
		// Callers get a copy, so changing the returned list does not change the inventory.
		return new ArrayList<Purchase>(mPurchases);
	}

	void addSkuDetails(SkuDetails details)
	{
		// Keyed by SKU, so a later entry with the same SKU replaces the first.
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchases.add(purchase);
	}
}
