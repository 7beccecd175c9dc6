/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.zalnorex.internal.nineoldandroids.util;

public class NoSuchPropertyException extends RuntimeException {

	private static final long serialVersionUID = -178232955045943751L;

	public NoSuchPropertyException(String error) {
		super(error);
	}
}
