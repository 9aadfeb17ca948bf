/*
 * Drives an eight-channel switcher over a TCP socket using short text commands, each ended by CR
 * LF. reinitialize() disposes any old socket, resets state and components, and reconnects using
 * the IP_Address and Port properties. On connect, a ?STATUS query is sent. handleReceive() then
 * splits replies into lines and parses OUTPUT, VOLUME, GAIN and MUTE messages into cached routes
 * and component levels. A MUTE reply for channel 8 while uninitialized marks data as initialized
 * and calls refresh(), which republishes online, initialized, gain, volume and route state. The
 * nested gain and volume components turn 0..255 levels into 0..100 device values and send them
 * through sendToDevice().
 */
package com.cyrimex.switcher_8x8.dr1_0_0;

import com.evvato.duet.da.NetLinxDevice;
import com.evvato.duet.devicesdk.Switcher;
import com.evvato.duet.devicesdk.base.ModuleComponentEvent;
import com.evvato.duet.devicesdk.component.GainComponentImpl;
import com.evvato.duet.devicesdk.component.IGainComponent;
import com.evvato.duet.devicesdk.component.IVolumeComponent;
import com.evvato.duet.devicesdk.component.SwitcherComponentEvent;
import com.evvato.duet.devicesdk.component.SwitcherComponentEventObjectPool;
import com.evvato.duet.devicesdk.component.VolumeComponentImpl;
import com.evvato.duet.devicesdk.type.SwitchLevel;
import com.evvato.duet.tools.net.tcp.dr1_0_0.SocketConnection;
import com.evvato.duet.tools.net.tcp.dr1_0_0.SocketConnectionListener;

import java.util.Properties;

import org.osgi.framework.BundleContext;

public class CyrimexSwitcher_8x8 extends Switcher implements SocketConnectionListener
{	
	/**
	 * Holds the value last published through setOnlineState(): set true on CONNECTED and false in
	 * reinitialize().
	 */
	private boolean bOnline = false;
	private boolean bInitialized = false;
	/**
	 * Last input routed to each of the eight outputs, indexed by output minus one; it starts at
	 * zero and is written only when a received route differs.
	 */
	private int[] swInput = new int[8];
	/**
	 * Single-element output list shared by handleReceive() and refresh(); slot 0 is overwritten
	 * before every switch event that uses it.
	 */
	private int[] swOutput = new int[1];
	/**
	 * Null until an IP_Address property exists; it is disposed and replaced on every
	 * reinitialize().
	 */
	private SocketConnection sock = null;
	/**
	 * Collects received text until a full CR LF line is present, so a line split across reads
	 * stays buffered until its end arrives.
	 */
	private StringBuffer sbRxMsg = new StringBuffer(50);
	
	private static final String EOL = "\r\n";
	
	/**
	 * The device uses 0..100 while components use 0..255 levels; fnScaleRange converts in both
	 * directions.
	 */
	private static final int MIN_VOL = 0;
	private static final int MAX_VOL = 100;
	private static final int MIN_VOL_LVL = 0;
	private static final int MAX_VOL_LVL = 255;
	private static final int MAX_VOLUMES = 8;	
	
	private static final int MIN_GAIN = 0;
	private static final int MAX_GAIN = 100;
	private static final int MIN_GAIN_LVL = 0;
	private static final int MAX_GAIN_LVL = 255;
	private static final int MAX_GAINS = 8;

	private VirtualGainComponent[] gain = new VirtualGainComponent[MAX_GAINS];
	private VirtualVolumeComponent[] volume = new VirtualVolumeComponent[MAX_VOLUMES];
	
	private SwitcherComponentEventObjectPool m_SwitcherComponentEventObjectPool = new SwitcherComponentEventObjectPool();
	
	/**
	 * Components are built with 1-based indices before reinitialize() runs, because reinitialize()
	 * resets every gain and volume slot and would hit null entries otherwise.
	 */
	public CyrimexSwitcher_8x8(BundleContext bctxt, NetLinxDevice nd, Properties props)
	{
		super(bctxt, nd, props);
		for(int i = 0; i < MAX_GAINS; i++)
		{
			gain[i] = new VirtualGainComponent(this, this, i+1);
		}
		
		for(int i = 0; i < MAX_VOLUMES; i++)
		{
			volume[i] = new VirtualVolumeComponent(this, this, i+1);
		}
		
		reinitialize();
	}
	
	@Override
	protected void doAddNetLinxDeviceListeners() {}

	@Override
	protected boolean doNetLinxDeviceInitialization()
	{
		// Returns false; online and initialized state are driven by the socket callbacks in this
		// class instead.
		return false;
	}	

	public boolean isDeviceOnLine()
	{
		return bOnline;
	}
	
	public boolean isDataInitialized()
	{
		return bInitialized;
	}
		
	/**
	 * Publishes the state and returns it, so callers can publish and store it in one assignment
	 * such as bOnline = setOnlineState(true).
	 */
	private boolean setOnlineState(boolean state)
	{
		processDeviceOnLineEvent(new ModuleComponentEvent(this, state, 1));
		return state;
	}
	
	private boolean setDataInitializedState(boolean state)
	{
		processDataInitializedEvent(new ModuleComponentEvent(this, state, 1));
		return state;
	}
	
	/**
	 * Scales a value from one integer range to another.
	 * @param numIn - value of input number to convert to specified range.
	 * @param minIn - minimum integer value we expect as input.
	 * @param maxIn - maximum integer value we expect as input.
	 * @param minOut - minimum integer value we relate to before output.
	 * @param maxOut - maximum integer value we relate to before output.
	 * @return - an integer value which is numIn converted to output range.
	 */
	int fnScaleRange(int numIn, int minIn, int maxIn, int minOut, int maxOut)
	{
		float numOut;  
		  
		// The endpoints map exactly; values outside the input range are not clamped and scale
		// linearly past the output ends.
		if (numIn == minIn) // Just return min Output
		{
			numOut = minOut;
		}
		else if (numIn == maxIn)  //  Just return max Output value
		{
			numOut = maxOut;
		}
		else
		{
			// Example, 128 from 0..255 to 0..100: 128*100 = 12800, /255 = 50.196, which rounds to
			// 50; back the other way, 50*255/100 = 127.5, which rounds to 128.
			int rangeIn = maxIn - minIn; // get range of input values
			int rangeOut = maxOut - minOut; // get range of output values
			numIn -= minIn;
			numOut = numIn * rangeOut;
			numOut /= rangeIn;
			numOut += minOut;
			numOut = Math.round(numOut);
		}
		
		return (int)numOut;
	}
	
	private void doProcessSwitchEvent(SwitchLevel sl, int input, int[] outputs,
		int port)
	{
		try
		{
			// The borrowed event goes back to the pool right after processSwitchEvent() returns;
			// any exception is logged and not rethrown.
			SwitcherComponentEvent event = (SwitcherComponentEvent)m_SwitcherComponentEventObjectPool.
				borrowObject(this, sl, input, outputs, port);
			processSwitchEvent(event);
			m_SwitcherComponentEventObjectPool.returnObject(event);
		}
		catch(Exception error)
		{
			System.out.println("Exception in doProcessSwitchEvent: " +
					error.getMessage());
			error.printStackTrace();
		}
	}
	
	public void switchInputToOutput(SwitchLevel sl, int input, int[] output)
	{
		// Sends one OUTPUT command per listed output, each carrying the same input.
		for (int i = 0 ; i < output.length ; i++)
		{
			switchInputToOutput(sl, input, output[i]);
		}
	}
	
	public void switchInputToOutput(SwitchLevel sl, int input, int output)
	{
		// Input 3 to output 5 becomes "OUTPUT-5,3" plus CR LF; sl is not sent, and swInput changes
		// only when a received OUTPUT line reports the route.
		sendToDevice(new StringBuffer("OUTPUT-").append(output).
				append(",").append(input).toString());
	}
	
	public void handleReceive(int bytesReceived, byte[] data)
	{
		try
		{
		// Bytes are decoded with the platform default charset and appended after any partial line
		// left from the previous read.
		sbRxMsg.append(new String(data, 0, bytesReceived));
		int idx = sbRxMsg.indexOf(EOL);
		int idx2;
				
		while(idx >= 0)
		{
			String msg = sbRxMsg.substring(0, idx);
			System.out.println("Received: " + msg);
			// Removes the line together with its two-character CR LF terminator.
			sbRxMsg.delete(0, idx + 2);
			
			// Lines look like CMD-a,b, for example VOLUME-3,50; a line without a dash or a
			// following comma is ignored. idx is reused here and reloaded from the buffer at the
			// end of the pass.
			idx = msg.indexOf("-");
			if(idx >= 0)
			{
				String cmd = msg.substring(0, idx);
				int paramNum, param2Num;
				idx2 = msg.indexOf(",", idx);
				if(idx2 >= 0)
				{
					paramNum = NXHelper.ATOI(msg.substring(idx + 1, idx2));
					param2Num = NXHelper.ATOI(msg.substring(idx2 + 1));
					if(cmd.equalsIgnoreCase("OUTPUT"))
					{
						swOutput[0] = paramNum;

						// NetLinx modules output is expected to be 1 based,
						// so we need to adjust it for the component's use.						
						if (paramNum > 0 && paramNum <= swInput.length)
						{
							int idxOutput = paramNum - 1;
							// A route event fires only on change; for example, OUTPUT-2,5 when
							// swInput[1] is already 5 does nothing.
							if (swInput[idxOutput] != param2Num)
							{
								swInput[idxOutput] = param2Num;
								doProcessSwitchEvent(SwitchLevel.ALL, 
									param2Num, swOutput, 1);
							}
						}
					}
					else if(cmd.equalsIgnoreCase("VOLUME"))
					{
						// VOLUME-3,50 gives level 128 on volume component 3. A channel outside
						// 1..8 throws, the catch below logs it, and any lines still buffered wait
						// for the next read.
						param2Num = fnScaleRange(param2Num, MIN_VOL, MAX_VOL, MIN_VOL_LVL, MAX_VOL_LVL);
						volume[paramNum - 1].updateVolume(param2Num);
					}
					else if(cmd.equalsIgnoreCase("GAIN"))
					{
						param2Num = fnScaleRange(param2Num, MIN_GAIN, MAX_GAIN, MIN_GAIN_LVL, MAX_GAIN_LVL);
						gain[paramNum - 1].updateGain(param2Num);
					}
					else if(cmd.equalsIgnoreCase("MUTE"))
					{
						System.out.println("MUTE IS " + (param2Num == 1));
						volume[paramNum - 1].updateVolumeMute(param2Num == 1);
						// Channel 8's MUTE reply is the trigger for marking data initialized and
						// republishing everything through refresh().
						if(!isDataInitialized() && (paramNum == 8))
						{
							bInitialized = setDataInitializedState(true);
							refresh();
						}
					}
				}
			}
			
			idx = sbRxMsg.indexOf(EOL);
		}
		}
		catch(Exception error)
		{
			System.out.println("Exception in handleReceive: " +
					error.getMessage());
			error.printStackTrace();
		}
	}

	public void handleSocketStatus(int status)
	{
		switch(status)
		{
			// Only a connect, a close and a timeout change state; the other codes are just logged.
			case SocketConnection.CONNECTED:
				bOnline = setOnlineState(true);
				System.out.println("Socket connected:");
				if(!isDataInitialized())
				{
					// The status query is sent only while uninitialized; a timeout or a close goes
					// through reinitialize(), which clears that flag again.
					initDevice();
				}
				break;
			// A failed connect changes no state and keeps the socket object.
			case SocketConnection.FAILED_CONNECT:
				System.out.println("Failed to connect");
				break;
			case SocketConnection.CLOSED:
				System.out.println("Connection is closed.");
				// reinitialize() goes offline before it disposes the old socket, which then reports
				// its close too; only a close while online is a lost connection.
				if(isDeviceOnLine())
				{
					reinitialize();
				}
				break;
			case SocketConnection.TIMEOUT:
				System.out.println("Timeout occurred.");
				reinitialize();
				break;
			case SocketConnection.INVALID_HOST:
				System.out.println("Invalid host for socket connection");
				break;
			default:
				break;
		}
	}
	
	private void initDevice()
	{
		// Each status reply line is parsed by handleReceive().
		sendToDevice("?STATUS");
	}
	
	void sendToDevice(String msg)
	{
		// Without a socket, or while it is not connected, the message is dropped; otherwise CR LF
		// is appended and the text is encoded with the default charset.
		if((sock != null) && (sock.isConnected()))
		{
			sock.write(new StringBuffer(String.valueOf(msg)).
					append(EOL).toString().getBytes());
		}
	}
	
	public void reinitialize()
	{
		// Offline is published only when the driver is currently online, but initialized false is
		// always published.
		if(isDeviceOnLine())
		{
			bOnline = setOnlineState(false);
		}

		if (sock != null)
		{
			sock.dispose();
			sock = null;
		}
		
		bInitialized = setDataInitializedState(false);
		
		for(int i = 0; i < MAX_GAINS; i++)
		{
			gain[i].reinitialize();
		}
		for(int i = 0; i < MAX_VOLUMES; i++)
		{
			volume[i].reinitialize();
		}

		// Without an IP_Address property, no socket is created and the driver stays offline; the
		// port defaults to 49200.
		String ip = getProperty("IP_Address");
		String port = getProperty("Port", "49200");
		
		if(ip != null)
		{
			System.out.println("Making socket for IP: " +ip+ " and port: "+port);
			sock = new SocketConnection(ip, NXHelper.ATOI(port), 100, this);
			sock.connect();
		}
	}
	
	public void refresh()
	{
		// Republishes cached state to listeners without querying the device.
		processDeviceOnLineEvent(new ModuleComponentEvent(this,
				isDeviceOnLine(), 1));
		processDataInitializedEvent(new ModuleComponentEvent(this,
				isDataInitialized(), 1));
		for(int i = 0; i < MAX_GAINS; i++)
		{
			gain[i].refresh();
		}
		for(int i = 0; i < MAX_VOLUMES; i++)
		{
			volume[i].refresh();
			// Emits one route event per output: output i+1 with input swInput[i]. This loop bound
			// is eight, matching the eight route slots.
			swOutput[0] = i+1;
			doProcessSwitchEvent(SwitchLevel.ALL, swInput[i], swOutput, 1);
		}
	}
	
	@Override
	public IGainComponent getGainComponent(int index)
	{
		// The index is 1-based, so 1..8 maps to slots 0..7; any other value throws
		// ArrayIndexOutOfBoundsException.
		return gain[index - 1];
	}
	
	@Override
	public int getGainComponentCount()
	{
		return MAX_GAINS;
	}

	@Override
	public IVolumeComponent getVolumeComponent(int index)
	{
		return volume[index - 1];
	}
	
	@Override
	public int getVolumeComponentCount()
	{
		return MAX_VOLUMES;
	}

	private static class VirtualGainComponent extends GainComponentImpl
	{
		final CyrimexSwitcher_8x8 switcher;

		public VirtualGainComponent(CyrimexSwitcher_8x8 switcher, IGainComponent caller, int index)
		{
			super(caller, index);
			this.switcher = switcher;
		}
		
		@Override
		public void setGain(int level)
		{
			// Levels outside 0..255 are logged and not sent; level 255 on component 2, for
			// example, sends GAIN-2,100.
			if(level >= MIN_GAIN_LVL && level <= MAX_GAIN_LVL)
			{
				int value = switcher.fnScaleRange(level, MIN_GAIN_LVL,
						MAX_GAIN_LVL, MIN_GAIN, MAX_GAIN);
				switcher.sendToDevice(new StringBuffer("GAIN-").
						append(getGainComponentIndex()).append(",").
						append(value).toString());
			}
			else
			{
				switcher.log(1, new StringBuffer(
					"Invalid level value, ").append(level).
					append(", for setGain().").toString());
			}
		}
	}
	
	private static class VirtualVolumeComponent extends VolumeComponentImpl
	{
		final CyrimexSwitcher_8x8 switcher;

		public VirtualVolumeComponent(CyrimexSwitcher_8x8 switcher,
			IVolumeComponent caller, int index)
		{
			super(caller, index);
			this.switcher = switcher;
		}
		
		@Override
		public void setVolume(int level)
		{
			// Level 128 on component 4 sends VOLUME-4,50; out-of-range levels are only logged.
			if(level >= MIN_VOL_LVL && level <= MAX_VOL_LVL)
			{
				int value = switcher.fnScaleRange(level, MIN_VOL_LVL,
						MAX_VOL_LVL, MIN_VOL, MAX_VOL);
				switcher.sendToDevice(new StringBuffer("VOLUME-").
					append(getVolumeComponentIndex()).append(",").
					append(value).toString());
			}
			else
			{
				switcher.log(1, new StringBuffer(
						"Invalid level value, ").append(level).
						append(", for setVolume().").toString());
			}
		}

		public void setVolumeMuteOn(boolean state)
		{
			// Sends MUTE-n,1 or MUTE-n,0; this method does not itself update the component, which
			// handleReceive() does from a received MUTE line.
			if(state)
			{
				switcher.sendToDevice(new StringBuffer("MUTE-").
						append(getVolumeComponentIndex()).append(",1").
						toString());
			}
			else
			{
				switcher.sendToDevice(new StringBuffer("MUTE-").
						append(getVolumeComponentIndex()).append(",0").
						toString());
			}
		}
	}	
}
