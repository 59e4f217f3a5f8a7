/*
 * Declares a no-argument callback that computes and returns a value of type T.
 */
package net.selsatec.app01.client.utils;

public interface ReturnValueFunction<T> {
	T apply();
}
