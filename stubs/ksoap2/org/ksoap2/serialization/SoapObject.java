package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for ksoap2's SoapObject: a method element in its namespace with its properties. */
public class SoapObject {
	String namespace;
	String name;
	/**
	 * A repeated property name overwrites the earlier value here, whereas ksoap2 keeps both
	 * properties.
	 */
	Map<String, Object> properties = new LinkedHashMap<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}
}
