// Stand-in for the host: what the host calls on a gain component.
package com.evvato.duet.devicesdk.component;

public interface IGainComponent
{
	void setGain(int level);
}
