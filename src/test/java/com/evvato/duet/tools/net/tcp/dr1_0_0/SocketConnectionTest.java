/*
 * Checks SocketConnection against TestPeer servers on loopback, through a listener that only
 * records the statuses reported to it. The first test provokes three failure statuses in turn: a
 * refused connect, a peer that closes, and a timeout. The second checks that writeQueued holds
 * messages back while write does not, and what lets a held message out. Each block disposes its
 * connection before the next one starts.
 */
package com.evvato.duet.tools.net.tcp.dr1_0_0;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyrimex.switcher_8x8.dr1_0_0.TestPeer;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SocketConnectionTest
{
	/**
	 * A copy-on-write list, as the connection's thread adds statuses while the test thread polls
	 * them.
	 */
	private final List<Integer> statuses = new CopyOnWriteArrayList<>();

	private final SocketConnectionListener listener = new SocketConnectionListener()
	{
		public void handleReceive(int size, byte[] data)
		{
		}

		public void handleSocketStatus(int status)
		{
			statuses.add(status);
		}
	};

	private SocketConnection connect(int port)
	{
		SocketConnection connection = new SocketConnection("127.0.0.1", port, 100, listener);
		connection.connect();
		return connection;
	}

	@Test
	void failedConnectClosedAndTimeoutAreReported() throws Exception
	{
		// The port is found free and then released, so nothing listens there and the connect
		// fails.
		int unused;
		try (ServerSocket free = new ServerSocket(0))
		{
			unused = free.getLocalPort();
		}
		SocketConnection connection = connect(unused);
		TestPeer.await(() -> statuses.contains(SocketConnection.FAILED_CONNECT));
		connection.dispose();

		try (TestPeer peer = new TestPeer())
		{
			connection = connect(peer.port());
			TestPeer.await(() -> peer.connections() == 1);
			peer.closeClient();
			TestPeer.await(() -> statuses.contains(SocketConnection.CLOSED));
			connection.dispose();
		}

		try (TestPeer peer = new TestPeer())
		{
			connection = connect(peer.port());
			connection.setTimeout(200);
			TestPeer.await(() -> statuses.contains(SocketConnection.TIMEOUT));
			connection.dispose();
		}
	}

	@Test
	void writeQueuedHoldsUntilOkToSendOrFlushOrReconnect() throws Exception
	{
		try (TestPeer peer = new TestPeer())
		{
			SocketConnection connection = connect(peer.port());
			TestPeer.await(connection::isConnected);
			// The first queued message goes out at once and the second is held, while write sends
			// 3 straight past it.
			connection.writeQueued("1\n".getBytes());
			connection.writeQueued("2\n".getBytes());
			connection.write("3\n".getBytes());
			assertEquals("1", peer.next());
			assertEquals("3", peer.next());

			// The socket thread sends the held message once OK and after its read returns.
			connection.setOKtoSendTrue();
			peer.send("x");
			assertEquals("2", peer.next());

			connection.writeQueued("4\n".getBytes());
			// flushQueue(true) sends the held 4 with no further setOKtoSendTrue and no incoming
			// data.
			connection.flushQueue(true);
			assertEquals("4", peer.next());
			connection.dispose();
		}

		// A message still queued when a read times out waits for the next connection.
		try (TestPeer peer = new TestPeer())
		{
			SocketConnection connection = new SocketConnection("127.0.0.1", peer.port(), 100, listener, 500);
			connection.connect();
			TestPeer.await(connection::isConnected);
			connection.writeQueued("1\n".getBytes());
			connection.writeQueued("2\n".getBytes());
			connection.setOKtoSendTrue();
			assertEquals("1", peer.next());
			TestPeer.await(() -> statuses.contains(SocketConnection.TIMEOUT));
			connection.connect();
			TestPeer.await(() -> peer.connections() == 2);
			peer.send("x");
			assertEquals("2", peer.next());
			connection.dispose();
		}
	}
}
