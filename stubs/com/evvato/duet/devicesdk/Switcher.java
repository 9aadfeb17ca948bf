// Stand-in for the host: the base of a switcher module. It holds the module's properties and reports
// each event the module hands to the host as one line on standard output.
package com.evvato.duet.devicesdk;

import com.evvato.duet.da.NetLinxDevice;
import com.evvato.duet.devicesdk.base.ModuleComponentEvent;
import com.evvato.duet.devicesdk.component.IGainComponent;
import com.evvato.duet.devicesdk.component.IVolumeComponent;
import com.evvato.duet.devicesdk.component.SwitcherComponentEvent;
import com.evvato.duet.devicesdk.type.SwitchLevel;

import java.util.Properties;

import org.osgi.framework.BundleContext;

public abstract class Switcher implements IGainComponent, IVolumeComponent
{
	private final Properties properties;

	public Switcher(BundleContext context, NetLinxDevice device, Properties properties)
	{
		this.properties = properties;
		// As a host sets a device up.
		doAddNetLinxDeviceListeners();
		doNetLinxDeviceInitialization();
	}

	public String getProperty(String name)
	{
		return properties.getProperty(name);
	}

	public String getProperty(String name, String defaultValue)
	{
		return properties.getProperty(name, defaultValue);
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void log(int level, String msg)
	{
		System.out.println("host: log " + level + " " + msg);
	}

	protected void processDeviceOnLineEvent(ModuleComponentEvent event)
	{
		System.out.println("host: online " + event.getState());
	}

	protected void processDataInitializedEvent(ModuleComponentEvent event)
	{
		System.out.println("host: data initialized " + event.getState());
	}

	protected void processSwitchEvent(SwitcherComponentEvent event)
	{
		System.out.println("host: switch " + event);
	}

	public void setGain(int level)
	{
		getGainComponent(1).setGain(level);
	}

	public void setVolume(int level)
	{
		getVolumeComponent(1).setVolume(level);
	}

	public void setVolumeMuteOn(boolean state)
	{
		getVolumeComponent(1).setVolumeMuteOn(state);
	}

	protected abstract void doAddNetLinxDeviceListeners();

	protected abstract boolean doNetLinxDeviceInitialization();

	public abstract IGainComponent getGainComponent(int index);

	public abstract int getGainComponentCount();

	public abstract IVolumeComponent getVolumeComponent(int index);

	public abstract int getVolumeComponentCount();

	public abstract void switchInputToOutput(SwitchLevel level, int input, int output);

	public abstract void switchInputToOutput(SwitchLevel level, int input, int[] outputs);

	public abstract void reinitialize();

	public abstract void refresh();

	public abstract boolean isDeviceOnLine();

	public abstract boolean isDataInitialized();
}
