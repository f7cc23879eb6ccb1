/*
 * Looks up the current job for a telephone number and passes it to the main screen without showing
 * any progress dialog. doInBackground sends the number to the URL stored in preferences and parses
 * the returned XML string. Each Results element becomes one CurrentJob, and its child elements
 * fill the address, driver, position, status and id fields. onPostExecute passes the list to
 * updateCurrentJobInfo when it is non-empty, or passes null when it is empty. It shows a
 * service-error toast when the list itself is null.
 */
package com.pritaria.hispanostaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanostaxi.MainActivity;
import com.pritaria.hispanostaxi.R;
import com.pritaria.hispanostaxi.model.CurrentJob;
import com.pritaria.hispanostaxi.utils.Utility;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * AsyncTask implementation to get current running job information.
 * 
 */
public class GetCurrentJob extends
		AsyncTask<String, List<CurrentJob>, List<CurrentJob>> {

	private final String TAG = GetCurrentJob.class.getSimpleName();

	private final String SOAP_ACTION = "http://tempuri.org/Client_GetCurrentJob";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Client_GetCurrentJob";

	private SharedPreferences sp;
	private Context context;
	private MainActivity mActivity;
	/**
	 * Stays null unless the call and parse complete. onPostExecute reads null as a service
	 * failure.
	 */
	private List<CurrentJob> jobList;

	private ProgressDialog pd;

	public GetCurrentJob(Context ctx, MainActivity activity) {
		this.sp = ctx.getSharedPreferences("MyPrefs",
				Context.MODE_PRIVATE);
		this.mActivity = activity;
		this.context = ctx;
	}

	/**
	 * No spinner is created, so the screen stays usable while the lookup runs and onPostExecute
	 * has nothing to dismiss.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected List<CurrentJob> doInBackground(String... params) {
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);

		request.addProperty("strCode", "YOUR_WEB_SERVICE_CODE");

		// The first execute argument is the telephone number. Executing without one throws before
		// the try block.
		request.addProperty("telephone", params[0]);

		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		// Shares the "webservice_url" preference with the other client calls; if it is missing,
		// "N/A" is passed.
		HttpTransportSE htp = new HttpTransportSE(sp.getString(
				"webservice_url", "N/A"));

		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
		headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jobList = parseXmlResponse(response.toString());
			Utility.showLog(TAG, jobList.toString());

		} catch (Exception e) {
			e.printStackTrace();
			Utility.showLog(TAG, e.getLocalizedMessage());
		}
		return jobList;
	}

	@Override
	protected void onPostExecute(List<CurrentJob> result) {
		super.onPostExecute(result);

		if (result != null) {
			if (result.size() > 0) {
				mActivity.updateCurrentJobInfo(result);
			} else {
				// The activity receives null, not an empty list, to mean no current job, so
				// updateCurrentJobInfo must handle null.
				mActivity.updateCurrentJobInfo(null);
			}
		} else {
			// Only a failed call or parse reaches this toast; an empty reply goes through the null
			// branch above.
			Utility.showToast(context, context.getString(R.string.service_error));
		}
	}

	private List<CurrentJob> parseXmlResponse(String result)
			throws XmlPullParserException, IOException {
		Log.d(TAG, result);
		List<CurrentJob> cList = null;

		// The job being filled between a Results start tag and its end tag. Every matched child
		// tag writes into the most recently created job.
		CurrentJob model = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(result));

		String tag = null;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				cList = new ArrayList<CurrentJob>();
				Log.d(TAG, "Start document");
				break;
			case XmlPullParser.START_TAG:
				tag = xpp.getName();
				// Tag names are local names compared without regard to case. Each Results start
				// tag begins a fresh CurrentJob.
				if (tag.equalsIgnoreCase("Results")) {
					model = new CurrentJob();
					// The image URL is explicitly null until a DriverImageURL child supplies one,
					// so a job without that element keeps null.
					model.setDriverImageUrl(null);
				} else if (tag.equalsIgnoreCase("address1")) {
					model.setAddress(xpp.nextText());
					Utility.showLog(TAG, model.getAddress());
				} else if (tag.equalsIgnoreCase("addressName")) {
					model.setAddressName(xpp.nextText());
					Utility.showLog(TAG, model.getAddressName());
				} else if (tag.equalsIgnoreCase("telephone1")) {
					model.setTelephone(xpp.nextText());
					Utility.showLog(TAG, model.getTelephone());
				} else if (tag.equalsIgnoreCase("DriverFirstName")) {
					model.setFirstName(xpp.nextText());
					Utility.showLog(TAG, model.getFirstName());
				} else if (tag.equalsIgnoreCase("DriverLastName")) {
					model.setLastName(xpp.nextText());
					Utility.showLog(TAG, model.getLastName());
				} else if (tag.equalsIgnoreCase("fkJobStatus")) {
					model.setJobStatus(xpp.nextText());
					Utility.showLog(TAG, model.getJobStatus());
				} else if (tag.equalsIgnoreCase("addressLatitude")) {
					// All four coordinate fields use parseDouble. An empty or non-numeric value
					// throws out of the parser, and doInBackground then returns null, which leads
					// to the toast.
					model.setLatitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getLatitude());
				} else if (tag.equalsIgnoreCase("addressLongitude")) {
					model.setLongitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getLongitude());
				} else if (tag.equalsIgnoreCase("comments")) {
					model.setComments(xpp.nextText());
					Utility.showLog(TAG, model.getComments());
				} else if (tag.equalsIgnoreCase("pkJob")) {
					// The pkJob element is kept as a string job id, not converted to a number.
					model.setJobID(xpp.nextText());
					Utility.showLog(TAG, model.getJobID());
				} else if (tag.equalsIgnoreCase("driverLatitude")) {
					model.setDriverLatitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getDriverLatitude());
				} else if (tag.equalsIgnoreCase("driverLongitude")) {
					model.setDriverLongitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getDriverLongitude());
				} else if (tag.equalsIgnoreCase("LicensePlateNumber")) {
					model.setLicensePlateNumber(xpp.nextText());
					Utility.showLog(TAG, model.getLicensePlateNumber());
				} else if (tag.equalsIgnoreCase("DriverImageURL")) {
					model.setDriverImageUrl(xpp.nextText());
					Utility.showLog(TAG, model.getDriverImageUrl());
				}

				break;

			case XmlPullParser.END_TAG:
				Log.d(TAG, xpp.getName());
				// The job is added when its Results element closes, so several Results elements
				// give several list entries, in document order.
				if (xpp.getName().equalsIgnoreCase("Results")) {
					cList.add(model);
				}
				break;
			default:
				break;
			}

			eventType = xpp.next();
		}

		return cList;
	}
}
