/*
 * Robolectric tests of local notes. Each note goes through NotifyBridge, and the service start
 * intent that causes is handed to one NotifyService by hand. The controller's check is then called
 * directly, with no waiting for a timer. The controller and its note map are reached through
 * private fields by reflection, and the notes shown are read from the shadow NotificationManager.
 */
package com.brarotra.highlord.desktopnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brarotra.legend.BridgeTestBase;
import com.brarotra.legend.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotifyTest extends BridgeTestBase
{
	private NotifyService service;

	/** The game asks for a note, and Android hands the start intent to the service. */
	private void note(String json)
	{
		NotifyBridge.activeLocalNotification(json);
		// The bridge is expected to have asked for the service. The shadow records that intent
		// instead of starting anything.
		Intent start = shadowOf(activity).getNextStartedService();
		if (service == null)
			service = Robolectric.buildService(NotifyService.class, start).create().get();
		// Robolectric's create does not deliver the intent, so onStartCommand is called here with
		// flags 0 and start id 1.
		service.onStartCommand(start, 0, 1);
	}

	/** What the service's 3-minute check does, done now. */
	private NotifyController controller() throws Exception
	{
		// Reads the service's private controller by reflection.
		Field field = NotifyService.class.getDeclaredField("notifyController");
		field.setAccessible(true);
		return (NotifyController) field.get(service);
	}

	private List<Notification> shown()
	{
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@After
	public void stopService()
	{
		if (service != null)
			service.onDestroy();
	}

	@Test
	public void dueNoteIsShownAndOpensTheGame() throws Exception
	{
		note("{\"id\":7,\"con\":\"Your energy is full\"}");
		// Lets a moment pass before the check runs.
		Thread.sleep(2);
		controller().checkLocalNotification();
		assertEquals(1, shown().size());
		Notification notification = shown().get(0);
		assertEquals("Legend", shadowOf(notification).getContentTitle());
		assertEquals("Your energy is full", shadowOf(notification).getContentText());
		// Sending the note's content intent must start MainActivity.
		notification.contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notesFollowTheirRules() throws Exception
	{
		note("{\"id\":1,\"day\":true,\"con\":\"Daily reward\"}");
		note("{\"id\":2,\"con\":\"Once\"}");
		note("{\"id\":3,\"con\":\"Replaced\"}");
		note("{\"id\":3,\"con\":\"Replacement\"}");
		note("{\"id\":4,\"con\":\"Hi\"}");
		note("{\"id\":5,\"con\":\"Too late\",\"tm\":-60}");
		note("{\"id\":6,\"day\":true,\"con\":\"Tomorrow\",\"tm\":-60}");
		Thread.sleep(2);
		controller().checkLocalNotification();
		List<String> texts = new ArrayList<String>();
		for (Notification notification : shown())
			texts.add(shadowOf(notification).getContentText().toString());
		assertEquals(new HashSet<String>(Arrays.asList("Daily reward", "Once", "Replacement")), new HashSet<String>(texts));
		Field notes = NotifyController.class.getDeclaredField("notifyMap");
		notes.setAccessible(true);
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 6)), ((Map<?, ?>) notes.get(controller())).keySet());
	}

	@Test
	public void emptyMessageStopsTheServiceAndClearsNotes() throws Exception
	{
		note("{\"id\":7,\"con\":\"Your energy is full\"}");
		Thread.sleep(2);
		controller().checkLocalNotification();
		// An empty message is expected to stop the service rather than add a note.
		NotifyBridge.activeLocalNotification("");
		assertEquals(NotifyService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		// Destroyed by hand and nulled so @After does not destroy it twice. The shown notes must
		// be gone afterwards.
		service.onDestroy();
		service = null;
		assertTrue(shown().isEmpty());
	}
}
