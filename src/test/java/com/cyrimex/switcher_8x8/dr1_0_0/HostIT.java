/*
 * Starts a SwitcherStandIn device on a free port in a daemon thread and waits for its listening
 * line before loading the module. The test then points the module at that port. It passes once the
 * module reports itself online with its data initialized, and stops the framework whatever the
 * outcome.
 */
package com.cyrimex.switcher_8x8.dr1_0_0;

import com.evvato.duet.devicesdk.Switcher;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

import standin.device.SwitcherStandIn;
import standin.host.HostExample;

/** The start as the host does it: Felix installs and starts the packaged bundle from target/. */
class HostIT
{
	@Test
	void bundleRegistersTheModuleWhichComesUp() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		TestPeer.clearOutput();
		Thread device = new Thread(() -> {
			try
			{
				SwitcherStandIn.main(new String[] {String.valueOf(port)});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		device.setDaemon(true);
		device.start();
		TestPeer.await(() -> TestPeer.output().contains("device: listening on port " + port));

		Framework framework = HostExample.startFramework();
		try
		{
			Switcher module = HostExample.startModule(framework);
			module.setProperty("IP_Address", "127.0.0.1");
			module.setProperty("Port", String.valueOf(port));
			// The activator built the module with empty properties, so address and port are set
			// only now, ahead of reinitialize.
			module.reinitialize();
			TestPeer.await(() -> module.isDeviceOnLine() && module.isDataInitialized());
		}
		finally
		{
			framework.stop();
			framework.waitForStop(5000);
		}
	}
}
