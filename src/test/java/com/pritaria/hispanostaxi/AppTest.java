/*
 * Base for the Robolectric tests. Each test starts a TaxiWebService from the data file on a free
 * local port, routes the app's HTTP to it through the JVM proxy properties, and stops it
 * afterwards. Helpers drive the app: start waits for the company lookup, login types and sends a
 * number, and waitUntil runs the main looper between short sleeps so asynchronous tasks can
 * deliver their results. book and dispatch call the service directly to create a job or change its
 * state.
 */
package com.pritaria.hispanostaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import service.TaxiWebService;

/** Runs the app against the stand-in web service, which the app's fixed URLs reach as their proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected TaxiWebService service;
	protected int port;

	@Before
	public void startService() throws Exception {
		service = new TaxiWebService(Path.of("stubs/service/taxi-data.txt"));
		// Port 0 lets the service choose a free port and return it.
		port = service.start(0);
		// Every plain-HTTP request in this JVM goes through this proxy, so the app's requests
		// reach the service whatever host their URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopService() {
		service.stop();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
	}

	/** Lets the tasks' background work and their onPostExecute on the main looper run until done. */
	protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds, before the assert fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			// idle runs the work queued on the main looper, such as result callbacks posted from
			// background threads.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the app and waits for the company's web service. */
	protected ActivityController<MainActivity> start() throws InterruptedException {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> prefs().contains("webservice_url"));
		shadowOf(main.get()).clearNextStartedActivities(); // the request for the notification permission
		return main;
	}

	/** Starts the app and sends the mobile number. */
	protected ActivityController<MainActivity> login(String mobile) throws InterruptedException {
		return send(start(), mobile);
	}

	protected static ActivityController<MainActivity> send(ActivityController<MainActivity> main, String mobile) {
		((EditText) main.get().findViewById(R.id.mobile)).setText(mobile);
		main.get().findViewById(R.id.login).performClick();
		return main;
	}

	protected static Intent nextStartedActivity(Activity activity) throws InterruptedException {
		// Peeks until an activity start is recorded, then takes it, so the next call sees the
		// following start.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Books a taxi at the stand-in as the app's RequestTaxi does. */
	protected void book(String customerID, String addressID, String comments) throws Exception {
		SoapObject request = new SoapObject("http://tempuri.org/", "Client_RequestTaxi").addProperty("pkCustomer", customerID)
				.addProperty("intAddress", addressID).addProperty("Comments", comments);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 shape the request as .NET SOAP services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The SOAP action names the operation the service runs.
		new HttpTransportSE("http://127.0.0.1:" + port + "/").call("http://tempuri.org/Client_RequestTaxi", envelope);
	}

	/** The company's dispatcher moves the job along. */
	protected void dispatch(String query) throws Exception {
		// The query sets the job's status and, optionally, driver, plate and driver coordinates;
		// the body is read fully so the change is done before the test goes on.
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/dispatch?" + query).openStream()) {
			in.readAllBytes();
		}
	}
}
