/*
 * Checked exception for web-service failures, carrying a numeric error code plus an optional
 * request code, message text and JSON flag that callers read back through the accessors. Only the
 * constructor that takes a code, a message and a JSON flag reports itself to ACRA.
 */
package com.zalnorex.utils;

import org.acra.ACRA;

public class WebServiceErrorException extends Exception {

	private static final long serialVersionUID = 7950720976540607517L;
	public static final int ERROR_AUTHENTICATION_FAILED = 1;
	public static final int ERROR_OBSOLETE_VERSION = 1664;
	
	public int errorCode;
	protected String errorMessage;
	/**
	 * Stays 0 for the constructors that take no request code.
	 */
	private int	previousRequestCode;
	private boolean isJSON;
	
	public WebServiceErrorException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}
	
	public WebServiceErrorException(int errorCode, int requestCode, String errorMessage) {
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.previousRequestCode = requestCode;
	}
	
	public WebServiceErrorException(int errorCode, int requestCode, String errorMessage, boolean isJSON) {
		super();
		this.errorCode = errorCode;
		this.previousRequestCode = requestCode;
		this.errorMessage = errorMessage;
		this.isJSON = isJSON;
	}

	public WebServiceErrorException(int errorCode, String errorMessage) {
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public WebServiceErrorException(int errorCode, String errorMessage, boolean isJSON) {
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.isJSON = isJSON;
		// Every code except -1009 goes to ACRA's error reporter as soon as the exception is
		// constructed, whether or not it is ever thrown.
		if (this.errorCode != -1009) {
			ACRA.getErrorReporter().handleException(this);
		}
	}
	
	@Override
	public String toString() {
		// Appends the code and the message; for example, code 1 with no stored message ends in
		// "(1) : Authentication failed".
		return super.toString() + " (" + errorCode + ") : " + getMessage();
	}

	/**
	 * Prefers the stored message; without one, code 1 maps to a fixed authentication text and
	 * every other code yields null.
	 */
	@Override
	public String getMessage() {

		String errorMessage = null;
		if(this.errorMessage != null) {
			errorMessage = this.errorMessage;
		} else {
			switch (errorCode) {
			case ERROR_AUTHENTICATION_FAILED:
				errorMessage = "Authentication failed";
				break;
				default:
					break;
			}
		}
		return errorMessage;
	}
	
	public int requestCode() {
		return previousRequestCode;
	}
	
	public boolean isJSON() {
		return isJSON;
	}
}
