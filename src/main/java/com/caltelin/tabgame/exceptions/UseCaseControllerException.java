package com.caltelin.tabgame.exceptions;

/** Thrown by a use case controller that cannot start its request. */
public class UseCaseControllerException extends Exception {

	public UseCaseControllerException(String message) {
		super(message);
	}

	public UseCaseControllerException(String message, Throwable cause) {
		super(message, cause);
	}
}
