// Small replacement for the outside library espoto client (CallbackResponse), which cannot be had here.
package com.espoto.client.callbacks;

public interface CallbackResponse<T> {
	void call(T response);
}
