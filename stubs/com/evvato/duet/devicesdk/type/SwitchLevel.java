// Stand-in for the host: the level a switch applies to.
package com.evvato.duet.devicesdk.type;

public enum SwitchLevel
{
	ALL
}
