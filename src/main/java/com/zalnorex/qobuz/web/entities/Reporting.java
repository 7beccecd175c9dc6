/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalnorex.qobuz.web.entities;

public class Reporting {

}
