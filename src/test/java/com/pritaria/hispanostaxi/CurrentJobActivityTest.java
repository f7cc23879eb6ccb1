/*
 * Tests CurrentJobActivity and UpdateDriverGPS against the local web service. Each test first
 * books job 1 so that login leads to the job screen, then changes its status with dispatch and
 * lets the service poll again by advancing the main looper six seconds. The tests cover the
 * broadcast-driven screen, an accepted and a refused cancel, an unreachable service, and
 * notifications posted while the app is out of sight until the job completes and the service stops
 * itself.
 */
package com.pritaria.hispanostaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pritaria.hispanostaxi.model.CurrentJob;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

public class CurrentJobActivityTest extends AppTest {

	/** Books a taxi and opens it from MainActivity's start. */
	private CurrentJobActivity openBookedJob() throws Exception {
		// Booking before login makes GetCurrentJob find an open job in status 2, so MainActivity
		// starts CurrentJobActivity rather than the address list.
		book("1", "11", "Ring twice");
		// Robolectric only records the start, so the intent MainActivity started is used to build
		// the activity here.
		return Robolectric.buildActivity(CurrentJobActivity.class, nextStartedActivity(login("600111222").get())).setup().get();
	}

	private static String text(CurrentJobActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void cancelThroughTheDialog(CurrentJobActivity activity) {
		activity.findViewById(R.id.cancel_taxi).performClick();
		// The positive button is the yes answer, which runs CancelJob.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Runs UpdateDriverGPS's next poll, six seconds on. */
	private static void nextPoll() {
		// Moves the main looper's clock on six seconds, running work scheduled within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}

	@Test
	public void followsTheStatusThatTheServiceBroadcasts() throws Exception {
		CurrentJobActivity activity = openBookedJob();
		assertEquals("Your request has been received", text(activity, R.id.status));
		assertEquals("Home\nCalle Feria 12, Sevilla", text(activity, R.id.address));
		assertEquals("", text(activity, R.id.driver));
		// The start is only recorded, so the test creates the service from this intent itself.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateDriverGPS.class.getName(), started.getComponent().getClassName());

		// The screen changes only after the service polls the new status and broadcasts it.
		dispatch("job=1&status=5&driver=Ana+Ruiz&plate=1234ABC&driverLatitude=37.45&driverLongitude=-5.99");
		Robolectric.buildService(UpdateDriverGPS.class, started).create().startCommand(0, 1);
		waitUntil(() -> text(activity, R.id.status).equals("Your taxi is on the way"));
		assertEquals("Driver: Ana Ruiz, 1234ABC", text(activity, R.id.driver));
		// Status 5 has not ended, so cancel stays offered.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_taxi).getVisibility());

		dispatch("job=1&status=7");
		nextPoll();
		waitUntil(() -> text(activity, R.id.status).equals("Your journey is completed"));
		// Status 7 is an ended state, so the cancel button hides.
		assertEquals(View.GONE, activity.findViewById(R.id.cancel_taxi).getVisibility());
	}

	@Test
	public void cancellingCancelsTheJobAndCloses() throws Exception {
		CurrentJobActivity activity = openBookedJob();
		cancelThroughTheDialog(activity);

		waitUntil(activity::isFinishing);
		// The service stores status 9 for the cancelled job.
		assertEquals("9", service.jobs().get(0).get("fkJobStatus"));
		assertEquals("Your taxi is cancelled", ShadowToast.getTextOfLatestToast());
		// An accepted cancel also stops the service.
		assertEquals(UpdateDriverGPS.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void refusedCancelKeepsTheScreenAndSaysSo() throws Exception {
		CurrentJobActivity activity = openBookedJob();
		// With the job picked up (status 6) the service refuses the cancel, so jobCancelled
		// receives false.
		dispatch("job=1&status=6");
		cancelThroughTheDialog(activity);

		waitUntil(() -> "Your taxi could not be cancelled".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		// A refused cancel leaves the job's status unchanged.
		assertEquals("6", service.jobs().get(0).get("fkJobStatus"));
	}

	@Test
	public void unreachableServiceSaysThatTheTaxiWasNotCancelled() throws Exception {
		CurrentJobActivity activity = openBookedJob();
		// With the service down, CancelJob fails and the screen treats it like a refused cancel.
		service.stop();
		cancelThroughTheDialog(activity);

		waitUntil(() -> "Your taxi could not be cancelled".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void serviceNotifiesWhileTheAppIsOutOfSightAndStopsWhenTheJobEnds() throws Exception {
		book("1", "11", "");
		ActivityController<MainActivity> main = login("600111222");
		nextStartedActivity(main.get());
		// The pause clears MyApplication's visible flag, so the app counts as out of sight, the
		// case in which this test expects notifications.
		main.pause();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Built directly, without a job intent; startCommand runs its first poll.
		ServiceController<UpdateDriverGPS> gps = Robolectric.buildService(UpdateDriverGPS.class).create().startCommand(0, 1);

		waitUntil(() -> texts(manager).contains("Your request has been received"));
		Notification status = shadowOf(manager).getAllNotifications().get(0);
		// getSavedIntent reads the intent inside the notification's PendingIntent, which must open
		// CurrentJobActivity with job 1.
		Intent tap = shadowOf(status.contentIntent).getSavedIntent();
		assertEquals(CurrentJobActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("1", ((CurrentJob) tap.getSerializableExtra(CurrentJobActivity.JOB)).getJobID());

		// Clearing lets each later wait see only notifications posted after the next dispatch.
		manager.cancelAll();
		dispatch("job=1&status=5&driver=Ana+Ruiz&plate=1234ABC&driverLatitude=37.4000&driverLongitude=-5.9905");
		nextPoll();
		waitUntil(() -> texts(manager).contains("Your taxi is on the way"));
		// Along with the status, the service posts an arriving message with plate, driver and a
		// distance; only its start is checked, since the digits depend on the coordinates.
		assertTrue(texts(manager).stream().anyMatch(text -> text.startsWith("Your taxi 1234ABC, driven by Ana Ruiz, is 0")));

		manager.cancelAll();
		dispatch("job=1&status=6&driverLatitude=37.3990&driverLongitude=-5.9900");
		nextPoll();
		waitUntil(() -> texts(manager).contains("You have been picked up"));
		// The picked-up status posts only the status notification, with no arriving message.
		assertEquals(1, texts(manager).size());

		dispatch("job=1&status=7");
		nextPoll();
		// Status 7 ends the job, and the service stops itself.
		waitUntil(() -> shadowOf(gps.get()).isStoppedBySelf());
	}

	/**
	 * Collects the EXTRA_TEXT of every posted notification.
	 */
	private static List<String> texts(NotificationManager manager) {
		return shadowOf(manager).getAllNotifications().stream()
				.map(notification -> notification.extras.getString(Notification.EXTRA_TEXT)).collect(Collectors.toList());
	}
}
