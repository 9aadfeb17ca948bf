// Stand-in for the host: brings a module bundle up. It creates the class named by the bundle's
// Module-Class header and registers it as a Switcher service.
package com.evvato.duet.devicesdk.base;

import com.evvato.duet.da.NetLinxDevice;
import com.evvato.duet.devicesdk.Switcher;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ModuleActivator implements BundleActivator
{
	private ServiceRegistration<?> registration;

	public void start(BundleContext context) throws Exception
	{
		String name = context.getBundle().getHeaders().get("Module-Class");
		Object module = context.getBundle().loadClass(name)
			.getConstructor(BundleContext.class, NetLinxDevice.class, Properties.class)
			.newInstance(context, new NetLinxDevice(), new Properties());
		registration = context.registerService(Switcher.class.getName(), module, null);
	}

	public void stop(BundleContext context)
	{
		registration.unregister();
	}
}
