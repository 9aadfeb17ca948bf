// Stand-in for the host: a switch that a module reports, handed out by SwitcherComponentEventObjectPool.
package com.evvato.duet.devicesdk.component;

import com.evvato.duet.devicesdk.type.SwitchLevel;

import java.util.Arrays;

public class SwitcherComponentEvent
{
	SwitchLevel level;
	int input;
	int[] outputs;
	int port;

	public String toString()
	{
		return "input " + input + " outputs " + Arrays.toString(outputs) + " level " + level;
	}
}
