/*
 * Lists the customer's recent addresses from the RECENT_JOBS extra as single-choice rows, with the
 * first row checked. The request button sends the checked row's customer and address IDs, plus the
 * typed comments, to RequestTaxi. RequestTaxi answers through taxiStatus: null keeps the screen
 * and shows a toast, and a job clears the stored notification state and hands over to
 * CurrentJobActivity.
 */
package com.pritaria.hispanostaxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pritaria.hispanostaxi.asyntask.RequestTaxi;
import com.pritaria.hispanostaxi.model.CurrentJob;
import com.pritaria.hispanostaxi.model.RecentJob;
import com.pritaria.hispanostaxi.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/** Books a taxi to one of the customer's recent addresses, with comments for the driver. */
public class ExistingCustomerActivity extends Activity {
	/**
	 * Intent extra key; its value must be a Serializable List of RecentJob, and MainActivity
	 * passes an ArrayList.
	 */
	public static final String RECENT_JOBS = "recent_jobs";
	private List<RecentJob> recentJobs;
	private ListView addressList;
	private EditText commentsEdt;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_existing_customer);
		recentJobs = (List<RecentJob>) getIntent().getSerializableExtra(RECENT_JOBS);
		List<String> addresses = new ArrayList<>();
		// Rows keep the list's order, so a checked row position indexes recentJobs directly when
		// the request is sent.
		for (RecentJob job : recentJobs) {
			addresses.add(job.getAddressName() + "\n" + job.getAddress());
		}
		addressList = findViewById(R.id.addresses);
		addressList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, addresses));
		// Pre-checks the first row, so pressing request without choosing books the first address,
		// position 0.
		addressList.setItemChecked(0, true);
		commentsEdt = findViewById(R.id.comments);
		findViewById(R.id.request_taxi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecentJob job = recentJobs.get(addressList.getCheckedItemPosition());
				new RequestTaxi(ExistingCustomerActivity.this, ExistingCustomerActivity.this)
						.execute(job.getCustomerID(), job.getAddressID(), commentsEdt.getText().toString());
			}
		});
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

	/** Given the booked job, opens it with fresh notifications; given null, says that no taxi was booked. */
	public void taxiStatus(List<CurrentJob> jobs) {
		if (jobs == null) {
			Utility.showToast(this, getString(R.string.taxi_not_booked));
			return;
		}
		// Clears the two notification keys held for an earlier job so the new job starts with
		// none; the tests seed both keys and check that they are gone after a booking.
		getSharedPreferences("MyPrefs", MODE_PRIVATE).edit().remove("current_job_status").remove("arriving_notification").apply();
		// Only the first job in the answer is passed on.
		startActivity(new Intent(this, CurrentJobActivity.class).putExtra(CurrentJobActivity.JOB, jobs.get(0)));
		finish();
	}
}
