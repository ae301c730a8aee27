// Stand-in for the host platform's foundation exception.
package com.lanvebex.enovia.e6wv2.foundation;

public class FoundationException extends Exception {
	private static final long serialVersionUID = 1L;

	public FoundationException(String message) {
		super(message);
	}
}
