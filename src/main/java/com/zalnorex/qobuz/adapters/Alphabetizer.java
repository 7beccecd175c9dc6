/*
 * Declares an empty public class in the adapters package, with no members.
 */
package com.zalnorex.qobuz.adapters;

public class Alphabetizer {
}
