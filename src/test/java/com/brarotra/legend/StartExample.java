package com.brarotra.legend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.StoreStandIn;
import com.brarotra.Common;
import com.brarotra.UtilsBridge;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.highlord.desktopnotify.NotifyBridge;
import com.brarotra.highlord.desktopnotify.NotifyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The start example, not a test (run it by name: mvn -q test -Dtest=StartExample). Android
 * launches the main activity with a deep link (BridgeTestBase), then the game's scripts call the
 * bridges once for each job of PROJECT.md; the host's part is done only where a job needs it.
 * Every message that Unity receives is printed as a UnitySendMessage line.
 */
public class StartExample extends BridgeTestBase
{
	@Test
	public void run() throws Exception
	{
		// The listener comes first: the launch deep link is held until it is set, then sent to
		// Game.OnStartUpParams.
		UtilsBridge.SetUnityListener("Game");
		GoogleBridge.initSDK("Game", "OnGoogle");
		System.out.println("GetUniqueID " + Common.GetUniqueID());
		// The referrer's utm_source reaches Game.OnGoogle as an act 101 message with ext
		// "example".
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
		settle();

		StoreStandIn store = bindStore();
		GoogleBridge.initProductList("a,b");
		settle();
		store.payNextPurchase();
		GoogleBridge.pay("order-1", "a");
		finishBuyScreen(store);
		settle();

		addGoogleAccount("hero@example.com");
		GoogleBridge.login();
		settle();
		System.out.println("getGoogleId " + GoogleConnector.instance.getGoogleId() + ", getDisplayName " + GoogleConnector.instance.getDisplayName());
		GoogleConnector.instance.cleanDefaultAccount();
		GoogleBridge.sendGooglePlayerLevel(55);
		GoogleBridge.sendGoogleTowerLevel(60);
		GoogleBridge.sendGoogleDOJOLevel(150);
		GoogleBridge.unlockGoogleAchievement("CgkI38e-sYQJEAIQAA");
		GoogleBridge.setCurrencyCode("USD");
		GoogleBridge.sendTrackingWithEvent("purchase", "0.99");
		GoogleBridge.showGoogleLeaderBoard();
		// The player signs out on the leaderboard screen.
		activity.onActivityResult(GoogleConnector.GOOGLE_REQUEST_LEADERBOARDS, 10001, null);

		NotifyBridge.activeLocalNotification("{\"id\":1,\"con\":\"Your energy is full\",\"tm\":60}");
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		// An empty string stops the notification service, which the stopService line below prints.
		NotifyBridge.activeLocalNotification("");
		System.out.println("stopService " + shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();

		GoogleBridge.quit();
	}
}
