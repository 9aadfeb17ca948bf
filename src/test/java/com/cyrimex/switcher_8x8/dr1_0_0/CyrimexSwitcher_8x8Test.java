/*
 * Checks the module against a TestPeer on loopback by two outputs: the command lines the peer
 * receives, and the "host:" lines the host classes print to standard output, which TestPeer
 * captures and counts. Socket tests first call connect, which waits for the module's ?STATUS, then
 * send device text or call the module. Parsing and scaling tests hand text straight to
 * handleReceive with no socket. The capture is emptied before each test, so counts start from
 * nothing.
 */
package com.cyrimex.switcher_8x8.dr1_0_0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvato.duet.da.NetLinxDevice;
import com.evvato.duet.devicesdk.type.SwitchLevel;
import com.evvato.duet.tools.net.tcp.dr1_0_0.SocketConnection;

import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CyrimexSwitcher_8x8Test
{
	@BeforeEach
	void clear()
	{
		TestPeer.clearOutput();
	}

	/** The module as the host builds it, pointed at the peer; returns once it has asked for status. */
	private static CyrimexSwitcher_8x8 connect(TestPeer peer) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("IP_Address", "127.0.0.1");
		props.setProperty("Port", String.valueOf(peer.port()));
		CyrimexSwitcher_8x8 module = new CyrimexSwitcher_8x8(null, new NetLinxDevice(), props);
		assertEquals("?STATUS", peer.next());
		return module;
	}

	private static void receive(CyrimexSwitcher_8x8 module, String text)
	{
		module.handleReceive(text.length(), text.getBytes());
	}

	@Test
	void connectsAndTakesInTheStatus() throws Exception
	{
		try (TestPeer peer = new TestPeer())
		{
			CyrimexSwitcher_8x8 module = connect(peer);
			assertTrue(module.isDeviceOnLine());
			StringBuilder status = new StringBuilder();
			// Output n is routed from input 9 - n, so output 1 reports input 8 and output 8
			// reports input 1; volume 50 and gain 100 are on the device's 0..100 scale.
			for (int n = 1; n <= 8; n++)
				status.append("OUTPUT-" + n + "," + (9 - n) + "\r\nVOLUME-" + n + ",50\r\nGAIN-" + n + ",100\r\n");
			for (int n = 1; n <= 8; n++)
				status.append("MUTE-" + n + "," + (n % 2) + "\r\n");
			peer.send(status.toString());

			// Each report comes once as received and once more from the refresh at MUTE-8, which
			// ends with output 8.
			TestPeer.await(() -> TestPeer.count("host: switch input 1 outputs [8] level ALL") == 2);
			assertTrue(module.isDataInitialized());
			assertEquals(2, TestPeer.count("host: online true"));
			assertEquals(2, TestPeer.count("host: data initialized true"));
			assertEquals(2, TestPeer.count("host: switch input 8 outputs [1] level ALL"));
			// Device values are reported on 0..255: volume 50 gives 127.5, reported as 128, and
			// gain 100 gives 255; channel 5 is muted because 5 % 2 is 1.
			assertEquals(2, TestPeer.count("host: volume 3 level 128"));
			assertEquals(2, TestPeer.count("host: gain 4 level 255"));
			assertEquals(2, TestPeer.count("host: mute 5 true"));
		}
	}

	@Test
	void switchSendsOutputThenInput() throws Exception
	{
		try (TestPeer peer = new TestPeer())
		{
			CyrimexSwitcher_8x8 module = connect(peer);
			// The output comes first in the command, so input 3 to output 5 sends OUTPUT-5,3, and
			// an array sends one such line per output, in order.
			module.switchInputToOutput(SwitchLevel.ALL, 3, 5);
			assertEquals("OUTPUT-5,3", peer.next());
			module.switchInputToOutput(SwitchLevel.ALL, 4, new int[] {1, 2});
			assertEquals("OUTPUT-1,4", peer.next());
			assertEquals("OUTPUT-2,4", peer.next());
		}
	}

	@Test
	void levelsAreScaledAndOutOfRangeSendsNothing() throws Exception
	{
		try (TestPeer peer = new TestPeer())
		{
			CyrimexSwitcher_8x8 module = connect(peer);
			// 128 of 0..255 becomes 50 of 0..100; the 256 and -1 below send nothing, as the next
			// line received is the GAIN-3 command.
			module.getVolumeComponent(2).setVolume(128);
			assertEquals("VOLUME-2,50", peer.next());
			module.getGainComponent(1).setGain(256);
			module.getVolumeComponent(1).setVolume(-1);
			module.getGainComponent(3).setGain(128);
			assertEquals("GAIN-3,50", peer.next());
			module.getVolumeComponent(8).setVolumeMuteOn(true);
			module.getVolumeComponent(8).setVolumeMuteOn(false);
			assertEquals("MUTE-8,1", peer.next());
			assertEquals("MUTE-8,0", peer.next());
		}
	}

	@Test
	void feedbackRules()
	{
		CyrimexSwitcher_8x8 module = new CyrimexSwitcher_8x8(null, new NetLinxDevice(), new Properties());
		// The same report twice gives one host line, because an unchanged route is not reported
		// again.
		receive(module, "OUTPUT-5,3\r\nOUTPUT-5,3\r\n");
		assertEquals(1, TestPeer.count("host: switch input 3 outputs [5] level ALL"));

		// A fragment without CRLF is held, not handled, until the rest of the line arrives.
		receive(module, "VOLU");
		assertEquals(0, TestPeer.count("Received: VOLU"));
		receive(module, "ME-5,50\r\n");
		assertEquals(1, TestPeer.count("host: volume 5 level 128"));

		// Refresh repeats the known route of output 5 and reports input 0 for every output never
		// reported.
		module.refresh();
		assertEquals(2, TestPeer.count("host: switch input 3 outputs [5] level ALL"));
		for (int output : new int[] {1, 2, 3, 4, 6, 7, 8})
			assertEquals(1, TestPeer.count("host: switch input 0 outputs [" + output + "] level ALL"));
	}

	@Test
	void timeoutOrCloseGoesOfflineAndConnectsAgain() throws Exception
	{
		try (TestPeer peer = new TestPeer())
		{
			CyrimexSwitcher_8x8 module = connect(peer);
			// A TIMEOUT status takes the module offline and opens a second connection, which again
			// starts with ?STATUS; a peer-side close does the same.
			module.handleSocketStatus(SocketConnection.TIMEOUT);
			assertEquals(1, TestPeer.count("host: online false"));
			assertEquals("?STATUS", peer.next());
			assertEquals(2, peer.connections());
			assertTrue(module.isDeviceOnLine());

			peer.closeClient();
			assertEquals("?STATUS", peer.next());
			assertEquals(2, TestPeer.count("host: online false"));
			assertEquals(3, peer.connections());
			TestPeer.await(module::isDeviceOnLine);
		}
	}

	@Test
	void rules()
	{
		assertEquals(49200, NXHelper.ATOI("49200"));
		assertEquals(-7, NXHelper.ATOI("x-7,3"));
		// The '-' here is not directly before the first digit, so the result is positive, and
		// reading stops at c.
		assertEquals(12, NXHelper.ATOI("a-b12c3"));
		assertEquals(0, NXHelper.ATOI("none"));

		CyrimexSwitcher_8x8 module = new CyrimexSwitcher_8x8(null, new NetLinxDevice(), new Properties());
		// Arguments are value, input low, input high, output low, output high: 10 is the top of
		// 5..10 and gives 30, 5 the bottom gives 20, and 7 lies 2/5 along, giving 40 of 0..100.
		assertEquals(30, module.fnScaleRange(10, 5, 10, 20, 30));
		assertEquals(50, module.fnScaleRange(128, 0, 255, 0, 100));
		assertEquals(128, module.fnScaleRange(50, 0, 100, 0, 255));
		assertEquals(40, module.fnScaleRange(7, 5, 10, 0, 100));
		assertEquals(20, module.fnScaleRange(5, 5, 10, 20, 30));
	}
}
