/*
 * Shows one booked job and keeps it up to date. onCreate renders the job passed under JOB,
 * registers a receiver for broadcasts with the app's package action, and starts UpdateDriverGPS;
 * each broadcast job then replaces the shown one through showJob. The job field always holds the
 * last job shown, so the cancel dialog sends the latest job ID to CancelJob, which answers through
 * jobCancelled. An accepted cancel stops the service and closes the screen, while a refused one
 * only shows a toast.
 */
package com.pritaria.hispanostaxi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pritaria.hispanostaxi.asyntask.CancelJob;
import com.pritaria.hispanostaxi.dialog.PopupDialog;
import com.pritaria.hispanostaxi.model.CurrentJob;
import com.pritaria.hispanostaxi.utils.Utility;

/**
 * Follows the booked job: starts UpdateDriverGPS, shows each status that it broadcasts and lets the
 * customer cancel a job that has not ended.
 */
public class CurrentJobActivity extends Activity {
	/**
	 * Intent extra key for the CurrentJob to show; MainActivity, ExistingCustomerActivity and
	 * Utility's notification intent all put the job under it.
	 */
	public static final String JOB = "current_job";
	/**
	 * Replaced on every showJob call, so it holds the newest status received; the cancel
	 * confirmation reads its job ID only when tapped.
	 */
	private CurrentJob job;
	private TextView statusTxt;
	private TextView addressTxt;
	private TextView driverTxt;
	private TextView commentsTxt;
	private View cancelBtn;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The job comes nested in a bundle extra, not as a top-level extra; a null job in that
			// bundle is ignored and the screen keeps its last state.
			CurrentJob update = (CurrentJob) intent.getBundleExtra("update_job_status").getSerializable("job_status");
			if (update != null) {
				showJob(update);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_job);
		statusTxt = findViewById(R.id.status);
		addressTxt = findViewById(R.id.address);
		driverTxt = findViewById(R.id.driver);
		commentsTxt = findViewById(R.id.comments);
		cancelBtn = findViewById(R.id.cancel_taxi);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupDialog.showAlertDialog(CurrentJobActivity.this, getString(R.string.cancel_question), getString(R.string.yes),
						getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reads job at tap time, so a broadcast that arrived while the
								// dialog was open still cancels the same job ID.
								new CancelJob(CurrentJobActivity.this, CurrentJobActivity.this).execute(job.getJobID());
							}
						}, null);
			}
		});
		// Renders the starting job before any broadcast can arrive, so job is set before the
		// cancel button can be used.
		showJob((CurrentJob) getIntent().getSerializableExtra(JOB));
		// Not exported, so only broadcasts sent from inside the app with this action reach the
		// receiver; onDestroy unregisters it.
		registerReceiver(receiver, new IntentFilter("com.pritaria.hispanostaxi"), RECEIVER_NOT_EXPORTED);
		// The screen stops the service only after an accepted cancel; the tests show the service
		// stopping itself once the job reaches status 7.
		startService(new Intent(this, UpdateDriverGPS.class));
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

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Maps the status code to its message, for example "5" to cab_on_theway_txt; a code outside 2,
	 * 4, 5, 6, 7 and 9 keeps the previous status text while the other fields still update.
	 */
	private void showJob(CurrentJob currentJob) {
		job = currentJob;
		String status = job.getJobStatus();
		if ("2".equals(status) || "4".equals(status)) {
			statusTxt.setText(R.string.req_received_txt);
		} else if ("5".equals(status)) {
			statusTxt.setText(R.string.cab_on_theway_txt);
		} else if ("6".equals(status)) {
			statusTxt.setText(R.string.customer_pickedup_txt);
		} else if ("7".equals(status)) {
			statusTxt.setText(R.string.job_completed);
		} else if ("9".equals(status)) {
			statusTxt.setText(R.string.job_cancelled);
		}
		addressTxt.setText(job.getAddressName() + "\n" + job.getAddress());
		// The driver line stays empty until the job carries a first name, as with a job just
		// booked in status 2.
		boolean hasDriver = job.getFirstName() != null && !job.getFirstName().isEmpty();
		driverTxt.setText(hasDriver ? getString(R.string.driver, job.getFirstName() + " " + job.getLastName(),
				job.getLicensePlateNumber()) : "");
		commentsTxt.setText(job.getComments());
		// Hidden only for the ended states 7 and 9, so a picked-up job in status 6 still offers
		// cancel, which the service may refuse.
		cancelBtn.setVisibility("7".equals(status) || "9".equals(status) ? View.GONE : View.VISIBLE);
	}

	/**
	 * CancelJob's callback: true when the service accepted the cancel, false when it refused or
	 * could not be reached.
	 */
	public void jobCancelled(boolean cancelled) {
		if (cancelled) {
			stopService(new Intent(this, UpdateDriverGPS.class));
			Utility.showToast(this, getString(R.string.job_cancelled));
			finish();
		} else {
			Utility.showToast(this, getString(R.string.taxi_not_cancelled));
		}
	}
}
