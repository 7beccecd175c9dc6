/*
 * Pivot flags choosing each widget's rotation point; distinct bits let corner sums like PIVOT_TOP
 * + PIVOT_LEFT (5) stay unique.
 */
package com.zalnorex.fontwidget;

public interface FontWidget {
	int PIVOT_BOTTOM = 8;
	int PIVOT_TOP = 1;
	int PIVOT_RIGHT = 2;
	int PIVOT_LEFT = 4;
}
