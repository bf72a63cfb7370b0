// Stand-in for the surrogate host's API: what the host offers an activated adapter.
package com.sun.jini.madison;

import java.io.InputStream;
import java.security.Permission;

import net.jini.surrogate.SurrogateCreationException;

public interface AdapterContext {

	// Registers the surrogate whose JAR is the next length bytes of jar.
	public SurrogateID registerSurrogate(InputStream jar, int length, Object interconnectContext,
			Permission[] permissions) throws RegistrationDisabledException, SurrogateCreationException;

	public void deactivateSurrogate(SurrogateID id);
}
