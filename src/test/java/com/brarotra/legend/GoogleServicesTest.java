/*
 * Robolectric tests of Google sign-in, Games calls and event tracking through GoogleBridge and
 * GoogleConnector. They add a Google account to the shadow AccountManager, call the bridge and
 * settle. Then they compare the game's messages, the connector's state and the lines printed under
 * "Games " and "AppsFlyer event ".
 */
package com.brarotra.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brarotra.googleplatform.ConnectState;
import com.brarotra.googleplatform.GoogleConnector;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GoogleServicesTest extends BridgeTestBase
{
	@Before
	public void listen()
	{
		GoogleBridge.initSDK("Game", "OnGoogle");
	}

	/**
	 * Signs in with an added account and discards what that printed, so a test starts signed in
	 * with an empty buffer.
	 */
	private void signIn() throws Exception
	{
		addGoogleAccount("hero@example.com");
		GoogleBridge.login();
		settle();
		printed("");
	}

	@Test
	public void loginSignsInTheDevicesAccount() throws Exception
	{
		printed("");
		addGoogleAccount("hero@example.com");
		GoogleBridge.login();
		// Right after login, before settle, the state is expected to be connecting.
		assertEquals(ConnectState.connecting, GoogleConnector.instance.getGoogleConnectState());
		settle();
		// After settle the game gets act 2, err 1 and the account name, and the display name is
		// expected to be the part before the @.
		assertEquals(Arrays.asList("{\"act\":2,\"err\":1,\"ext\":\"hero@example.com\"}"), printed(GAME));
		assertEquals("hero", GoogleConnector.instance.getDisplayName());
		// logout is expected to take effect at once: disconnected and no id.
		GoogleBridge.logout();
		assertEquals(ConnectState.disconnected, GoogleConnector.instance.getGoogleConnectState());
		assertNull(GoogleConnector.instance.getGoogleId());
	}

	@Test
	public void loginWithoutAccountAsksForOne() throws Exception
	{
		printed("");
		GoogleBridge.login();
		settle();
		// With no account, login opens an activity with GooglePlusSignin as its request code.
		assertEquals(GoogleBridge.GooglePlusSignin, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// Cancelling that activity sends act 2 err -200. An OK result once an account exists signs
		// in.
		activity.onActivityResult(GoogleBridge.GooglePlusSignin, MainActivity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("{\"act\":2,\"err\":-200}"), printed(GAME));
		addGoogleAccount("hero@example.com");
		activity.onActivityResult(GoogleBridge.GooglePlusSignin, MainActivity.RESULT_OK, null);
		settle();
		assertEquals(Arrays.asList("{\"act\":2,\"err\":1,\"ext\":\"hero@example.com\"}"), printed(GAME));
	}

	@Test
	public void levelsReachLeaderboardAndAchievements() throws Exception
	{
		signIn();
		// Level 55 is expected to give one score submit and three unlocks, in this order.
		GoogleBridge.sendGooglePlayerLevel(55);
		assertEquals(Arrays.asList("submitScore CgkI38e-sYQJEAIQDw 55", "unlock CgkI38e-sYQJEAIQAA", "unlock CgkI38e-sYQJEAIQAQ", "unlock CgkI38e-sYQJEAIQAg"), printed("Games "));
		GoogleBridge.sendGoogleTowerLevel(60);
		assertEquals(Arrays.asList("unlock CgkI38e-sYQJEAIQCg", "unlock CgkI38e-sYQJEAIQCw", "unlock CgkI38e-sYQJEAIQDA"), printed("Games "));
		GoogleBridge.sendGoogleDOJOLevel(150);
		assertEquals(Arrays.asList("unlock CgkI38e-sYQJEAIQBQ", "unlock CgkI38e-sYQJEAIQBg", "unlock CgkI38e-sYQJEAIQBw"), printed("Games "));
		GoogleBridge.unlockGoogleAchievement("first-win");
		assertEquals(Arrays.asList("unlock first-win"), printed("Games "));
		// Once signed out, neither levels nor achievements print anything.
		GoogleBridge.logout();
		GoogleBridge.sendGooglePlayerLevel(70);
		GoogleBridge.unlockGoogleAchievement("first-win");
		assertTrue(printed("Games ").isEmpty());
	}

	@Test
	public void screensOpenAndSignOutFromThere() throws Exception
	{
		// Not yet signed in, so no screen opens.
		GoogleBridge.showGoogleLeaderBoard();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		signIn();
		GoogleBridge.showGoogleLeaderBoard();
		assertEquals(GoogleConnector.GOOGLE_REQUEST_LEADERBOARDS, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		GoogleBridge.showGoogleAchievement();
		assertEquals(GoogleConnector.GOOGLE_REQUEST_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// Handing back result code 10001 for the achievements screen is expected to send act 3 err
		// 1 and leave the connection disconnected.
		activity.onActivityResult(GoogleConnector.GOOGLE_REQUEST_ACHIEVEMENTS, 10001, null);
		assertEquals(Arrays.asList("{\"act\":3,\"err\":1}"), printed(GAME));
		assertEquals(ConnectState.disconnected, GoogleConnector.instance.getGoogleConnectState());
	}

	@Test
	public void trackingReachesAppsFlyerWithTheCurrency()
	{
		// The code set here is appended to each tracked event's line.
		GoogleBridge.setCurrencyCode("EUR");
		GoogleBridge.sendTrackingWithEvent("purchase", "4.99");
		assertEquals(Arrays.asList("purchase 4.99 EUR"), printed("AppsFlyer event "));
	}

	@Test
	public void quitSignsOut() throws Exception
	{
		signIn();
		// quit is expected to leave the connector disconnected.
		GoogleBridge.quit();
		assertEquals(ConnectState.disconnected, GoogleConnector.instance.getGoogleConnectState());
	}
}
