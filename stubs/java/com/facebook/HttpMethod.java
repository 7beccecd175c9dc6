/*
 * Stand-in for com.facebook.HttpMethod of the Facebook Android SDK: how a Request stand-in
 * reaches its graph path.
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
