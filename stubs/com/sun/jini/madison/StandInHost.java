// Stand-in for the surrogate host: it loads and drives the AXIS adapter, and plays the part of
// each surrogate that the adapter registers. Lines on standard input: "off" and "on" switch
// registration; the end of input deactivates the adapter and exits.
package com.sun.jini.madison;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarInputStream;

import axis.adapter.AXISAdapterImpl;
import axis.adapter.AXISInterconnectContext;
import com.sun.jini.madison.util.HostResources;
import net.jini.surrogate.KeepAliveHandler;
import net.jini.surrogate.SurrogateCreationException;

public class StandInHost implements AdapterContext {

	private final Set surrogates = Collections.synchronizedSet(new HashSet());
	private volatile boolean registrationEnabled = true;
	private Adapter adapter;

	public static void main(String[] args) throws IOException {
		StandInHost host = new StandInHost();
		host.adapter = new AXISAdapterImpl();
		host.adapter.activate(host);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.equals("on") || line.equals("off")) {
				host.registrationEnabled = line.equals("on");
				host.adapter.setRegistrationEnabled(host.registrationEnabled);
			}
		}
		host.adapter.deactivate();
		System.exit(0);
	}

	public SurrogateID registerSurrogate(InputStream jar, int length, Object interconnectContext,
			Permission[] permissions) throws RegistrationDisabledException, SurrogateCreationException {
		if (!registrationEnabled) {
			throw new RegistrationDisabledException("registration is off");
		}
		byte[] bytes = new byte[length];
		try {
			new DataInputStream(jar).readFully(bytes);
			if (new JarInputStream(new ByteArrayInputStream(bytes)).getNextEntry() == null) {
				throw new IOException("not a JAR");
			}
		} catch (IOException e) {
			throw new SurrogateCreationException("surrogate JAR of " + length + " bytes: " + e);
		}
		final SurrogateID id = new SurrogateID();
		surrogates.add(id);
		System.out.println("host registered " + id + ": " + length + " bytes, permissions "
				+ Arrays.asList(permissions));
		final AXISInterconnectContext context = (AXISInterconnectContext)interconnectContext;
		// The surrogate starts once this call has returned and the adapter has given the context its id.
		HostResources.getInstance().scheduleTask(System.currentTimeMillis() + 1000, new Runnable() {
			public void run() {
				context.setKeepAliveHandler(new KeepAliveHandler() {
					public void keepAlive(long period) throws IOException {
						System.out.println("keepAlive of " + id);
						new Socket(System.getProperty("axis.hostIP"), 80).close();
					}
				});
			}
		});
		return id;
	}

	public void deactivateSurrogate(SurrogateID id) {
		if (surrogates.remove(id)) {
			System.out.println("host deactivated " + id);
			adapter.surrogateDeactivated(id);
		}
	}
}
