/*
 * Contract for computing a value of type T between two endpoints at a fraction.
 */
package com.zalnorex.internal.nineoldandroids.animation;

public interface TypeEvaluator<T> {

	public T evaluate(float fraction, T startValue, T endValue);
}
