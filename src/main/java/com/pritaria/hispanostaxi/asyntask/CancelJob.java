/*
 * Cancels a job through a SOAP call and reports the outcome to the current-job screen.
 * onPreExecute shows a spinner on the UI thread. doInBackground sends the job id to the service
 * URL stored in preferences and parses the XML string that comes back into a list of Result
 * values. onPostExecute closes the spinner and calls jobCancelled with true only if that list
 * holds at least one entry. An exception before the list is assigned leaves it null, which also
 * gives false.
 */
package com.pritaria.hispanostaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanostaxi.CurrentJobActivity;
import com.pritaria.hispanostaxi.R;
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
 * AsyncTask implementation to Cancel job.
 * 
 */

public class CancelJob extends
        AsyncTask<String, List<String>, List<String>> {
	private final String TAG = CancelJob.class.getSimpleName();
private final String SOAP_ACTION = "http://tempuri.org/Client_CancelTaxi";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Client_CancelTaxi";

	/**
	 * Read only in doInBackground for "webservice_url". If that key was never stored, the
	 * transport is built with "N/A".
	 */
	private SharedPreferences sp;
	private Context context;
	private CurrentJobActivity mActivity;
	/**
	 * Holds the parser output between the service call and the return. It stays null unless
	 * parseXmlResponse completes.
	 */
	private List<String> resultList;

	private ProgressDialog pd;

	public CancelJob(Context ctx, CurrentJobActivity activity) {
		this.sp = ctx.getSharedPreferences("MyPrefs",
				Context.MODE_PRIVATE);
		this.mActivity = activity;
		this.context = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.cancel_taxi_pleaseWait));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back key cannot close the spinner, so it stays up until onPostExecute dismisses it,
		// whether the call succeeded or not.
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}

	@Override
	protected List<String> doInBackground(String... params) {
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);

		request.addProperty("strCode", "YOUR_WEB_SERVICE_CODE");
		Utility.showLog(TAG, params[0]);
		// The caller must pass the job id as the first execute argument. With no argument this
		// line throws outside the try block.
		request.addProperty("intJob", params[0]);

		// Puts ksoap2 in its .NET compatibility mode, which changes how the request parameters are
		// namespaced.
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE htp = new HttpTransportSE(sp.getString(
				"webservice_url", "N/A"));

		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
		// Asks the server to close the connection after replying instead of keeping it alive for
		// reuse.
		headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
			// Expects the reply body to be a single string that itself contains XML. Any other
			// reply type throws here and is caught below.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			resultList = parseXmlResponse(response.toString());
			Utility.showLog(TAG, resultList.toString());

		} catch (Exception e) {
			e.printStackTrace();
			Utility.showLog(TAG,e.getLocalizedMessage());
		}
		return resultList;
	}

	@Override
	protected void onPostExecute(List<String> result) {
		super.onPostExecute(result);

		pd.dismiss();
		// Success only means at least one Result element was read. Its text is not checked, so a
		// Result carrying any value counts as cancelled.
		if (result != null && result.size() > 0) {
			mActivity.jobCancelled(true);
		} else {
			mActivity.jobCancelled(false);
		}
	}

	/**
	 * Walks the reply with a pull parser and appends the text of every Result element, in document
	 * order. The list is created at START_DOCUMENT, so a reply with no Result element yields an
	 * empty list rather than null.
	 */
	private List<String> parseXmlResponse(String result)
			throws XmlPullParserException, IOException {
		Log.d(TAG, result);
		List<String> jobStatus = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(result));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				jobStatus = new ArrayList<String>();
				Log.d(TAG, "Start document");
				break;
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase("Result")) {

					// nextText leaves the parser on the matching end tag. The following next()
					// steps past it, so the END_TAG case never runs for Result.
					jobStatus.add(xpp.nextText());
					Utility.showLog(TAG, jobStatus.get(0));
				}

				break;

			case XmlPullParser.END_TAG:
				Log.d(TAG, xpp.getName());
				Utility.showLog(TAG, xpp.getName());

				break;
			default:
				break;
			}

			eventType = xpp.next();
		}

		return jobStatus;
	}
}
