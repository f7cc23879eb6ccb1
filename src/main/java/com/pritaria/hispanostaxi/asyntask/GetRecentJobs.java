/*
 * Fetches a customer's recent jobs from a SOAP web service on a background thread and hands them
 * to the main activity. doInBackground sends the telephone number from its first parameter, reads
 * the reply as a string of XML, and parseXmlResponse turns each Results element into a RecentJob.
 * The list is kept in the recentJobList field, which stays null when the call or the parsing
 * throws. onPostExecute, on the UI thread, turns that into an error toast or a call to the
 * activity's updateRecentJobInfo.
 */
package com.pritaria.hispanostaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanostaxi.MainActivity;
import com.pritaria.hispanostaxi.R;
import com.pritaria.hispanostaxi.model.RecentJob;
import com.pritaria.hispanostaxi.utils.Utility;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The String parameters carry the telephone number at index 0. As with any AsyncTask, each
 * instance can be executed only once.
 */
public class GetRecentJobs extends AsyncTask<String, List<RecentJob>, List<RecentJob>> {
	private final String TAG = GetRecentJobs.class.getSimpleName();
	private final String SOAP_ACTION = "http://tempuri.org/Client_GetRecentJobs";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Client_GetRecentJobs";
	private SharedPreferences sp;
	private Context context;
	private MainActivity mActivity;
	private List<RecentJob> recentJobList;
	private ProgressDialog pd;

	public GetRecentJobs(Context context, MainActivity activity) {
		// The "MyPrefs" file is where doInBackground reads the webservice_url key at call time.
		this.sp = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		this.mActivity = activity;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected List<RecentJob> doInBackground(String... params) {
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// strCode is sent as a fixed string on every request. execute must be given at least one
		// string, or params[0] throws before any network call.
		request.addProperty("strCode", "CLIENT_CODE_PLACEHOLDER");
		request.addProperty("telephone", params[0]);
		// dotNet makes ksoap2 encode the request in the form .NET SOAP services expect, with
		// namespace-qualified parameters.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		// If webservice_url was never saved, "N/A" becomes the endpoint, the call throws, and the
		// task returns null.
		HttpTransportSE htp = new HttpTransportSE(sp.getString("webservice_url", "N/A"));
		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<>();
		// Asks the server to close the connection after replying instead of keeping it alive.
		headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
			// The service answers with one primitive whose string value is itself an XML document.
			// A reply of another shape makes this cast throw into the catch below.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			recentJobList = parseXmlResponse(response.toString());
			Utility.showLog(TAG, recentJobList.toString());

		} catch (Exception e) {
			e.printStackTrace();
			Utility.showLog(TAG, e.getLocalizedMessage());
		}
		// Still null if the call or the parsing failed, and onPostExecute then says so.
		return recentJobList;
	}

	@Override
	protected void onPostExecute(List<RecentJob> result) {
		super.onPostExecute(result);
		// A null result tells the user that the call failed. An empty list is passed on as null,
		// so the activity gets null for "no jobs".
		if (result != null) {
			if (result.size() > 0)
				mActivity.updateRecentJobInfo(result);
			else
				mActivity.updateRecentJobInfo(null);
		} else {
			Utility.showToast(context, context.getString(R.string.service_error));
		}
	}

	/**
	 * Walks the pull events. A RecentJob starts at each Results start tag, known field tags fill
	 * it, and it is added to the list at the Results end tag. Tag names match case-insensitively,
	 * and unknown tags are skipped. Example:
	 * <Results><address1>A</address1><name>N</name></Results> yields one job with address A and
	 * address name N. A document without Results gives an empty list.
	 */
	private List<RecentJob> parseXmlResponse(String result) throws XmlPullParserException, IOException {
		Log.d(TAG, result);
		List<RecentJob> recentJobs = null;
		RecentJob model = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(result));
		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				// START_DOCUMENT is the first event, so the list exists before any add.
				recentJobs = new ArrayList<>();
				Log.d(TAG, "Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag.equalsIgnoreCase("Results")) {
					model = new RecentJob();
				} else if (tag.equalsIgnoreCase("address1")) {
					// nextText returns the element's text and leaves the parser on that element's
					// end tag. The next() at the loop's end then moves past it, and that end tag
					// is not Results, so nothing is added.
					model.setAddress(xpp.nextText());
					Utility.showLog(TAG, model.getAddress());
				} else if (tag.equalsIgnoreCase("name")) {
					model.setAddressName(xpp.nextText());
					Utility.showLog(TAG, model.getAddressName());
				} else if (tag.equalsIgnoreCase("telephone1")) {
					model.setTelephone(xpp.nextText());
					Utility.showLog(TAG, model.getTelephone());
				} else if (tag.equalsIgnoreCase("fkAddress")) {
					model.setAddressID(xpp.nextText());
					Utility.showLog(TAG, model.getAddressID());
				} else if (tag.equalsIgnoreCase("comments")) {
					model.setComments(xpp.nextText());
					Utility.showLog(TAG, model.getComments());
				} else if (tag.equalsIgnoreCase("pkCustomer")) {
					model.setCustomerID(xpp.nextText());
					Utility.showLog(TAG, model.getCustomerID());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				Log.d(TAG, xpp.getName());
				if (xpp.getName().equalsIgnoreCase("Results")) {
					// A fresh model is created at every Results start, so each list entry is a
					// separate object.
					recentJobs.add(model);
				}
			}
			eventType = xpp.next();
		}
		return recentJobs;
	}

}
