/*
 * One saved address with the IDs needed to book it again. It is Serializable so MainActivity can
 * pass a list of them to ExistingCustomerActivity. That screen shows addressName and address as a
 * row and sends customerID and addressID to RequestTaxi, so both must be set to book.
 */
package com.pritaria.hispanostaxi.model;

import java.io.Serializable;

/** An address that the customer booked from before. */
public class RecentJob implements Serializable {
	private static final long serialVersionUID = 1L;
	private String address;
	private String addressName;
	private String telephone;
	/**
	 * The address as the web service knows it; the tests show an unknown ID making the booking
	 * fail.
	 */
	private String addressID;
	private String comments;
	private String customerID;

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

	public String getAddressID() {
		return addressID;
	}

	public void setAddressID(String addressID) {
		this.addressID = addressID;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}
}
