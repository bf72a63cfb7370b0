/*
 * Exercises the adapter the way the surrogate host drives it: each test activates an adapter
 * against a recording host context, raises or withholds the fake device socket, then waits for
 * registrations, keep-alive calls and deactivations to show up in the recording lists. The adapter
 * reports from its own threads, so `add` and `awaitSize` synchronize on the test instance and use
 * wait and notify to hand results back. A deactivated adapter cannot be activated again, so a test
 * that needs another activation builds a new `AXISAdapterImpl`. `tearDown` deactivates only the
 * last adapter created.
 */
package axis.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jini.madison.AdapterContext;
import com.sun.jini.madison.SurrogateID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.jini.discovery.DiscoveryPermission;
import net.jini.surrogate.KeepAliveHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Drives the adapter as the host does, through a context that records what the adapter asks of it.
// A listener on 127.0.0.1 port 80 stands in for the AXIS device.
public class AXISAdapterImplTest {

	/**
	 * An absolute path; `surrogateJar` creates a one-entry JAR there if none exists, so
	 * registration has something to send.
	 */
	private static final File JAR = new File("/jini_surr_madison1_0/lib/axis_surrogate.jar");

	private final List registered = new ArrayList(); // each an Object[] {length, context, permissions, id, jar}
	/**
	 * Each entry is a `SurrogateID` that the adapter asked the host to deactivate.
	 */
	private final List deactivated = new ArrayList();
	/**
	 * Each entry is a `Long` period passed to a test handler's `keepAlive`.
	 */
	private final List keepAlives = new ArrayList();
	private final AdapterContext host = new AdapterContext() {
		public SurrogateID registerSurrogate(InputStream jar, int length, Object context, Permission[] permissions) {
			SurrogateID id = new SurrogateID();
			// The permissions are wrapped as a list so tests can call `contains`, and the stream
			// is kept so a test can check that the adapter closed it.
			add(registered, new Object[] {Integer.valueOf(length), context, Arrays.asList(permissions), id, jar});
			return id;
		}

		public void deactivateSurrogate(SurrogateID id) {
			add(deactivated, id);
		}
	};
	private AXISAdapterImpl adapter;
	private ServerSocket device;

	@BeforeClass
	public static void surrogateJar() throws IOException {
		// Sets the address the adapter looks at for the device, matching where `deviceUp` listens.
		System.setProperty("axis.hostIP", "127.0.0.1");
		if (!JAR.exists()) {
			JAR.getParentFile().mkdirs();
			JarOutputStream out = new JarOutputStream(new FileOutputStream(JAR));
			out.putNextEntry(new JarEntry("surrogate.txt"));
			out.close();
		}
	}

	@Before
	public void setUp() throws IOException {
		adapter = new AXISAdapterImpl();
	}

	@After
	public void tearDown() throws IOException {
		adapter.deactivate();
		deviceDown();
	}

	@Test
	public void activationRegistersTheSurrogateOnlyWhileTheDeviceIsUp() throws Exception {
		adapter.activate(host);
		// Gives the adapter a second to act; with no device listening, no registration should
		// appear.
		Thread.sleep(1000);
		assertEquals(0, registered.size());
		adapter.deactivate();

		deviceUp();
		File away = new File(JAR.getPath() + ".away");
		// Moves the JAR aside so that only a missing JAR blocks registration while the device is
		// up.
		assertTrue(JAR.renameTo(away));
		try {
			adapter = new AXISAdapterImpl();
			adapter.activate(host);
			Thread.sleep(1000);
			assertEquals(0, registered.size()); // no surrogate JAR
		} finally {
			// Restores the JAR in `finally` so later tests still find it.
			away.renameTo(JAR);
		}
		adapter.deactivate();

		adapter = new AXISAdapterImpl();
		adapter.activate(host);
		Object[] registration = awaitRegistration();
		// The registered length must equal the whole file's size.
		assertEquals(Integer.valueOf((int)JAR.length()), registration[0]);
		assertTrue(((List)registration[2]).contains(new DiscoveryPermission("*")));
	}

	@Test
	public void registrationFollowsTheSwitch() throws Exception {
		deviceUp();
		adapter.setRegistrationEnabled(true);
		// Enabling registration before activation does not stick.
		assertFalse(adapter.isRegistrationEnabled());
		// The two-argument activation starts with registration off, so nothing registers until the
		// switch is turned on.
		adapter.activate(host, false);
		Thread.sleep(1000);
		assertEquals(0, registered.size());
		adapter.setRegistrationEnabled(true);
		// Waits up to 12 s, long enough for the adapter's next run to notice the switch.
		awaitSize(registered, 1, 12000);
		Thread.sleep(11000); // the next run finds the surrogate registered
		assertEquals(1, registered.size());
		try {
			((InputStream)((Object[])registered.get(0))[4]).read();
			fail("the surrogate JAR was left open");
		} catch (IOException e) {
		}
	}

	@Test
	public void keepAliveCallsTheHandlerAndDeactivatesTheSurrogateWhenItThrows() throws Exception {
		Object[] registration = keptAliveRegistration();
		AXISInterconnectContext context = (AXISInterconnectContext)registration[1];
		assertEquals(0, deactivated.size());

		context.setKeepAliveHandler(handler(true));
		awaitSize(deactivated, 1, 2000);
		// The adapter must deactivate the same id that the host returned at registration.
		assertEquals(registration[3], deactivated.get(0));
		Thread.sleep(200); // the context is dropped just after its surrogate's deactivation
		try {
			context.setKeepAliveHandler(handler(false));
			fail("a dropped context took a handler");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void deactivationEndsTheSurrogatesAndTheAdapter() throws Exception {
		Object[] registration = keptAliveRegistration();
		AXISInterconnectContext context = (AXISInterconnectContext)registration[1];
		try {
			adapter.activate(host);
			fail("an active adapter was activated again");
		} catch (IllegalStateException e) {
		}

		adapter.deactivate();
		// Deactivating the adapter must also deactivate its one registered surrogate.
		awaitSize(deactivated, 1, 2000);
		assertEquals(registration[3], deactivated.get(0));
		adapter.deactivate();
		Thread.sleep(500);
		// A second `deactivate` must not deactivate the surrogate again.
		assertEquals(1, deactivated.size());
		try {
			context.setKeepAliveHandler(handler(false));
			fail("a terminated context took a handler");
		} catch (IllegalStateException e) {
		}
		try {
			adapter.activate(host);
			fail("a deactivated adapter was activated");
		} catch (IllegalStateException e) {
		}
		try {
			new AXISAdapterImpl().activate(null);
			fail("activated with no context");
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Builds a handler that records each period; with `deviceGone` it throws as a vanished device
	 * would.
	 */
	private KeepAliveHandler handler(final boolean deviceGone) {
		return new KeepAliveHandler() {
			public void keepAlive(long period) throws IOException {
				add(keepAlives, Long.valueOf(period));
				if (deviceGone) {
					throw new IOException("device gone");
				}
			}
		};
	}

	// Activates with the device up, and sets a handler on the first surrogate's context that returns.
	private Object[] keptAliveRegistration() throws Exception {
		deviceUp();
		adapter.activate(host);
		Object[] registration = awaitRegistration();
		((AXISInterconnectContext)registration[1]).setKeepAliveHandler(handler(false));
		awaitSize(keepAlives, 1, 2000);
		return registration;
	}

	// Waits for the first registration, and for the adapter to give its context the id.
	private Object[] awaitRegistration() throws InterruptedException {
		// Registration alone is not enough, because the adapter gives the context its id only
		// after `registerSurrogate` returns. So this also polls the context's id for up to 2 s.
		awaitSize(registered, 1, 3000);
		Object[] registration = (Object[])registered.get(0);
		long end = System.currentTimeMillis() + 2000;
		while (((AXISAdapterImpl.AXISInterconnectContextImpl)registration[1]).id == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return registration;
	}

	private synchronized void add(List list, Object item) {
		list.add(item);
		// Wakes any `awaitSize` blocked on this object.
		notifyAll();
	}

	private synchronized void awaitSize(List list, int size, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Recomputes the remaining time after each wakeup, so a notify for an unrelated list does
		// not reset the deadline. For example, with 2000 ms and a wakeup after 500 ms, it waits
		// again for 1500 ms.
		for (long left = millis; list.size() < size && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
		// Fails with the timeout if the list never grew enough.
		assertTrue("waited " + millis + " ms for " + size + " entries", list.size() >= size);
	}

	private void deviceUp() throws IOException {
		// A listener on port 80 of the loopback address stands in for a reachable device.
		device = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
	}

	private void deviceDown() throws IOException {
		// `device` is still null in tests that never raised it.
		if (device != null) {
			device.close();
		}
	}
}
