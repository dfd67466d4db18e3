/*
 * The helpers read printed lines by prefix, wait for billing work to end, and register a Google
 * account or a StoreStandIn with Robolectric's shadows. The tests observe results through these
 * printed lines and through the shadows.
 */
package com.brarotra.legend;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreStandIn;
import com.brarotra.Common;
import com.brarotra.UtilsBridge;
import com.brarotra.googleplatform.GoogleConnector;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the main activity as Android does, with the bridges' static state of an earlier test
 * cleared, and keeps what is printed: Unity's messages and the stand-ins' reports.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase
{
	/**
	 * The tests call initSDK("Game", "OnGoogle"), which makes messages to the game print with this
	 * prefix.
	 */
	protected static final String GAME = "UnitySendMessage Game.OnGoogle ";

	protected MainActivity activity;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream console;

	@Before
	public void launch() throws Exception
	{
		// The real stream is kept so output still shows and so @After can restore it.
		console = System.out;
		// Every byte goes both to the console and to the buffer, and autoflush is on.
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				printed.write(b);
			}
		}, true));
		// The named fields are reset so state from an earlier test in the same JVM does not carry
		// over.
		clear(GoogleBridge.class, null, "U3DNotifyClass", "U3DNotifyMethod", "referSource", "mHelper", "billingSupported", "waitingPay");
		clear(UtilsBridge.class, null, "startUpParam", "U3DNotifyClass");
		clear(Common.class, null, "factory");
		// These are instance fields of the shared GoogleConnector.instance, so it is passed as the
		// target.
		clear(GoogleConnector.class, GoogleConnector.instance, "mGoogleApiClient", "loginCallback");
		Field purchases = GoogleBridge.class.getDeclaredField("purchases");
		purchases.setAccessible(true);
		((Map<?, ?>) purchases.get(null)).clear();
		// setup() takes the activity through create, start and resume, and onCreate sends the
		// intent's data string as start-up params.
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("legend://start?from=test"))).setup().get();
	}

	@After
	public void restore()
	{
		System.setOut(console);
	}

	private static void clear(Class<?> owner, Object target, String... names) throws Exception
	{
		for (String name : names)
		{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			// A primitive boolean cannot take null, so it gets false; every other field gets null.
			field.set(target, field.getType() == boolean.class ? (Object) false : null);
		}
	}

	/** The lines printed since the last call that start with prefix, without it. */
	protected List<String> printed(String prefix)
	{
		// For example, a buffer of "A x\nB y\n" with prefix "A " gives [x]. The buffer is then
		// reset, so the next call sees only newer lines and printed("") just discards.
		List<String> lines = only(prefix, Arrays.asList(printed.toString().split("\n")));
		printed.reset();
		return lines;
	}

	protected static List<String> only(String prefix, List<String> lines)
	{
		List<String> kept = new ArrayList<String>();
		for (String line : lines)
		{
			if (line.startsWith(prefix))
				kept.add(line.substring(prefix.length()));
		}
		return kept;
	}

	/** Runs the main looper until no billing operation runs in the background. */
	protected void settle() throws InterruptedException
	{
		// At most 200 rounds of 5 ms, about one second. Each round sleeps so background threads
		// can post, runs the queued main-looper tasks, then stops once there is no IabHelper or it
		// is not busy. On timeout it returns without failing.
		for (int i = 0; i < 200; i++)
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			if (GoogleBridge.mHelper == null || !GoogleBridge.mHelper.asyncInProgress())
				return;
		}
	}

	protected void addGoogleAccount(String name)
	{
		shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
	}

	/** Binds a store stand-in that sells a and b as the device's store. */
	protected StoreStandIn bindStore() throws Exception
	{
		StoreStandIn store = new StoreStandIn(activity);
		store.addProduct("a", "$0.99", "USD");
		store.addProduct("b", "$4.99", "USD");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric answers bindService for this exact intent with the store object, so the bind
		// that IabHelper.startSetup makes connects to it.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Store"), store);
		return store;
	}

	/** The store's purchase screen ends, and its answer comes back through the main activity. */
	protected void finishBuyScreen(StoreStandIn store) throws Exception
	{
		Intent data = store.buyScreenResult();
		// Response code 0 becomes RESULT_OK; any other code, or none (read as 1), becomes
		// RESULT_CANCELED.
		activity.onActivityResult(GoogleBridge.Checkout_request, data.getIntExtra(IInAppBillingService.RESPONSE_CODE, 1) == 0 ? MainActivity.RESULT_OK : MainActivity.RESULT_CANCELED, data);
	}
}
