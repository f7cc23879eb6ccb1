/*
 * Fetches company records from a fixed service endpoint, keyed by the app_name string, and passes
 * them to the main screen. A blocking spinner covers the request. doInBackground parses the
 * returned XML string into CModel objects, one per table element, with each child element filling
 * one field. onPostExecute shows a service-error toast when the list is null. It calls
 * updateCompanyInfo only for a non-empty list, and does nothing else when the list is empty.
 */
package com.pritaria.hispanostaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanostaxi.MainActivity;
import com.pritaria.hispanostaxi.R;
import com.pritaria.hispanostaxi.model.CModel;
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
 * AsyncTask implementation to get Company information from web service.
 * 
 */
public class GetCompany extends AsyncTask<Void, List<CModel>, List<CModel>> {
	private final String TAG = GetCompany.class.getSimpleName();
	/**
	 * Unlike the other tasks, this endpoint is a constant and is not read from preferences.
	 */
	private final String URL = "http://company-service.example/webService/CompanyWebService.asmx";
	private final String SOAP_ACTION = "http://tempuri.org/GetCompanyInfo";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "GetCompanyInfo";

	private SharedPreferences sp;
	private Context context;
	private MainActivity mActivity;
	/**
	 * Stays null if the call, the cast or the parse throws. onPostExecute turns that into the
	 * service-error toast.
	 */
	private List<CModel> dataList;

	private ProgressDialog pd;

	public GetCompany(Context ctx, MainActivity activity) {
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
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}

	@Override
	protected List<CModel> doInBackground(Void... params) {
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);

		request.addProperty("strCode", "YOUR_WEB_SERVICE_CODE");
		// The record requested is chosen by the app_name string resource, resolved through this
		// context.
		request.addProperty("strCompanyName",
				context.getString(R.string.app_name));

		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE htp = new HttpTransportSE(URL);

		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
		headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			dataList = parseXmlResponse(response.toString());

		} catch (Exception e) {
			e.printStackTrace();
			Utility.showLog(TAG,e.getLocalizedMessage());
		}
		return dataList;
	}

	@Override
	protected void onPostExecute(List<CModel> result) {
		super.onPostExecute(result);

		pd.dismiss();

		if (result != null) {
			// An empty list gives neither a callback nor a toast; only the spinner closes.
			if (result.size() > 0) {
				mActivity.updateCompanyInfo(result);
			}
		} else {
			Utility.showToast(context, context.getString(R.string.service_error));
		}
	}

	private List<CModel> parseXmlResponse(String result)
			throws XmlPullParserException, IOException {
		Log.d(TAG, result);

		List<CModel> cList = null;

		// The record being filled between a table start tag and its end tag. Field tags write into
		// whichever model was created last.
		CModel model = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(result));

		String tag = null;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				cList = new ArrayList<CModel>();
				Log.d(TAG, "Start document");
				break;
			case XmlPullParser.START_TAG:
				tag = xpp.getName();
				// With namespace awareness on, getName returns the local name, so prefixed tags
				// still match. The comparisons also ignore letter case.
				if (tag.equalsIgnoreCase("table")) {
					model = new CModel();
				} else if (tag.equalsIgnoreCase("companyName")) {
					model.setCompanyName(xpp.nextText());
					Utility.showLog(TAG, model.getCompanyName());
				} else if (tag.equalsIgnoreCase("WebServiceURL")) {
					model.setCompanyURL(xpp.nextText());
					Utility.showLog(TAG, model.getCompanyURL());
				} else if (tag.equalsIgnoreCase("companyLatitude")) {
					// parseDouble throws on empty or non-numeric text. The exception leaves this
					// parser and is caught in doInBackground, so the whole list is lost and the
					// toast appears.
					model.setCompanyLatitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getCompanyLatitude());
				} else if (tag.equalsIgnoreCase("companyLongitude")) {
					model.setCompanyLongitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getCompanyLongitude());
				} else if (tag.equalsIgnoreCase("companyLogoURL")) {
					model.setCompanyLogo(xpp.nextText());
					Utility.showLog(TAG, model.getCompanyLogo());
				} else if (tag.equalsIgnoreCase("contactNumber")) {
					model.setContactNumber(xpp.nextText());
					Utility.showLog(TAG, model.getContactNumber());
				}

				break;

			case XmlPullParser.END_TAG:
				Log.d(TAG, xpp.getName());
				// A model is added only when its table closes, once all of its fields have been
				// read. Several table elements give several entries, in document order.
				if (xpp.getName().equalsIgnoreCase("table")) {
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
