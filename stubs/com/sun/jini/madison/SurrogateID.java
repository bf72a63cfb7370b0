// Stand-in for the surrogate host's API: the id that the host gives each surrogate it registers.
package com.sun.jini.madison;

public class SurrogateID {

	private static int count = 0;
	private final int number;

	public SurrogateID() {
		synchronized (SurrogateID.class) {
			number = ++count;
		}
	}

	public String toString() {
		return "surrogate-" + number;
	}
}
