// Small replacement for the outside library espoto core (callbacks), which cannot be had here.
package com.espoto.core.callbacks;

public interface CallbackAny<T> {
	void call(T value);
}
