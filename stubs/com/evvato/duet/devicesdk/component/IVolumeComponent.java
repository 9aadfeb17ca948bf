// Stand-in for the host: what the host calls on a volume component.
package com.evvato.duet.devicesdk.component;

public interface IVolumeComponent
{
	void setVolume(int level);

	void setVolumeMuteOn(boolean state);
}
