package com.cyrimex.switcher_8x8.dr1_0_0;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a TCP peer on loopback that records the lines it receives and sends text to its
 * latest connection, and a copy of standard output, where the host stand-in reports.
 */
public class TestPeer implements AutoCloseable
{
	private static final StringBuffer OUTPUT = new StringBuffer();

	static
	{
		PrintStream real = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				real.write(b);
				OUTPUT.append((char)b);
			}
		}, true));
	}

	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private volatile Socket client;
	private volatile int connections;

	public TestPeer() throws IOException
	{
		Thread accept = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket socket = server.accept();
					client = socket;
					connections++;
					new Thread(() -> read(socket)).start();
				}
			}
			catch (IOException closed)
			{
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void read(Socket socket)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (String line; (line = in.readLine()) != null; )
				lines.add(line);
		}
		catch (IOException closed)
		{
		}
	}

	public int port()
	{
		return server.getLocalPort();
	}

	public int connections()
	{
		return connections;
	}

	/** The next line received, waiting up to 15 seconds. */
	public String next() throws InterruptedException
	{
		String line = lines.poll(15, TimeUnit.SECONDS);
		assertNotNull(line, "no line received");
		return line;
	}

	public void send(String text) throws IOException
	{
		OutputStream out = client.getOutputStream();
		out.write(text.getBytes());
		out.flush();
	}

	public void closeClient() throws IOException
	{
		client.close();
	}

	/** Stops accepting; the latest connection stays open, so its module does not connect again. */
	public void close() throws IOException
	{
		server.close();
	}

	public static String output()
	{
		return OUTPUT.toString();
	}

	public static void clearOutput()
	{
		OUTPUT.setLength(0);
	}

	/** How often the line stands whole in standard output. */
	public static int count(String line)
	{
		return (int)output().lines().filter(line::equals).count();
	}

	/** Polls the condition every 20 ms for up to 15 seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
				fail("condition not met within 15 s");
		}
	}
}
