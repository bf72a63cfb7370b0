package axis.adapter;

import net.jini.surrogate.KeepAliveHandler;

/*
 * The interconnect context that the adapter hands the host with each AXIS surrogate.
 */
public interface AXISInterconnectContext {

	// Starts calling the surrogate's keep-alive handler; null stops it.
	public void setKeepAliveHandler(KeepAliveHandler handler);
}
