/*
 * A callback that takes a V value and returns a T.
 */
package com.ibm.tenant;

public interface ParameterizedRunnable<T, V> {
	public T run(V obj);
}
