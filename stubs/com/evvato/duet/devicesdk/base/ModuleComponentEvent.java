// Stand-in for the host: a state change (online, data initialized) that a module reports.
package com.evvato.duet.devicesdk.base;

public class ModuleComponentEvent
{
	private final boolean state;

	public ModuleComponentEvent(Object source, boolean state, int index)
	{
		this.state = state;
	}

	public boolean getState()
	{
		return state;
	}
}
