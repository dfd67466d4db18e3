/*
 * Static entry points that Unity calls for Google sign-in, games UI, AppsFlyer tracking and in-app
 * billing; most of them switch to the UI thread first. Results go back to Unity as JSON of the
 * form {"act": action, "err": result, "ext": payload}, sent to the object and method registered by
 * initSDK or changeUnityListener. initProductList sets up IabHelper, sends prices and collects
 * owned purchases. Each purchase is reported to Unity with its receipt and then consumed, and a
 * successful consumption drops it from the pending map. handleActivityResult passes the host
 * activity's results on to the sign-in and purchase flows.
 */
package com.brarotra.legend;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.brarotra.googleplatform.ConnectState;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;
import com.brarotra.payments.checkout3v.Inventory;
import com.brarotra.payments.checkout3v.Purchase;
import com.brarotra.payments.checkout3v.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge
{
	private static final int Action_init = 1;
	private static final int Action_login = 2;
	private static final int Action_logout = 3;
	private static final int Action_pay = 4;
	private static final int Action_product = 100;
	private static final int Action_Refer = 101;
	
	/**
	 * Values for the "err" field; success is 1, not 0.
	 */
	private static final int ERROR_SUCCESS = 1;
	private static final int ERROR_NOT_SUPPORT = -100;
	private static final int ERROR_UNKNOWN = -200;
	
	private static final String extData = "ext";
	private static final String action = "act";
	private static final String error = "err";
	private static final String productSKU = "sku";
	private static final String productPrice = "pri";
	private static final String productCurrency = "cur";
	private static final String receipt = "d_rep";
	private static final String signature = "d_sig";
	
	/**
	 * Null until initSDK or changeUnityListener sets them.
	 */
	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;
	/**
	 * Stored so that a source set before Unity registers is still delivered once it does.
	 */
	private static String referSource = null;
	
	/**
	 * Request codes matched in handleActivityResult.
	 */
	public static final int Checkout_request = 2222;
	public static final int GooglePlusSignin = 2223;
	
	/**
	 * Null until initProductList runs, and null again after quit.
	 */
	static IabHelper mHelper;
	/**
	 * Set by the setup callback; while it is false, pay answers with not-supported.
	 */
	static boolean billingSupported;
	
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			// Only a successful consumption removes the purchase. A failed one stays in the map
			// and is tried again on the next consumeAll.
			if (result.isSuccess())
				removePurchase(purchase);
			// A pay that waited for this consumption runs again: it consumes the next pending
			// purchase or launches the purchase flow. A failure is reported as a failed purchase.
			Runnable pay = waitingPay;
			waitingPay = null;
			if (pay != null && result.isSuccess())
				pay.run();
			else if (pay != null)
				mPurchaseFinishedListener.onIabPurchaseFinished(result, null);
		}
	};
    
	/**
	 * On success the purchase is stored and consumeAll reports and consumes it, along with any
	 * other pending ones. On failure Unity gets act 4, err -200 and the IabResult message.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	if (result.isSuccess()) {
        		addPurchase(purchase);
        		consumeAll();
        	}
        	else {
        		JSONObject jo = new JSONObject();
        		try {
					jo.put(action, Action_pay);
					jo.put(error, ERROR_UNKNOWN);
					jo.put(extData, result.getMessage());
					unity3dSendMessage(jo.toString());
				} catch (JSONException e) {
				}
        	}
        }
    };
    
    /**
     * Handles only success. A failed sign-in is reported from handleActivityResult.
     */
    private static GoogleConnector.GoogleLoginCallback googleLoginCallback = new GoogleConnector.GoogleLoginCallback() 
    {
		@Override
		public void onLoginFinished(String googleUId) 
		{
			notifyGoogleLoginResult(true, googleUId);
		}
	};
	
	/**
	 * Purchases not yet consumed, keyed by order id, so a purchase seen both in the inventory and
	 * from the flow is stored once.
	 */
	private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
	/**
	 * A pay runnable parked until a consumption it started has finished. There is only one slot.
	 */
	private static Runnable waitingPay;
	
	/**
	 * Registers the receiver first, so this reply and any stored refer source reach it. The reply
	 * is act 1, err 1, with Google Play availability as ext.
	 */
	public static void initSDK(String u3DNotifyClassName, String u3DNotifyMethodName) 
	{
		changeUnityListener(u3DNotifyClassName, u3DNotifyMethodName);
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put(action, Action_init);
			jo.put(error, ERROR_SUCCESS);
			jo.put(extData, GoogleConnector.instance.isGooglePlayAvailable());
			unity3dSendMessage(jo.toString());
		} 
		catch (JSONException e) 
		{
		}
	}

	public static void changeUnityListener(String u3DNotifyClassName, String u3DNotifyMethodName) 
	{
		U3DNotifyClass = u3DNotifyClassName;
		U3DNotifyMethod = u3DNotifyMethodName;
		// Each call sends any stored refer source again to the new receiver.
		sendReferSource();
	}
	
	public static void setReferSource(String source)
	{
		referSource = source;
		// Sent at once if a receiver is already known; otherwise changeUnityListener sends it
		// later.
		sendReferSource();
	}
	
	/**
	 * productlist is a comma-separated SKU list, so "gem_a,gem_b" queries both. Setup runs once
	 * per helper, and a repeat call after setup only consumes pending purchases without querying
	 * products again.
	 */
	public static void initProductList(final String productlist) 
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (mHelper == null)
					{
						mHelper = new IabHelper(UnityPlayer.currentActivity);
					}
					try 
					{
						if (!mHelper.isSetupDone())
						{
							mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
							{
								public void onIabSetupFinished(IabResult result)
								{
									billingSupported = result.isSuccess();
									// The inventory query is skipped when the helper is already
									// running another async operation.
									if (billingSupported && mHelper != null && !mHelper.asyncInProgress())
									{
										final List<String> moreSkus = new LinkedList<String>();
										if (productlist != null)
										{
											for (String sku : productlist.split(","))
												moreSkus.add(sku);
										}
										mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() 
										{
											public void onQueryInventoryFinished(IabResult result, Inventory inventory)
											{
												// A failed query sends Unity nothing.
												if (result.isFailure() || inventory == null)
													return;
												JSONArray jarr = new JSONArray();
												try 
												{
													// Replies follow the order of the requested list and
													// leave out unknown SKUs. An exception keeps the
													// entries added so far.
													for (String sku : moreSkus)
													{
														SkuDetails product = inventory.getSkuDetails(sku);
														if (product != null)
														{
															JSONObject jo = new JSONObject();
															jo.put(productSKU, product.getSku());
															jo.put(productPrice, product.getPrice());
															jo.put(productCurrency, product.getCurrency());
															jarr.put(jo);
														}
													}
												}
												catch(Exception e)
												{
												}
												
												// No product message is sent when no SKU matched.
												if (jarr.length() > 0)
												{
													JSONObject jo = new JSONObject();
													try 
													{
														jo.put(action, Action_product);
														jo.put(error, ERROR_SUCCESS);
														jo.put(extData, jarr.toString());
														unity3dSendMessage(jo.toString());
													} 
													catch (JSONException e) 
													{
													}
												}
												
												// Purchases already owned, for example one bought
												// before the app closed, are reported and consumed
												// here.
												for (Purchase purchase : inventory.getAllPurchases())
												{
													addPurchase(purchase);
												}
												consumeAll();
											}
										});
									}
								}
							});
						}
						else
						{
							consumeAll();
						}
					}
					catch (Exception e)
					{
					}
				}
			});
	}
	
	/**
	 * A successful login is reported through googleLoginCallback.
	 */
	public static void login()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					GoogleConnector.instance.setLoginCallback(googleLoginCallback);
					GoogleConnector.instance.connectGoogle();
				}
			});
	}
	
	/**
	 * Unity is not told about this logout.
	 */
	public static void logout() 
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					GoogleConnector.instance.disconnectGoogle();
				}
			});
	}
	
	public static void showGoogleLeaderBoard() 
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					GoogleConnector.instance.showGoogleLeaderBoard();
				}
			});
	}
	
	public static void showGoogleAchievement() 
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					GoogleConnector.instance.showGoogleAchievementUI();
				}
			});
	}
	
	public static void sendGooglePlayerLevel(final int level)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					GoogleConnector.instance.sendPlayerLevelToGoogleServer(level);
				}
			});
	}
	
	public static void sendGoogleDOJOLevel(final int level)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					GoogleConnector.instance.hitDOJORankLevel(level);
				}
			});
	}
	
	public static void sendGoogleTowerLevel(final int level)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					GoogleConnector.instance.hitTowerLevel(level);
				}
			});
	}
	
	public static void unlockGoogleAchievement(final String achieveId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() {
					GoogleConnector.instance.unlockGoogleAchievement(achieveId);
				}
			});
	}
	
	/**
	 * AppsFlyer exceptions are swallowed, so Unity never hears of a tracking failure.
	 */
	public static void sendTrackingWithEvent(final String eventName, final String eventValue)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					try
					{
						AppsFlyerLib.sendTrackingWithEvent(UnityPlayer.currentActivity.getApplicationContext(), eventName, eventValue);
					}
					catch(Exception e)
					{
					}
				}
			});
	}
	
	public static void setCurrencyCode(final String currency)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					try
					{
						AppsFlyerLib.setCurrencyCode(currency);
					}
					catch(Exception e)
					{
						
					}
				}
			});
	}
	
	/**
	 * orderId goes to launchPurchaseFlow as its extra data. Unity gets act 4 with err -100 when
	 * billing is unsupported, err -200 on failure, or one success message per purchase from
	 * consume.
	 */
	public static void pay(final String orderId, final String packId) 
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// Pending purchases are flushed before a new flow starts, so an owned
					// unconsumed item doesn't block buying the same SKU. The flow waits until a
					// consumption that this starts has finished.
					boolean busy = mHelper != null && mHelper.asyncInProgress();
					consumeAll();
					if (!billingSupported) // if checkout v3 not support, purchase not support as well
					{
	            		JSONObject jo = new JSONObject();
	            		try {
							jo.put(action, Action_pay);
							jo.put(error, ERROR_NOT_SUPPORT);
							unity3dSendMessage(jo.toString());
						} catch (JSONException e) {
						}
					}
					else if (mHelper != null && mHelper.isSetupDone() && !mHelper.asyncInProgress())
					{
						try 
						{

							mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, packId, Checkout_request, mPurchaseFinishedListener, orderId);
						}
						catch (Exception e) 
						{
							JSONObject jo = new JSONObject();
		            		try {
								jo.put(action, Action_pay);
								jo.put(error, ERROR_UNKNOWN);
								unity3dSendMessage(jo.toString());
							} catch (JSONException e1) {
							}
						}
					}
					else if (!busy && mHelper != null && mHelper.asyncInProgress())
					{
						waitingPay = this;
					}
					else
					{
	            		JSONObject jo = new JSONObject();
	            		try {
							jo.put(action, Action_pay);
							jo.put(error, ERROR_UNKNOWN);
							unity3dSendMessage(jo.toString());
						} catch (JSONException e) {
						}
					}
				}
			});
	}
	
	/**
	 * Disposes billing, clears pending purchases and any waiting pay, and signs out. A later
	 * initProductList creates a new helper.
	 */
	public static void quit()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					try
					{
						if (mHelper != null) 
						{
							mHelper.dispose();
							mHelper = null;
						}
					}
					catch (Exception e) 
					{
					}
					billingSupported = false;
					purchases.clear();
					waitingPay = null;
					GoogleConnector.instance.disconnectGoogle();
				}
			});
	}

	/**
	 * Other request codes are ignored.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{  
			case GooglePlusSignin:
			{
				if (resultCode == Activity.RESULT_OK) 
				{
		            // After the sign-in activity returns OK, the connection is restarted unless it
		            // is already connecting.
		            if (GoogleConnector.instance.getGoogleConnectState()!= ConnectState.connecting)
		            {
		            	GoogleConnector.instance.connectGoogle();
		            }
		        }
				else 
				{
		        	notifyGoogleLoginResult(false, null);
		        }
			}break;
			case GoogleConnector.GOOGLE_REQUEST_LEADERBOARDS:
			case GoogleConnector.GOOGLE_REQUEST_ACHIEVEMENTS:
			{
				// the games UI asks for a reconnect
				if (resultCode == 10001)
				{
					// Unity is told it has been logged out, as act 3 with err 1.
					GoogleConnector.instance.disconnectGoogle();
					JSONObject jo = new JSONObject();
            		try 
            		{
						jo.put(action, Action_logout);
						jo.put(error, ERROR_SUCCESS);
						unity3dSendMessage(jo.toString());
					} 
            		catch (JSONException e) 
            		{
					}
				}
			}break;
			case Checkout_request:
			{
				// Purchase results are dropped unless billing is set up and supported.
				if (mHelper != null && mHelper.isSetupDone() && billingSupported) 
				{
					mHelper.handleActivityResult(requestCode, resultCode, data);
				}
			}break;
		}
	}
	
	/**
	 * A null purchase is ignored, and the same order id replaces the stored purchase.
	 */
	static void addPurchase(Purchase purchase)
	{
		if (purchase == null)
			return;
		purchases.put(purchase.getOrderId(), purchase);
	}
	
	private static void removePurchase(Purchase purchase)
	{
		if (purchase == null)
			return;
		purchases.remove(purchase.getOrderId());
	}
	
	/**
	 * Iterates over a snapshot array, so removals made by the consume listener cannot disturb the
	 * loop. Each call reports every pending purchase again, so Unity can receive the same receipt
	 * more than once.
	 */
	static void consumeAll()
	{
		if (!purchases.isEmpty())
		{
			Purchase[] items = new Purchase[purchases.size()];
			purchases.values().toArray(items);
			for (Purchase item : items)
			{
				consume(item);
			}
		}
	}
			
	/**
	 * Unity hears of the purchase before consumption starts, whether or not it later succeeds. ext
	 * is a JSON string that itself holds "d_rep" (original JSON) and "d_sig" (signature).
	 */
	private static void consume(Purchase purchase)
	{
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put(action, Action_pay);
			jo.put(error, ERROR_SUCCESS);
			JSONObject obj = new JSONObject();
			obj.put(receipt, purchase.getOriginalJson());
			obj.put(signature, purchase.getSignature());
			jo.put(extData, obj.toString());
			unity3dSendMessage(jo.toString());
		}
		catch (JSONException e) 
		{
		}
		
		try
		{
			if (mHelper != null) 
			{
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
		catch (IllegalStateException e) 
		{
            // The exception is only printed. The purchase stays in the map, so a later consumeAll
            // tries again.
            e.printStackTrace();
        }
	}
	
	/**
	 * A failure is sent as err -200 with no ext field.
	 */
	private static void notifyGoogleLoginResult(boolean success, String googleId)
	{
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put(action, Action_login);
			jo.put(error, success ? ERROR_SUCCESS : ERROR_UNKNOWN);
			if (success)
			{
				jo.put(extData, googleId);
			}
			unity3dSendMessage(jo.toString());
		} 
		catch(JSONException e)
		{
		}
	}
	
	private static void sendReferSource()
	{
		// Needs both a source and a receiver, so the second of setReferSource and
		// changeUnityListener to run triggers the send.
		if (referSource != null && U3DNotifyClass != null)
		{
			JSONObject jo = new JSONObject();
			try
			{
				jo.put(action, Action_Refer);
				jo.put(error, ERROR_SUCCESS);
				jo.put(extData, referSource);
				unity3dSendMessage(jo.toString());
			}
			catch (JSONException e) 
			{
			}
		}
	}
	
	/**
	 * All replies to Unity go out here, and before registration the class and method are null.
	 */
	static void unity3dSendMessage(String json)
	{
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, json);
	}
}
