// Stand-in for the host: keeps a gain level and reports it to the host as a line on standard output.
package com.evvato.duet.devicesdk.component;

public abstract class GainComponentImpl implements IGainComponent
{
	private final int index;
	private Integer level;

	public GainComponentImpl(IGainComponent caller, int index)
	{
		this.index = index;
	}

	public int getGainComponentIndex()
	{
		return index;
	}

	public void updateGain(int level)
	{
		this.level = level;
		refresh();
	}

	public void refresh()
	{
		if (level != null)
			System.out.println("host: gain " + index + " level " + level);
	}

	public void reinitialize()
	{
		level = null;
	}
}
