package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request as a SOAP 1.1 envelope and
 * reads the answer, whose response element's first child is the result.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** With dotNet the properties are written in the method's namespace, as .NET services expect. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public String toXml() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
				.append(ENV).append("\"><v:Body>");
		String element = dotNet ? request.name : "n0:" + request.name;
		xml.append('<').append(element).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace)).append("\">");
		for (Map.Entry<String, Object> property : request.properties.entrySet()) {
			String value = property.getValue() == null ? "" : escape(property.getValue().toString());
			xml.append('<').append(property.getKey()).append('>').append(value).append("</").append(property.getKey()).append('>');
		}
		return xml.append("</").append(element).append("></v:Body></v:Envelope>").toString();
	}

	/** Reads the answer's body; a SOAP Fault throws with its faultstring. */
	public void parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(in, null);
		int depth = 0;
		while (xpp.next() != XmlPullParser.END_DOCUMENT) {
			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("Fault".equals(xpp.getName()) && ENV.equals(xpp.getNamespace())) {
				depth = -1;
			} else if (depth == -1 && "faultstring".equals(xpp.getName())) {
				// A fault throws IOException from parse here, whereas in ksoap2 the fault is
				// stored in bodyIn and getResponse throws SoapFault.
				throw new IOException("SOAP Fault: " + xpp.nextText());
			} else if ("Body".equals(xpp.getName()) && ENV.equals(xpp.getNamespace())) {
				depth = xpp.getDepth();
			} else if (depth > 0 && xpp.getDepth() == depth + 2) {
				// nextText keeps only text, so a result with child elements throws here, where
				// ksoap2 would build a SoapObject.
				bodyIn = new SoapPrimitive(xpp.nextText());
				return;
			}
		}
		throw new IOException(depth == -1 ? "SOAP Fault" : "No result in the SOAP answer");
	}

	public Object getResponse() {
		return bodyIn;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
