/*
 * Tests booking from the recent-address list. After login with a number that has no open job, the
 * intent MainActivity started is used to build ExistingCustomerActivity; a row is then chosen and
 * the request button pressed. The checks read both the screen and the jobs the local web service
 * records, covering a successful booking, a refused one and an unreachable service.
 */
package com.pritaria.hispanostaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pritaria.hispanostaxi.model.CurrentJob;
import com.pritaria.hispanostaxi.model.RecentJob;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class ExistingCustomerActivityTest extends AppTest {

	private ExistingCustomerActivity open(Intent intent) {
		// Robolectric records activity starts without launching them, so each test builds the
		// screen from the recorded intent.
		return Robolectric.buildActivity(ExistingCustomerActivity.class, intent).setup().get();
	}

	private static void request(ExistingCustomerActivity activity, int position, String comments) {
		ListView addresses = activity.findViewById(R.id.addresses);
		// In single-choice mode performItemClick checks the row, as a tap would.
		addresses.performItemClick(null, position, position);
		((EditText) activity.findViewById(R.id.comments)).setText(comments);
		activity.findViewById(R.id.request_taxi).performClick();
	}

	@Test
	public void booksTheChosenAddressAndOpensTheJob() throws Exception {
		ExistingCustomerActivity activity = open(nextStartedActivity(login("600111222").get()));
		// Seeds the two keys that taxiStatus must clear, so the later asserts can show their
		// removal.
		prefs().edit().putInt("current_job_status", 7).putBoolean("arriving_notification", true).apply();
		// Row 1 is the second address, which the service records under address ID "12".
		request(activity, 1, "Two suitcases");

		Intent intent = nextStartedActivity(activity);
		List<Map<String, String>> jobs = service.jobs();
		assertEquals(1, jobs.size());
		assertEquals("12", jobs.get(0).get("fkAddress"));
		// A new job starts in status 2, request received.
		assertEquals("2", jobs.get(0).get("fkJobStatus"));
		assertEquals("Two suitcases", jobs.get(0).get("comments"));
		assertEquals(CurrentJobActivity.class.getName(), intent.getComponent().getClassName());
		CurrentJob job = (CurrentJob) intent.getSerializableExtra(CurrentJobActivity.JOB);
		assertEquals("Avenida de la Constitucion 1, Sevilla", job.getAddress());
		assertEquals("Two suitcases", job.getComments());
		assertFalse(prefs().contains("current_job_status"));
		assertFalse(prefs().contains("arriving_notification"));
		// The screen finishes once it hands over to CurrentJobActivity.
		assertTrue(activity.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refusedBookingKeepsTheScreenAndSaysSo() throws Exception {
		Intent intent = nextStartedActivity(login("600111222").get());
		((List<RecentJob>) intent.getSerializableExtra(ExistingCustomerActivity.RECENT_JOBS)).get(0).setAddressID("99");
		ExistingCustomerActivity activity = open(intent);
		request(activity, 0, "");

		waitUntil(() -> "No taxi could be booked".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(service.jobs().isEmpty());
		assertFalse(activity.isFinishing());
		// A refused booking starts no activity.
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void unreachableServiceSaysThatNoTaxiWasBooked() throws Exception {
		ExistingCustomerActivity activity = open(nextStartedActivity(login("600111222").get()));
		// With the service down, RequestTaxi reports null and the screen shows the not-booked
		// toast.
		service.stop();
		request(activity, 0, "");

		waitUntil(() -> "No taxi could be booked".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}
}
