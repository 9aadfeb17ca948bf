// Host example, the host's part and no more: starts Apache Felix with the host stand-in's packages,
// installs and starts the module's bundle from target/, takes the module from the service registry,
// hands it the NAME=VALUE properties given as arguments and turns typed lines into calls on it.
package standin.host;

import com.evvato.duet.devicesdk.Switcher;
import com.evvato.duet.devicesdk.type.SwitchLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

public class HostExample
{
	public static final String BUNDLE = "target/switcher-8x8.jar";
	private static final String USAGE = "usage: switch <input> <output>... | gain <n> <level> | "
		+ "volume <n> <level> | mute <n> on|off | refresh | reinit | quit";

	public static Framework startFramework() throws Exception
	{
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", "target/felix-cache");
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.system.packages.extra", "com.evvato.duet.da,"
			+ "com.evvato.duet.devicesdk,com.evvato.duet.devicesdk.base,"
			+ "com.evvato.duet.devicesdk.component,com.evvato.duet.devicesdk.type");
		Framework framework = new Felix(config);
		framework.start();
		return framework;
	}

	public static Switcher startModule(Framework framework) throws Exception
	{
		BundleContext context = framework.getBundleContext();
		context.installBundle(new File(BUNDLE).toURI().toString()).start();
		return (Switcher)context.getService(context.getServiceReference(Switcher.class.getName()));
	}

	public static void main(String[] args) throws Exception
	{
		Framework framework = startFramework();
		Switcher module = startModule(framework);
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			module.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		module.reinitialize();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit"))
		{
			String[] word = line.trim().split("\\s+");
			try
			{
				if (!call(module, word))
					System.out.println(USAGE);
			}
			catch (RuntimeException e)
			{
				System.out.println(USAGE);
			}
		}
		framework.stop();
		framework.waitForStop(5000);
		System.exit(0);
	}

	private static boolean call(Switcher module, String[] word)
	{
		switch (word[0] + "/" + word.length)
		{
			case "switch/3":
				module.switchInputToOutput(SwitchLevel.ALL, Integer.parseInt(word[1]), Integer.parseInt(word[2]));
				return true;
			case "gain/3":
				module.getGainComponent(Integer.parseInt(word[1])).setGain(Integer.parseInt(word[2]));
				return true;
			case "volume/3":
				module.getVolumeComponent(Integer.parseInt(word[1])).setVolume(Integer.parseInt(word[2]));
				return true;
			case "mute/3":
				if (!word[2].equals("on") && !word[2].equals("off"))
					return false;
				module.getVolumeComponent(Integer.parseInt(word[1])).setVolumeMuteOn(word[2].equals("on"));
				return true;
			case "refresh/1":
				module.refresh();
				return true;
			case "reinit/1":
				module.reinitialize();
				return true;
		}
		if (!word[0].equals("switch") || word.length < 3)
			return false;
		int[] outputs = new int[word.length - 2];
		for (int i = 0; i < outputs.length; i++)
			outputs[i] = Integer.parseInt(word[i + 2]);
		module.switchInputToOutput(SwitchLevel.ALL, Integer.parseInt(word[1]), outputs);
		return true;
	}
}
