// Stand-in for the host platform's CSRF token: a name and the value sent with the request.
package com.lanvebex.enovia.e6wv2.foundation.jaxb;

public class CSRFToken {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
