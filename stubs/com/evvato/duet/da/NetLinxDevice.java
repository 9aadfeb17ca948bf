// Stand-in for the host: the runtime's handle on the module's device. Nothing of it is called.
package com.evvato.duet.da;

public class NetLinxDevice
{
}
