// Stand-in for the surrogate host's API: the surrogate's check that its device is still there.
package net.jini.surrogate;

import java.io.IOException;

public interface KeepAliveHandler {

	// Throws when the device is gone.
	public void keepAlive(long period) throws IOException;
}
