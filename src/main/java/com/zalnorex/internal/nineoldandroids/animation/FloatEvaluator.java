/*
 * Linearly interpolates two numbers as floats; fraction 0.25 from 10 to 20 gives 12.5.
 */
package com.zalnorex.internal.nineoldandroids.animation;

public class FloatEvaluator implements TypeEvaluator<Number> {

	@Override
	public Float evaluate(float fraction, Number startValue, Number endValue) {
		float startFloat = startValue.floatValue();
		return startFloat + fraction
				* (endValue.floatValue() - startFloat);
	}
}
