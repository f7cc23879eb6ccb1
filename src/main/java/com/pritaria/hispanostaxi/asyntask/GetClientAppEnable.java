/*
 * Asks the service whether the client app is enabled for a telephone number, then tells the main
 * screen whether login may go on. A blocking spinner covers the request. doInBackground sends the
 * number to the URL stored in preferences and parses every ClientAppEnabled value from the
 * returned XML string. onPostExecute decides from the last parsed value. If the list is null,
 * because the call or parse failed before assignment, a service-error toast is shown and
 * continueWithLogin is never called.
 */
package com.pritaria.hispanostaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanostaxi.MainActivity;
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
 * AsyncTask implementation to get clientAppEnable status from web service.
 * 
 */

public class GetClientAppEnable extends
		AsyncTask<String, List<Boolean>, List<Boolean>> {

	private final String TAG = GetClientAppEnable.class.getSimpleName();
	private final String SOAP_ACTION = "http://tempuri.org/Client_GetClientAppEnable";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Client_GetClientAppEnable";

	private SharedPreferences sp;
	private Context context;
	private MainActivity mActivity;
	/**
	 * Stays null unless the call and parse complete. onPostExecute reads that null as a service
	 * error.
	 */
	private List<Boolean> resultList;

	private ProgressDialog pd;

	public GetClientAppEnable(Context ctx, MainActivity activity) {
		this.sp = ctx.getSharedPreferences("MyPrefs",
				Context.MODE_PRIVATE);
		this.mActivity = activity;
		this.context = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.pleaseWait));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cannot be dismissed by the user, so the screen stays blocked until onPostExecute runs.
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}

	@Override
	protected List<Boolean> doInBackground(String... params) {
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);

		request.addProperty("strCode", "YOUR_WEB_SERVICE_CODE");
		Utility.showLog(TAG, params[0]);
		// The first execute argument is sent as the telephone number. Calling execute with no
		// argument fails before the try block.
		request.addProperty("telephone", params[0]);

		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		// The endpoint comes from preferences, so something else must have stored "webservice_url"
		// before this runs; otherwise "N/A" is used.
		HttpTransportSE htp = new HttpTransportSE(sp.getString(
				"webservice_url", "N/A"));

		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
		headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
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
	protected void onPostExecute(List<Boolean> result) {
		super.onPostExecute(result);

		pd.dismiss();

		if (result != null) {
			// Only the last value decides. For example, elements "false" then "true" give [false,
			// true], so the result is true. An empty list short-circuits before get and leads to
			// false.
			if (!result.isEmpty() && result.get(result.size()-1)) {
				mActivity.continueWithLogin(true);
			}else{
				mActivity.continueWithLogin(false);
			}
		} else {
			// Here the activity gets no callback at all, so any login flow waiting on
			// continueWithLogin is not resumed.
			Utility.showToast(context, context.getString(R.string.service_error));
		}
	}

	private List<Boolean> parseXmlResponse(String result)
			throws XmlPullParserException, IOException {
		Log.d(TAG, result);
		List<Boolean> clientAppResult = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(result));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// Creating the list at START_DOCUMENT makes a well-formed reply with no
				// ClientAppEnabled element return an empty list, not null.
				clientAppResult = new ArrayList<Boolean>();
				Log.d(TAG, "Start document");
				break;
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase("ClientAppEnabled")) {

					// parseBoolean returns true only for "true" in any letter case. Values such as
					// "1", "yes" or empty text all become false.
					clientAppResult.add(Boolean.parseBoolean(xpp.nextText()));
					Utility.showLog(TAG,
							String.valueOf(clientAppResult.get(0)));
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

		return clientAppResult;
	}
}
