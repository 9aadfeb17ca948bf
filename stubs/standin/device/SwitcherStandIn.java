// Stand-in for the device: a small TCP server that keeps the state of an 8x8 switcher (routed input,
// volume 0..100, gain 0..100 and mute 0/1 for 8 outputs and channels) and speaks the module's
// CRLF-terminated protocol. Every answer is read from that state.
package standin.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SwitcherStandIn
{
	private final int[] input = {1, 2, 3, 4, 5, 6, 7, 8};
	private final int[] volume = {50, 50, 50, 50, 50, 50, 50, 50};
	private final int[] gain = {50, 50, 50, 50, 50, 50, 50, 50};
	private final int[] mute = new int[8];

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 49200;
		SwitcherStandIn device = new SwitcherStandIn();
		try (ServerSocket server = new ServerSocket(port))
		{
			System.out.println("device: listening on port " + port);
			while (true)
			{
				Socket client = server.accept();
				new Thread(() -> device.serve(client)).start();
			}
		}
	}

	private void serve(Socket client)
	{
		System.out.println("device: connected " + client.getRemoteSocketAddress());
		try (client)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			OutputStream out = client.getOutputStream();
			String line;
			while ((line = in.readLine()) != null)
			{
				System.out.println("device <- " + line);
				String answer = answer(line.trim());
				if (answer.length() > 0)
				{
					System.out.println("device -> " + answer.trim().replace("\r\n", " "));
					out.write(answer.getBytes());
					out.flush();
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("device: " + e.getMessage());
		}
		System.out.println("device: connection closed");
	}

	synchronized String answer(String line)
	{
		if (line.equalsIgnoreCase("?STATUS"))
		{
			StringBuilder all = new StringBuilder();
			for (int n = 1; n <= 8; n++)
				all.append(state("OUTPUT", n));
			for (int n = 1; n <= 8; n++)
				all.append(state("VOLUME", n)).append(state("GAIN", n));
			for (int n = 1; n <= 8; n++)
				all.append(state("MUTE", n));
			return all.toString();
		}
		int dash = line.indexOf('-');
		int comma = line.indexOf(',', dash + 1);
		if (dash < 0 || comma < 0)
			return "";
		String cmd = line.substring(0, dash).toUpperCase();
		int n;
		int value;
		try
		{
			n = Integer.parseInt(line.substring(dash + 1, comma).trim());
			value = Integer.parseInt(line.substring(comma + 1).trim());
		}
		catch (NumberFormatException e)
		{
			return "";
		}
		int[] values = values(cmd);
		if (values == null || n < 1 || n > 8)
			return "";
		int max = cmd.equals("OUTPUT") ? 8 : cmd.equals("MUTE") ? 1 : 100;
		values[n - 1] = Math.max(cmd.equals("OUTPUT") ? 1 : 0, Math.min(max, value));
		return state(cmd, n);
	}

	private int[] values(String cmd)
	{
		switch (cmd)
		{
			case "OUTPUT": return input;
			case "VOLUME": return volume;
			case "GAIN": return gain;
			case "MUTE": return mute;
			default: return null;
		}
	}

	private String state(String cmd, int n)
	{
		return cmd + "-" + n + "," + values(cmd)[n - 1] + "\r\n";
	}
}
