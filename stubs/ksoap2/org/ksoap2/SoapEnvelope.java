package org.ksoap2;

/**
 * Stand-in for ksoap2's SoapEnvelope, which no registry here serves: SOAP 1.1 only, with just what
 * the app's tasks use. It holds the outgoing request and the body of the answer.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;

	/** Only VER11 is written, whatever the version. */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
