// Small replacement for the outside library espoto client (ErrorResponse), which cannot be had here.
package com.espoto.client.responses;

import com.espoto.client.interfaces.Response;

/** A failed request: the HTTP status (0 = no connection) and a message. */
public class ErrorResponse implements Response {

	private final int code;
	private final String message;

	public ErrorResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "ErrorResponse{" + code + ", " + message + "}";
	}
}
