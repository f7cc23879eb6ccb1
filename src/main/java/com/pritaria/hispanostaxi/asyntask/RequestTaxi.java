/*
 * Sends a taxi request for an existing customer to a SOAP web service and reports the resulting
 * jobs back to ExistingCustomerActivity. onPreExecute shows a modal spinner. doInBackground posts
 * the customer ID, address ID and comments from its three parameters and parses the XML string
 * reply into CurrentJob objects. onPostExecute dismisses the spinner, then calls taxiStatus with
 * the list or with null. Exceptions from the call or the parsing are logged and leave jobList
 * null.
 */
package com.pritaria.hispanostaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanostaxi.ExistingCustomerActivity;
import com.pritaria.hispanostaxi.R;
import com.pritaria.hispanostaxi.model.CurrentJob;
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
 * execute needs at least three strings in the order customer ID, address ID, remarks. With fewer,
 * the logging of params throws before the request is built.
 */
public class RequestTaxi extends AsyncTask<String, List<CurrentJob>, List<CurrentJob>> {
	private final String TAG = RequestTaxi.class.getSimpleName();
	private final String SOAP_ACTION = "http://tempuri.org/Client_RequestTaxi";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Client_RequestTaxi";
	private SharedPreferences sp;
	private Context context;
	private ExistingCustomerActivity mActivity;
	private List<CurrentJob> jobList;
	private ProgressDialog pd;

	public RequestTaxi(Context context, ExistingCustomerActivity activity) {
		this.sp = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		this.mActivity = activity;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is created and shown here on the UI thread and dismissed in onPostExecute.
		// Because it is not cancelable, Back cannot close it while the request runs.
		pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.request_new_taxi_pleaseWait));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}

	@Override
	protected List<CurrentJob> doInBackground(String... params) {
		//params[] {customerID, addressID, remarks}
		Utility.showLog(TAG, params[0]);
		Utility.showLog(TAG, params[1]);
		Utility.showLog(TAG, params[2]);

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// The property names and their case must match the service's parameter names. The values
		// are sent as strings in the order received.
		request.addProperty("strCode", "CLIENT_CODE_PLACEHOLDER");
		request.addProperty("pkCustomer", params[0]);
		request.addProperty("intAddress", params[1]);
		request.addProperty("Comments", params[2]);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE htp = new HttpTransportSE(sp.getString("webservice_url", "N/A"));
		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<>();
		headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			// As in the recent-jobs task, the reply is a primitive holding an XML string. Any
			// failure before this assignment leaves jobList null.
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
		// Dismissed before the result is checked, so the spinner also closes when the request
		// failed.
		pd.dismiss();
		// An empty list, or a null result from a failed call, is passed on as null.
		if (result != null && result.size() > 0)
			mActivity.taxiStatus(result);
		else
			mActivity.taxiStatus(null);
	}

	/**
	 * Same event walk as the recent-jobs parser: Results starts a CurrentJob and its end tag adds
	 * it. This one also reads the driver names, job status and coordinates. A document with no
	 * Results gives an empty list, which onPostExecute reports as null.
	 */
	private List<CurrentJob> parseXmlResponse(String result) throws XmlPullParserException, IOException {
		Log.d(TAG, result);
		List<CurrentJob> jobList = null;
		CurrentJob model = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(result));
		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				// Created at START_DOCUMENT, the first event, so jobList exists before any add.
				jobList = new ArrayList<>();
				Log.d(TAG, "Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag.equalsIgnoreCase("Results")) {
					model = new CurrentJob();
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
					// Double.parseDouble throws NumberFormatException on empty or non-numeric
					// text, for example "", and the whole result then becomes null in
					// doInBackground's catch. The text "40.5" yields 40.5.
					model.setLatitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, model.getLatitude() + "");
				} else if (tag.equalsIgnoreCase("addressLongitude")) {
					model.setLongitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, model.getLongitude() + "");
				} else if (tag.equalsIgnoreCase("comments")) {
					model.setComments(xpp.nextText());
					Utility.showLog(TAG, model.getComments());
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				Log.d(TAG, xpp.getName());
				if (xpp.getName().equalsIgnoreCase("Results")) {
					// Each Results element contributes one CurrentJob, added in document order.
					jobList.add(model);
				}
			}
			eventType = xpp.next();
		}
		return jobList;
	}
}
