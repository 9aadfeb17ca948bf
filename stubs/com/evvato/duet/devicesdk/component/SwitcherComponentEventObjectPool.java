// Stand-in for the host: hands out switch events, reusing those given back.
package com.evvato.duet.devicesdk.component;

import com.evvato.duet.devicesdk.type.SwitchLevel;

import java.util.ArrayDeque;

public class SwitcherComponentEventObjectPool
{
	private final ArrayDeque<SwitcherComponentEvent> free = new ArrayDeque<>();

	public synchronized Object borrowObject(Object source, SwitchLevel level, int input, int[] outputs, int port)
	{
		SwitcherComponentEvent event = free.isEmpty() ? new SwitcherComponentEvent() : free.pop();
		event.level = level;
		event.input = input;
		event.outputs = outputs;
		event.port = port;
		return event;
	}

	public synchronized void returnObject(Object event)
	{
		free.push((SwitcherComponentEvent)event);
	}
}
