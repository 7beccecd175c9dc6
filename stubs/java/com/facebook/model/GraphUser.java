/*
 * Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK: the signed-in user as
 * the Request stand-in returns it; only the members that the app calls.
 */
package com.facebook.model;

public interface GraphUser {
	String getId();
}
