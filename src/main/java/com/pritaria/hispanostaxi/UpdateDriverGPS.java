/*
 * Runs a started service that polls a SOAP web service on a fixed delay for the current taxi job
 * tied to the phone number stored in preferences. Each poll runs an AsyncTask whose background
 * step sends the request and parses the XML string reply into CurrentJob objects. Its main-thread
 * step uses the first job to post status and arrival notifications, broadcasts that job within the
 * app, and stops the service on a finishing status. The preferences file "MyPrefs" is shared with
 * the rest of the app: it supplies the service URL and phone number and keeps the last notified
 * status and the arrival flag between polls.
 */
package com.pritaria.hispanostaxi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pritaria.hispanostaxi.model.CurrentJob;
import com.pritaria.hispanostaxi.utils.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateDriverGPS extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private double lon = 0.0;
    private Location mLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private double lat;
    /**
     * Holds the service itself so the Runnable and the inner task have a Context for network
     * checks, toasts and notifications.
     */
    private Context ctx;
    private static final String TAG = UpdateDriverGPS.class.getSimpleName();
    private SharedPreferences sp;
    /**
     * Created during construction on the main thread, so the Runnable, its reposts and the
     * AsyncTask launches all run on the main looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        Log.d(TAG, "Service Created");
        // Private preferences file; this service reads the keys webservice_url, mobile,
        // current_job_status and arriving_notification from it.
        sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
    }

    /**
     * Registers this service for both connection and failure callbacks and adds the location API;
     * the client does not connect until connect() is called on it.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other code is logged, with a different
     * message for user-recoverable errors, and no dialog is shown.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Utility.showLog(TAG, "Something went wrong with error code :" + resultCode);
            } else {
                Utility.showLog(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * The interval is the requested update rate, and the fastest interval caps how often updates
     * can be delivered when other apps request locations more often.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(Utility.UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(Utility.FAST_INTERVAL_CEILING_IN_MILLISECONDS);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.post(run);
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects right away when the Play services connection is suspended.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        Utility.showLog(TAG, "onLocationChanged");
        mLocation = location;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        Utility.showLog(TAG, "Connected");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service Destroyed");
        if (handler != null) {
            // A null token removes every pending post of run, which ends the self-rescheduling
            // loop; a task already in flight still reaches onPostExecute.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    // Polls the current job status every six seconds while the service runs
    Runnable run = new Runnable() {
        @Override
        public void run() {
            // When offline only a toast is shown, but the repost below still happens, so polling
            // resumes by itself once the network returns.
            if (Utility.isNetworkAvailable(ctx)) {
                // The phone number is the single task parameter; a missing number is sent as "N/A"
                // and a missing URL passes null to the task.
                new UpdateDriverLocation(sp.getString("webservice_url", null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
            } else {
                Utility.showToast(ctx, "No Network Available,Try Again");
            }
            // Reschedules unconditionally, so the poll keeps repeating until onDestroy clears the
            // handler.
            handler.postDelayed(this, Utility.INTERVAL_SIX_SECONDS);
        }
    };

    /**
     * Input is the phone number, the progress type is not published, and the result is the parsed
     * job list, or null when the call fails.
     */
    public class UpdateDriverLocation extends AsyncTask<String, List<CurrentJob>, List<CurrentJob>> {
        private final String TAG = "Update Driver Location";
        private final String SOAP_ACTION = "http://tempuri.org/Client_GetCurrentJob";
        private final String NAMESPACE = "http://tempuri.org/";
        private final String METHOD_NAME = "Client_GetCurrentJob";
        private String URL = null;
        /**
         * Left null when the call or parsing throws, which makes onPostExecute skip all work for
         * that poll.
         */
        private List<CurrentJob> jobList;


        public UpdateDriverLocation(String ws_url) {
            URL = ws_url;
            Log.d("Update WS URL", URL);
        }

        @Override
        protected List<CurrentJob> doInBackground(String... params) {
            // Create request
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Property which holds input parameters
            request.addProperty("strCode", "YOUR_CLIENT_CODE");
            request.addProperty("telephone", params[0]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // Makes ksoap2 encode the request in the style expected by .NET web services.
            envelope.dotNet = true;
            // Set output SOAP object
            envelope.setOutputSoapObject(request);
            // Create HTTP call object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                jobList = parseXmlResponse(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jobList;
        }

        @Override
        protected void onPostExecute(List<CurrentJob> response) {
            super.onPostExecute(response);
            if (response != null && !response.isEmpty()) {
                // Defaults to 0 when no status has been stored yet, so the first real status
                // always counts as a change.
                int last_job_status = sp.getInt("current_job_status", 0);
                // Only the first job is used; a status text that is not an integer throws
                // NumberFormatException here on the main thread.
                int current_job_status = Integer.parseInt(response.get(0).getJobStatus());
                // Notifies and records the status only while no activity is visible. Example:
                // stored 2, polled 5 in the background gives the "on the way" notice and stores 5;
                // the next poll of 5 does nothing. A change seen while the app is visible is not
                // stored, so it is notified once the app goes to the background.
                if (!MyApplication.isActivityVisible() && (last_job_status != current_job_status)) {
                    if (current_job_status == 5) {
                        Utility.sendNotification(ctx, getString(R.string.cab_on_theway_txt), response);
                    } else if (current_job_status == 6) {
                        Utility.sendNotification(ctx, getString(R.string.customer_pickedup_txt), response);
                    } else if (current_job_status == 4 || current_job_status == 2) {
                        Utility.sendNotification(ctx, getString(R.string.req_received_txt), response);
                    }
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("current_job_status", current_job_status);
                    editor.apply();
                }
                Location driver = new Location("Driver");
                driver.setLatitude(response.get(0).getDriverLatitude());
                driver.setLongitude(response.get(0).getDriverLongitude());
                Location customer = new Location("Customer");
                customer.setLatitude(response.get(0).getLatitude());
                customer.setLongitude(response.get(0).getLongitude());
                // Straight-line distance in metres between the driver's and the customer's
                // coordinates taken from the same job.
                float distanceInMeters = driver.distanceTo(customer);
                Utility.showLog(TAG, "Distance In Metres : " + distanceInMeters);
                // Notify once when the taxi gets within 3 km of the customer
                if (distanceInMeters < 3000) {
                    SharedPreferences.Editor editor = sp.edit();
                    // The persisted flag makes the arrival notice appear at most once while the
                    // flag stays set, even though every poll under 3000 m reaches this check.
                    if (!sp.getBoolean("arriving_notification", false)) {
                        editor.putBoolean("arriving_notification", true);
                        editor.apply();
                        Utility.showNotification(ctx, response.get(0).getTaxiArrivingMessage());
                    }

                }
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                // Setting both the action and the package limits delivery to receivers inside this
                // app.
                intent.setAction("com.pritaria.hispanostaxi");
                intent.setPackage(ctx.getPackageName());
                if (response.size() > 0) {
                    // The first job travels as a Serializable extra inside the bundle under the
                    // key update_job_status.
                    bundle.putSerializable("job_status", response.get(0));
                } else {
                    bundle.putSerializable("job_status", null);
                }
                intent.putExtra("update_job_status", bundle);
                sendBroadcast(intent);
                // Statuses 7 and 9 end the service after the broadcast, so receivers still get the
                // final status; onDestroy then drops the pending poll.
                if (current_job_status == 7 || current_job_status == 9) {
                    stopSelf();
                }
            }
        }

        /**
         * Builds one CurrentJob per Results element, matching field tags without regard to case
         * and ignoring unknown tags. Example:
         * <Results><pkJob>12</pkJob><fkJobStatus>5</fkJobStatus></Results> yields one job with ID
         * "12" and status "5". A field tag before any Results start, or non-numeric coordinates,
         * throws and ends the parse.
         */
        private List<CurrentJob> parseXmlResponse(String response) throws XmlPullParserException, IOException {
            Log.d(TAG, response);
            List<CurrentJob> jobList = null;
            CurrentJob model = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // The list is created at the document start, so a reply with no Results gives
                    // an empty list, which onPostExecute ignores.
                    jobList = new ArrayList<>();
                    Log.d(TAG, "Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    String startTag = xpp.getName();
                    if (startTag.equalsIgnoreCase("Results")) {
                        model = new CurrentJob();
                        // Each Results starts a fresh model, so list entries are distinct and a
                        // job without DriverImageURL keeps a null image URL.
                        model.setDriverImageUrl(null);
                    } else if (startTag.equalsIgnoreCase("address1")) {
                        // nextText reads the element text and leaves the parser on that field's
                        // end tag, which the next() call below skips, so the END_TAG branch never
                        // sees field tags.
                        model.setAddress(xpp.nextText());
                        Utility.showLog(TAG, model.getAddress());
                    } else if (startTag.equalsIgnoreCase("addressName")) {
                        model.setAddressName(xpp.nextText());
                        Utility.showLog(TAG, model.getAddressName());
                    } else if (startTag.equalsIgnoreCase("telephone1")) {
                        model.setTelephone(xpp.nextText());
                        Utility.showLog(TAG, model.getTelephone());
                    } else if (startTag.equalsIgnoreCase("DriverFirstName")) {
                        model.setFirstName(xpp.nextText());
                        Utility.showLog(TAG, model.getFirstName());
                    } else if (startTag.equalsIgnoreCase("DriverLastName")) {
                        model.setLastName(xpp.nextText());
                        Utility.showLog(TAG, model.getLastName());
                    } else if (startTag.equalsIgnoreCase("pkJob")) {
                        model.setJobID(xpp.nextText());
                        Utility.showLog(TAG, model.getJobID());
                    } else if (startTag.equalsIgnoreCase("fkJobStatus")) {
                        model.setJobStatus(xpp.nextText());
                        Utility.showLog(TAG, model.getJobStatus());
                    } else if (startTag.equalsIgnoreCase("addressLatitude")) {
                        model.setLatitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, "" + model.getLatitude());
                    } else if (startTag.equalsIgnoreCase("addressLongitude")) {
                        model.setLongitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, "" + model.getLongitude());
                    } else if (startTag.equalsIgnoreCase("comments")) {
                        model.setComments(xpp.nextText());
                        Utility.showLog(TAG, model.getComments());
                    } else if (startTag.equalsIgnoreCase("driverLatitude")) {
                        model.setDriverLatitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, "" + model.getDriverLatitude());
                    } else if (startTag.equalsIgnoreCase("driverLongitude")) {
                        model.setDriverLongitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, "" + model.getDriverLongitude());
                    } else if (startTag.equalsIgnoreCase("LicensePlateNumber")) {
                        model.setLicensePlateNumber(xpp.nextText());
                        Utility.showLog(TAG, model.getLicensePlateNumber());
                    } else if (startTag.equalsIgnoreCase("DriverImageURL")) {
                        model.setDriverImageUrl(xpp.nextText());
                        Utility.showLog(TAG, model.getDriverImageUrl());
                    } else if (startTag.equalsIgnoreCase("TaxiArrivingMessage")) {
                        model.setTaxiArrivingMessage(xpp.nextText());
                        Utility.showLog(TAG, model.getTaxiArrivingMessage());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.d(TAG, xpp.getName());
                    // A job is added only when its closing Results tag is reached, so a truncated
                    // element is not added.
                    if (xpp.getName().equalsIgnoreCase("Results")) {
                        jobList.add(model);
                    }
                }

                // Advances one event; the loop ends at END_DOCUMENT, and malformed XML throws
                // XmlPullParserException to the caller.
                eventType = xpp.next();
            }

            return jobList;
        }

    }

}
