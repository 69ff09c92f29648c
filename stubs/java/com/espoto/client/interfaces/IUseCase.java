// Small replacement for the outside library espoto client (IUseCase), which cannot be had here.
package com.espoto.client.interfaces;

/** A server call; its path is appended to the server's base URL. */
public interface IUseCase {
	String getPath();
}
