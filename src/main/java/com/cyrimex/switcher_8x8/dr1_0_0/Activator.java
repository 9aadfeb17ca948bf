/*
 * Bundle activator with an empty body; all its behavior is inherited from ModuleActivator.
 */
package com.cyrimex.switcher_8x8.dr1_0_0;

import com.evvato.duet.devicesdk.base.ModuleActivator;

public class Activator extends ModuleActivator
{
}
