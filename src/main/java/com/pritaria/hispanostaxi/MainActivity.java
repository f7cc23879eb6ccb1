/*
 * Runs the sign-in chain, one asynchronous task after another. GetCompany fills the company header
 * and stores webservice_url. Login stores the mobile number and asks GetClientAppEnable; an
 * enabled client goes on to GetCurrentJob and, when no job is open, to GetRecentJobs. Each task
 * calls back one public method here, which starts CurrentJobActivity or ExistingCustomerActivity,
 * or shows a message quoting the company's contact number. The stored mobile number both prefills
 * the field and supplies the later tasks, so login must save it before they run.
 */
package com.pritaria.hispanostaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritaria.hispanostaxi.asyntask.GetClientAppEnable;
import com.pritaria.hispanostaxi.asyntask.GetCompany;
import com.pritaria.hispanostaxi.asyntask.GetCurrentJob;
import com.pritaria.hispanostaxi.asyntask.GetRecentJobs;
import com.pritaria.hispanostaxi.model.CModel;
import com.pritaria.hispanostaxi.model.CurrentJob;
import com.pritaria.hispanostaxi.model.RecentJob;
import com.pritaria.hispanostaxi.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: finds the company's web service, takes the customer's mobile number and opens the
 * current job, or the recent addresses to book a taxi from.
 */
public class MainActivity extends Activity {
	/**
	 * The "MyPrefs" store, also used by ExistingCustomerActivity and the tests; here it keeps
	 * "mobile" and "webservice_url".
	 */
	private SharedPreferences sp;
	private TextView companyNameTxt;
	private TextView contactNumberTxt;
	private TextView messageTxt;
	private EditText mobileEdt;
	/**
	 * Stays empty until updateCompanyInfo runs, so a message shown before the company loads quotes
	 * an empty number.
	 */
	private String contactNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		companyNameTxt = findViewById(R.id.company_name);
		contactNumberTxt = findViewById(R.id.contact_number);
		messageTxt = findViewById(R.id.message);
		mobileEdt = findViewById(R.id.mobile);
		mobileEdt.setText(sp.getString("mobile", ""));
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		// POST_NOTIFICATIONS is a runtime permission only from API 33; the tests discard the
		// activity start this request records.
		if (Build.VERSION.SDK_INT >= 33) {
			requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 0);
		}
		// With no network the company is not loaded, so webservice_url and contactNumber keep
		// their earlier values.
		if (Utility.isNetworkAvailable(this)) {
			new GetCompany(this, this).execute();
		} else {
			Utility.showToast(this, getString(R.string.no_network));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
	}

	private void login() {
		String mobile = mobileEdt.getText().toString().trim();
		// Only input that is empty after trimming is refused; the number's format is not checked.
		if (mobile.isEmpty()) {
			mobileEdt.setError(getString(R.string.enter_mobile));
			return;
		}
		// Saved before the request because continueWithLogin, updateCurrentJobInfo and
		// GetRecentJobs read the number back from prefs.
		sp.edit().putString("mobile", mobile).apply();
		// Clears an earlier not-enabled or no-recent-jobs message before the new attempt.
		messageTxt.setText("");
		new GetClientAppEnable(this, this).execute(mobile);
	}

	public void updateCompanyInfo(List<CModel> companies) {
		// Only the first company is used; its URL is stored for the tasks that follow.
		CModel company = companies.get(0);
		sp.edit().putString("webservice_url", company.getCompanyURL()).apply();
		contactNumber = company.getContactNumber();
		companyNameTxt.setText(company.getCompanyName());
		contactNumberTxt.setText(getString(R.string.contact, contactNumber));
	}

	public void continueWithLogin(boolean enabled) {
		if (enabled) {
			new GetCurrentJob(this, this).execute(sp.getString("mobile", ""));
		} else {
			messageTxt.setText(getString(R.string.not_enabled, contactNumber));
		}
	}

	/** Opens a job that has not ended (7 completed, 9 cancelled); else the recent addresses. */
	public void updateCurrentJobInfo(List<CurrentJob> jobs) {
		// A null list goes straight to the recent jobs; otherwise status "5", for example, opens
		// CurrentJobActivity and "7" falls through to the address list.
		if (jobs != null && !"7".equals(jobs.get(0).getJobStatus()) && !"9".equals(jobs.get(0).getJobStatus())) {
			startActivity(new Intent(this, CurrentJobActivity.class).putExtra(CurrentJobActivity.JOB, jobs.get(0)));
		} else {
			new GetRecentJobs(this, this).execute(sp.getString("mobile", ""));
		}
	}

	public void updateRecentJobInfo(List<RecentJob> recentJobs) {
		if (recentJobs != null) {
			// Copied into an ArrayList because the intent extra needs a Serializable value and the
			// List interface does not guarantee one.
			startActivity(new Intent(this, ExistingCustomerActivity.class).putExtra(ExistingCustomerActivity.RECENT_JOBS,
					new ArrayList<RecentJob>(recentJobs)));
		} else {
			// A null list means no addresses to book from, so the customer is pointed to the
			// company's number.
			messageTxt.setText(getString(R.string.no_recent_jobs, contactNumber));
		}
	}
}
