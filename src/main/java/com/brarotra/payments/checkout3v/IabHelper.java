/*
 * Talks to the Play billing service through its AIDL interface, for in-app items only. Every later
 * call uses mService, which exists only once the connection that startSetup asks for is up.
 * launchPurchaseFlow opens the store's buy screen, and handleActivityResult, fed from the
 * activity's onActivityResult, closes that flow. Inventory queries and consumption each run on a
 * new thread, then post to mHandler, where the busy flag is cleared just before the listener runs.
 * mAsyncInProgress is the state all these share, and it keeps them one at a time.
 */
package com.brarotra.payments.checkout3v;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play's In-app Billing version 3 for in-app products. Setup binds the store's billing
 * service; queries and consumption run off the main thread and call their listeners back on it,
 * and only one asynchronous operation (purchase flows included) runs at a time.
 */
public class IabHelper
{
	/**
	 * Codes the helper makes itself. They are negative, unlike the store's own codes, and
	 * IabResult counts only 0 as success.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Billing API version sent with every store call. Setup fails unless the store supports it for
	 * in-app items.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Bound to the main looper, so listeners of background queries and consumption run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private String mPackageName;
	private ServiceConnection mServiceConn;
	private IInAppBillingService mService;
	/**
	 * True only after the store answered isBillingSupported with OK. dispose resets it.
	 */
	private boolean mSetupDone;
	private boolean mAsyncInProgress;
	/**
	 * The name of the running operation, used only in the error text when a second operation tries
	 * to start.
	 */
	private String mAsyncOperation;
	/**
	 * Request code of the buy screen now open. handleActivityResult ignores results with any other
	 * code.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx)
	{
		// The application context, not the caller's, holds the service binding, so the binding is
		// not tied to one activity's lifetime.
		mContext = ctx.getApplicationContext();
		mPackageName = mContext.getPackageName();
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable, so a null binder ends setup as a failure without calling
				// the store.
				int response = IInAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					// A remote failure reports the helper's own code, and mSetupDone then stays
					// false because that code is not OK.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				mSetupDone = response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 is not available."));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection callback will come, so the listener is told
		// at once, on the calling thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(IInAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public boolean isSetupDone()
	{
		return mSetupDone;
	}

	public boolean asyncInProgress()
	{
		return mAsyncInProgress;
	}

	public void dispose()
	{
		mSetupDone = false;
		// Unbinds only if setup made a connection. Nulling mContext makes a second dispose skip
		// the unbind.
		if (mServiceConn != null && mContext != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mContext = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Sets the busy flag first, so a second purchase or query throws while the buy screen is
		// open. The flag stays set until handleActivityResult, or until one of the failures below.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(IInAppBillingService.RESPONSE_CODE);
			if (response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
				// Saved before the screen starts, since handleActivityResult matches the result
				// against them.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item.");
		}
		catch (IntentSender.SendIntentException e)
		{
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// On any failure the flag is cleared before the listener runs, so the listener may start
		// another operation. No Purchase is given.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Ends the purchase flow that requestCode started. Returns false when the result is not for
	 * this helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If no listener is pending, a matching code is still ignored and the method returns
		// false.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// The flag and the listener are cleared before the callback, which may start the next
		// operation, such as a consume.
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		if (data == null)
			data = new Intent();
		int response = data.getIntExtra(IInAppBillingService.RESPONSE_CODE, 0);
		String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
		// The checks run in this order: RESULT_CANCELED wins whatever the extras say, then any
		// other non-OK result code, then the store's response, then missing data. For example,
		// RESULT_OK with response 6 gives "Problem purchasing item." carrying 6.
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		else if (resultCode != Activity.RESULT_OK)
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		else if (response != IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(response, "Problem purchasing item.");
		else if (purchaseData == null || dataSignature == null)
			result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
		else
		{
			try
			{
				// A JSON parse failure leaves purchase null and reports IABHELPER_BAD_RESPONSE.
				purchase = new Purchase(purchaseData, dataSignature);
				result = new IabResult(response, "Success.");
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		flagStartAsync("refresh inventory");
		new Thread(new Runnable()
		{
			public void run()
			{
				// Filled on this thread and handed to the listener only on success; otherwise the
				// listener gets null.
				Inventory inv = new Inventory();
				IabResult result;
				try
				{
					result = queryPurchases(inv);
					// Product details are asked for only when owned purchases came back fine and
					// the caller wants them.
					if (result.isSuccess() && querySkuDetails)
						result = querySkuDetails(inv, moreSkus);
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				final Inventory finalInv = result.isSuccess() ? inv : null;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// Cleared on the main thread just before the listener, so the listener can
						// start the next operation.
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		flagStartAsync("consume");
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					// Runs on the new thread. The purchase's token tells the store which purchase
					// to consume.
					int response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
					result = new IabResult(response, response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK ? "Consumed." : "Error consuming.");
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						flagEndAsync();
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned items. Each page adds its purchases to inv, and a non-empty continuation
	 * token asks for the next page. For example, pages answering "t1" then null make two calls,
	 * the second one passing "t1". A non-OK page returns at once, and purchases from earlier pages
	 * stay in inv.
	 */
	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		String continueToken = null;
		do
		{
			Bundle ownedItems = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(IInAppBillingService.RESPONSE_CODE);
			if (response != IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
			// The data list and the signature list are paired by index.
			for (int i = 0; i < purchaseDataList.size(); ++i)
				inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			continueToken = ownedItems.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
		}
		while (continueToken != null && continueToken.length() > 0);
		return new IabResult(IInAppBillingService.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException
	{
		// There is nothing to ask the store, so this reports success and adds no details.
		if (moreSkus == null || moreSkus.isEmpty())
			return new IabResult(IInAppBillingService.BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
		Bundle querySkus = new Bundle();
		// Copied into an ArrayList because the Bundle method takes only that type.
		querySkus.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, new ArrayList<String>(moreSkus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt(IInAppBillingService.RESPONSE_CODE);
		if (response != IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		// Each entry is stored under its SKU in the inventory, replacing any earlier one.
		for (String json : skuDetails.getStringArrayList(IInAppBillingService.DETAILS_LIST))
			inv.addSkuDetails(new SkuDetails(json));
		return new IabResult(IInAppBillingService.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private void flagStartAsync(String operation)
	{
		// A second start before flagEndAsync throws on the caller's thread rather than waiting in
		// a queue.
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void flagEndAsync()
	{
		mAsyncInProgress = false;
	}
}
