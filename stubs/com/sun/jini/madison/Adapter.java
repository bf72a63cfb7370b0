// Stand-in for the surrogate host's API: the plug-in that the host loads and drives.
package com.sun.jini.madison;

public interface Adapter {

	public void activate(AdapterContext adapterContext);

	public void deactivate();

	public void setRegistrationEnabled(boolean registrationEnabled);

	// Tells the adapter that the host has deactivated one of its surrogates.
	public void surrogateDeactivated(SurrogateID id);
}
