/*
 * Holds the values of one job status reply. It is Serializable so a job can travel as an intent
 * extra into CurrentJobActivity, whether it comes from MainActivity, ExistingCustomerActivity, a
 * notification tap or a status broadcast. Fields are set without checks: strings stay null and
 * doubles 0.0 until set.
 */
package com.pritaria.hispanostaxi.model;

import java.io.Serializable;

/** A booked job with its status, its pickup address and, once there is one, its driver. */
public class CurrentJob implements Serializable {
	/**
	 * Kept fixed so serialized jobs still match the class after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * CancelJob sends this ID to cancel the job; in the tests the first booked job is "1".
	 */
	private String jobID;
	/**
	 * The status code is kept as a string and compared with equals: 2 and 4 are received, 5 on the
	 * way, 6 picked up, 7 completed and 9 cancelled.
	 */
	private String jobStatus;
	/**
	 * Shown below addressName, joined by a newline.
	 */
	private String address;
	private String addressName;
	private String telephone;
	private double latitude;
	private double longitude;
	private String comments;
	/**
	 * Null or empty until a driver is assigned; CurrentJobActivity shows the driver line only when
	 * it is non-empty.
	 */
	private String firstName;
	private String lastName;
	/**
	 * Shown together with the driver's full name once a driver is assigned.
	 */
	private String licensePlateNumber;
	/**
	 * Changes as the dispatcher reports the driver's position; reads 0.0 until set.
	 */
	private double driverLatitude;
	private double driverLongitude;
	private String driverImageUrl;
	private String taxiArrivingMessage;

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLicensePlateNumber() {
		return licensePlateNumber;
	}

	public void setLicensePlateNumber(String licensePlateNumber) {
		this.licensePlateNumber = licensePlateNumber;
	}

	public double getDriverLatitude() {
		return driverLatitude;
	}

	public void setDriverLatitude(double driverLatitude) {
		this.driverLatitude = driverLatitude;
	}

	public double getDriverLongitude() {
		return driverLongitude;
	}

	public void setDriverLongitude(double driverLongitude) {
		this.driverLongitude = driverLongitude;
	}

	public String getDriverImageUrl() {
		return driverImageUrl;
	}

	public void setDriverImageUrl(String driverImageUrl) {
		this.driverImageUrl = driverImageUrl;
	}

	public String getTaxiArrivingMessage() {
		return taxiArrivingMessage;
	}

	public void setTaxiArrivingMessage(String taxiArrivingMessage) {
		this.taxiArrivingMessage = taxiArrivingMessage;
	}
}
