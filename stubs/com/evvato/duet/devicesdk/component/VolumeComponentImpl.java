// Stand-in for the host: keeps a volume level and mute state and reports them to the host as lines on
// standard output.
package com.evvato.duet.devicesdk.component;

public abstract class VolumeComponentImpl implements IVolumeComponent
{
	private final int index;
	private Integer level;
	private Boolean mute;

	public VolumeComponentImpl(IVolumeComponent caller, int index)
	{
		this.index = index;
	}

	public int getVolumeComponentIndex()
	{
		return index;
	}

	public void updateVolume(int level)
	{
		this.level = level;
		System.out.println("host: volume " + index + " level " + level);
	}

	public void updateVolumeMute(boolean state)
	{
		mute = state;
		System.out.println("host: mute " + index + " " + state);
	}

	public void refresh()
	{
		if (level != null)
			updateVolume(level);
		if (mute != null)
			updateVolumeMute(mute);
	}

	public void reinitialize()
	{
		level = null;
		mute = null;
	}
}
