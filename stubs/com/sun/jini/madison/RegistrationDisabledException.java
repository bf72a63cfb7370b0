// Stand-in for the surrogate host's API: registration is off at the host.
package com.sun.jini.madison;

public class RegistrationDisabledException extends Exception {

	public RegistrationDisabledException(String message) {
		super(message);
	}
}
