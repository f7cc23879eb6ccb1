/*
 * Plain holder for one company record. MainActivity reads only the name, the service URL and the
 * contact number, and stores the URL in preferences for the requests that follow. Unlike the job
 * models it is not Serializable, so it is never put into an intent extra.
 */
package com.pritaria.hispanostaxi.model;

/** A taxi company as the company directory gives it. */
public class CModel {
	private String companyName;
	private String companyURL;
	/**
	 * The coordinates are primitives, so they read 0.0 until set.
	 */
	private double companyLatitude;
	private double companyLongitude;
	private String companyLogo;
	private String contactNumber;

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyURL() {
		return companyURL;
	}

	public void setCompanyURL(String companyURL) {
		this.companyURL = companyURL;
	}

	public double getCompanyLatitude() {
		return companyLatitude;
	}

	public void setCompanyLatitude(double companyLatitude) {
		this.companyLatitude = companyLatitude;
	}

	public double getCompanyLongitude() {
		return companyLongitude;
	}

	public void setCompanyLongitude(double companyLongitude) {
		this.companyLongitude = companyLongitude;
	}

	public String getCompanyLogo() {
		return companyLogo;
	}

	public void setCompanyLogo(String companyLogo) {
		this.companyLogo = companyLogo;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}
}
