package com.caltelin.tabgame.model;

/** The password typed into the check-in password dialog. */
public class PasswordInformation {
	private final String password;

	public PasswordInformation(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
