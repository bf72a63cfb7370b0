// Stand-in for the surrogate host's API: the host could not make a surrogate.
package net.jini.surrogate;

public class SurrogateCreationException extends Exception {

	public SurrogateCreationException(String message) {
		super(message);
	}
}
