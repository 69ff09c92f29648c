// Small replacement for the outside library espoto client (Response), which cannot be had here.
package com.espoto.client.interfaces;

/** Marker for a parsed server reply. */
public interface Response {
}
