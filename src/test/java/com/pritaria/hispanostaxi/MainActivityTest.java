/*
 * Robolectric tests of MainActivity: on start it must show the company's name and contact number
 * and save the company's web service URL in preferences, and a submitted mobile number must lead
 * to the current job, to the recent addresses, or to an explanatory message. Each test prepares
 * jobs through the AppTest helpers, starts the activity, and polls with waitUntil before
 * asserting, because the activity's answers arrive after setup returns. The failure tests stop the
 * service either before or after the first lookup, so that only one of the two calls fails.
 */
package com.pritaria.hispanostaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pritaria.hispanostaxi.model.CurrentJob;
import com.pritaria.hispanostaxi.model.RecentJob;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainActivityTest extends AppTest {

	/**
	 * Casts to TextView, which also covers EditText inputs because EditText extends TextView; an
	 * id that is missing or not a TextView throws here.
	 */
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheCompanyAndStoresItsWebService() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting on the stored URL means the view checks run only after the company lookup has
		// finished; before that, the company name is empty, as the unreachable-directory test
		// expects.
		waitUntil(() -> prefs().contains("webservice_url"));
		assertEquals("Radio Taxi Centro", text(main, R.id.company_name));
		assertEquals("Contact: +34 954 000 111", text(main, R.id.contact_number));
		// TaxiWebService builds this URL from the request's Host header plus
		// /webService/ClientWebService.asmx, so the host part is the name the directory call was
		// sent to.
		assertEquals("http://company-service.example/webService/ClientWebService.asmx", prefs().getString("webservice_url", null));
	}

	@Test
	public void enabledNumberWithCurrentJobOpensIt() throws Exception {
		book("1", "11", "Ring twice");
		MainActivity main = login("600111222").get();
		Intent intent = nextStartedActivity(main);
		assertEquals(CurrentJobActivity.class.getName(), intent.getComponent().getClassName());
		CurrentJob job = (CurrentJob) intent.getSerializableExtra(CurrentJobActivity.JOB);
		assertEquals("1", job.getJobID());
		assertEquals("2", job.getJobStatus());
		assertEquals("Ring twice", job.getComments());
		// The submitted number is kept in preferences; emptyNumberSendsNothing checks that a blank
		// one is not.
		assertEquals("600111222", prefs().getString("mobile", null));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void enabledNumberWithEndedJobOpensItsRecentAddresses() throws Exception {
		book("1", "11", "Ring twice");
		// Status 7 is one of the statuses the stub service treats as finished (6, 7, 9), so this
		// login goes to the recent addresses instead of to the job.
		dispatch("job=1&status=7");
		MainActivity main = login("600111222").get();
		Intent intent = nextStartedActivity(main);
		assertEquals(ExistingCustomerActivity.class.getName(), intent.getComponent().getClassName());
		List<RecentJob> recentJobs = (List<RecentJob>) intent.getSerializableExtra(ExistingCustomerActivity.RECENT_JOBS);
		// The stub service returns one row per address of the customer, each carrying the comments
		// of the last job at that address, which is why the booked comment appears on the first
		// entry.
		assertEquals(2, recentJobs.size());
		assertEquals("Home", recentJobs.get(0).getAddressName());
		assertEquals("Ring twice", recentJobs.get(0).getComments());
		assertEquals("12", recentJobs.get(1).getAddressID());
		assertEquals("1", recentJobs.get(1).getCustomerID());
	}

	@Test
	public void numbersThatCannotBookAreToldToCall() throws Exception {
		MainActivity disabled = login("600333444").get();
		waitUntil(() -> text(disabled, R.id.message).startsWith("The app is not enabled"));
		// The message ends with the same contact number that showsTheCompanyAndStoresItsWebService
		// expects in the contact field.
		assertTrue(text(disabled, R.id.message).endsWith("+34 954 000 111"));

		MainActivity noAddresses = login("600555666").get();
		waitUntil(() -> text(noAddresses, R.id.message).startsWith("This number has no earlier booking"));
		// A number with no addresses must only show the message and must not open
		// ExistingCustomerActivity with an empty list.
		assertNull(shadowOf(noAddresses).peekNextStartedActivity());
	}

	@Test
	public void emptyNumberSendsNothing() throws Exception {
		// A lone space must count as empty, so the input has to be blank-checked after trimming,
		// not only for zero length.
		MainActivity main = login(" ").get();
		assertNotNull(((EditText) main.findViewById(R.id.mobile)).getError());
		assertFalse(prefs().contains("mobile"));
		// getLatestDialog returns the dialog from the startup lookup, or null, which throws here;
		// it must be closed, so no new request is showing progress.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unreachableDirectoryIsToldAndLeavesTheScreenAsItWas() throws Exception {
		service.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The progress dialog has to close on the failure path too, otherwise this wait never
		// ends.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The taxi service did not answer. Please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(main, R.id.company_name));
		assertFalse(prefs().contains("webservice_url"));
	}

	@Test
	public void unreachableClientServiceIsToldNotThatTheNumberIsDisabled() throws Exception {
		ActivityController<MainActivity> main = start();
		// Stopping after start lets the directory call succeed, so only the client-service call
		// made by send fails.
		service.stop();
		send(main, "600111222");
		waitUntil(() -> "The taxi service did not answer. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// A failed call must leave the message empty and not report the number as disabled.
		assertEquals("", text(main.get(), R.id.message));
	}
}
