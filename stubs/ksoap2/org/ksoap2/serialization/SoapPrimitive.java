package org.ksoap2.serialization;

/** Stand-in for ksoap2's SoapPrimitive: the text of one element of the answer. */
public class SoapPrimitive {
	private String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
