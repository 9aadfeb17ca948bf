package com.evvato.duet.tools.net.tcp.dr1_0_0;

/**
*Receives data and status changes from a <b>SocketConnection</b>.
*/

public interface SocketConnectionListener
{

   /**
   *<br>
   *<br>
   *
   *@param size  the size of the data to be accessed
   *@param data  the buffer to access
   */

   public void handleReceive(int size, byte[] data);

   /**
   *<br>
   *<br>
   *
   *@param nStatus  the socket status
   *@see SocketConnection
   */

   public void handleSocketStatus(int nStatus);

}
