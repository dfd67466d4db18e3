/*
 * Checks the Unity bridges against the launched activity. Launch data waits for a listener, a
 * referrer that came early is delivered by initSDK, the device id stays stable, and each referrer
 * broadcast comes down to one source value.
 */
package com.brarotra.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brarotra.Common;
import com.brarotra.DeviceUuidFactory;
import com.brarotra.UtilsBridge;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends BridgeTestBase
{
	@Test
	public void launchDataReachesUnityOnceAListenerIsSet()
	{
		assertTrue(printed("UnitySendMessage").isEmpty());
		UtilsBridge.SetUnityListener("Game");
		// Setting the listener is what sends the launch data that was held back; before that,
		// nothing is sent.
		assertEquals(Arrays.asList("legend://start?from=test"), printed("UnitySendMessage Game.OnStartUpParams "));
	}

	@Test
	public void emptyLaunchDataIsNotSent()
	{
		UtilsBridge.SendStartUpParams("");
		UtilsBridge.SetUnityListener("Game");
		assertTrue(printed("UnitySendMessage").isEmpty());
	}

	@Test
	public void initSdkAnswersAndSendsAReferrerThatCameFirst()
	{
		GoogleBridge.setReferSource("early");
		assertTrue(printed("UnitySendMessage").isEmpty());
		GoogleBridge.initSDK("Game", "OnGoogle");
		// The early referrer, act 101, goes out before initSDK's own answer, act 1, and the list
		// is checked in that order.
		assertEquals(Arrays.asList("{\"act\":101,\"err\":1,\"ext\":\"early\"}", "{\"act\":1,\"err\":1,\"ext\":true}"), printed(GAME));
	}

	@Test
	public void deviceIdStaysTheSame()
	{
		String id = Common.GetUniqueID();
		assertEquals(id, Common.GetUniqueID());
		assertEquals(id, new DeviceUuidFactory(activity).getDeviceUuid().toString());
	}

	@Test
	public void referrerBroadcastReachesUnity()
	{
		GoogleBridge.changeUnityListener("Game", "OnGoogle");
		// utm_source wins over pid and c. Without it, pid and c are joined with "|", or pid is
		// sent alone. An encoded referrer ("%3D", "%26") is decoded first. A missing, empty or
		// valueless referrer gives "cgnature".
		assertEquals("news", refer("pid=p&utm_source=news&c=c"));
		assertEquals("p|c", refer("c=c&pid=p"));
		assertEquals("p", refer("pid=p&x=y"));
		assertEquals("ads", refer("utm_source%3Dads%26c%3Dx"));
		assertEquals("cgnature", refer(null));
		assertEquals("cgnature", refer(""));
		assertEquals("cgnature", refer("pid&c="));
	}

	private String refer(String referrer)
	{
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		if (referrer != null)
			intent.putExtra("referrer", referrer);
		activity.sendBroadcast(intent);
		// The broadcast receiver runs only when the main looper is idled, so this must come before
		// the printed lines are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = printed(GAME);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).startsWith("{\"act\":101,\"err\":1,\"ext\":"));
		// Takes the string after "ext":" and drops the closing quote and brace, so it expects a
		// string ext.
		return sent.get(0).split("\"ext\":\"")[1].replace("\"}", "");
	}
}
