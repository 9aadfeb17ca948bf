package com.evvato.duet.tools.net.tcp.dr1_0_0;

import com.evvato.duet.tools.lang.dr1_0_0.ClassName;
import com.evvato.duet.tools.lang.dr1_0_0.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

/**
*<br>
*<br>
*A TCP client connection that runs its own thread to connect, read and
*report data and status changes to a <b>SocketConnectionListener</b>.
*/

public class SocketConnection extends Thread
{
   /**
    * Status codes passed to handleSocketStatus; CONNECTED is the only positive one, and failures
    * are negative.
    */
   public final static int CONNECTED      = 1;
   public final static int TIMEOUT        = -1;
   public final static int CLOSED         = -2;
   public final static int INVALID_HOST   = -3;
   public final static int FAILED_CONNECT = -4;
   /**
    * Zero follows Socket.setSoTimeout, where 0 means a read blocks indefinitely.
    */
   public final static int INFINITE       = 0;     // timeout = 0 means "infinite"

   public final static String className = ClassName.getClassName(SocketConnection.class);

   private  Socket                   m_socket      = null;
   private  boolean                  m_connected   = false;
   private  InetAddress              m_addr        = null;
   private  String                   m_addrStr     = null;
   private  int                      m_port        = 0;
   private  SocketConnectionListener m_listener    = null;
   private  int                      m_timeout     = INFINITE;
   private  int                      m_bufferSize  = 1024;
   private  boolean                  m_TcpNoDelayOn = false;
   private  byte []                  m_readBuff;
   private  BufferedInputStream      m_inStream;
   private  BufferedOutputStream     m_outStream;
   private  boolean                  m_isRunning     = false;
   private  boolean                  m_doConnect     = false;
   private  Object                   connectLock     = new Object();
   private  boolean                  m_continueRunning = true;
   private  Object                   writeSync       = new Object();
   private  boolean                  m_okToSend      = true;
   private  LinkedList               m_queue;
   /**
    * Starts at LOG_ERROR, so only error lines print until setDebug or setDebugState raises it.
    */
   private  int                      nDebug          = Logger.LOG_ERROR;

   /**
   *<br>
   *<br>
   *
   *@param addrStr       the host IP address
   *@param nPort         the TCP port
   *@param nSize         the read buffer size
   *@param listener      the socket listener
   *@param nTimeout      the socket timeout value
   *@param TcpNoDelayOn  A <b>true</b> value to turn on Tcp no delay (<b>false</b> is recommended).
   */

   public void initConnection(String addrStr,
                              int nPort,
                              int nSize,
                              SocketConnectionListener listener,
                              int nTimeout,
                              boolean TcpNoDelayOn)
   {
      // Field initializers have run before a constructor body calls this, so nDebug is already set
      // here.
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "initConnection(" + addrStr + ", " + nPort + ", " + nTimeout + ")");

      // An early return leaves the thread unstarted and m_addrStr null, so a later connect()
      // returns false.
      if (listener == null)
      {
         log(Logger.LOG_ERROR, "Invalid Listener");
         return;
      }

      if (addrStr == null)
      {
         log(Logger.LOG_ERROR, "Invalid Host address");
         return;
      }
      // Create the output queue
      m_queue = new LinkedList();

      // Setup the connection parameters
      m_addr       = null;
      m_addrStr    = addrStr;
      m_port       = nPort;
      m_listener   = listener;
      // Negative timeouts clamp to 0, e.g. -500 becomes infinite.
      m_timeout    = Math.max(0, nTimeout);
      // Used once when run() allocates the read buffer; a size of 0 makes every read return 0,
      // which the loop treats as a closed connection.
      m_bufferSize = nSize;
      m_TcpNoDelayOn = TcpNoDelayOn;

      // Start the thread
      this.start();
   }

   /**
   *<br>
   *<br>
   *
   *@param addrStr  the host IP address
   *@param nPort    the TCP port
   *@param nSize    the read buffer size
   *@param listener the socket listener
   *@param nTimeout the socket timeout value
   */

   public void initConnection(String    addrStr,
                              int       nPort,
                              int       nSize,
                              SocketConnectionListener  listener,
                              int       nTimeout)
   {
      this.initConnection(addrStr, nPort, nSize, listener, nTimeout, false);
   }

   private SocketConnection()
   {
   }

   /**
   *This constructor is used to create a TCP sockets connection to
   *a specified Internet Protocol address and port.
   *
   *<br>
   *<br>
   *
   *@param addr     the host IP address (InetAddress)
   *@param nPort    the TCP port
   *@param nSize    the read buffer size
   *@param listener the socket listener
   */

   public SocketConnection(InetAddress addr,
                           int         nPort,
                           int         nSize,
                           SocketConnectionListener listener)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "SocketConnection(" + addr + ", " + nPort + ")");

      // A null addr throws NullPointerException here, before initConnection's checks. The address
      // goes in as text, and run() resolves it again with getByName.
      initConnection(addr.getHostAddress(), nPort, nSize, listener, INFINITE);
   }

   /**
   *<br>
   *<br>
   *
   *@param host     the host address
   *@param nPort    the TCP port
   *@param nSize    the read buffer size
   *@param listener the socket listener
   */

   public SocketConnection(String host,
                           int    nPort,
                           int    nSize,
                           SocketConnectionListener listener)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "SocketConnection(" + host + ", " + nPort + ")");

      initConnection(host, nPort, nSize, listener, INFINITE);
   }

   /**
   *<br>
   *<br>
   *
   *@param addr     the host address (InetAddress)
   *@param nPort    the TCP port
   *@param nSize    the read buffer size
   *@param listener the socket listener
   *@param nTimeout the socket timeout value
   */

   public SocketConnection(InetAddress addr,
                           int         nPort,
                           int         nSize,
                           SocketConnectionListener listener,
                           int         nTimeout)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "SocketConnection(" + addr + ", " + nPort + ", " + nTimeout + ")");

      initConnection(addr.getHostAddress(), nPort, nSize, listener, nTimeout);
   }

    /**
   *<br>
   *<br>
   *
   *@param host     the host address
   *@param nPort    the TCP port
   *@param nSize    the read buffer size
   *@param listener the socket listener
   *@param nTimeout the socket timeout value
   */

   public SocketConnection(String host,
                           int    nPort,
                           int    nSize,
                           SocketConnectionListener listener,
                           int    nTimeout)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "SocketConnection(" + host + ", " + nPort + ", " + nTimeout + ")");

      initConnection(host, nPort, nSize, listener, nTimeout);
   }

   /**
   *<br>
   *<br>
   *
   *@param addr           the host address (InetAddress)
   *@param nPort          the TCP port
   *@param nSize          the read buffer size
   *@param listener       the socket listener
   *@param nTimeout       the socket timeout value
   *@param TcpNoDelayOn   A <b>true</b> value to turn on Tcp no delay (<b>false</b> is recommended).
   */

   public SocketConnection(InetAddress addr,
                           int         nPort,
                           int         nSize,
                           SocketConnectionListener listener,
                           int         nTimeout,
                           boolean     TcpNoDelayOn)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "SocketConnection(" + addr + ", " + nPort + ", " + nTimeout + ", " + TcpNoDelayOn + ")");

      initConnection(addr.getHostAddress(), nPort, nSize, listener, nTimeout, TcpNoDelayOn);
   }

    /**
   *<br>
   *<br>
   *
   *@param host           the host address
   *@param nPort          the TCP port
   *@param nSize          the read buffer size
   *@param listener       the socket listener
   *@param nTimeout       the socket timeout value
   *@param TcpNoDelayOn   A <b>true</b> value to turn on Tcp no delay (<b>false</b> is recommended).
   */

   public SocketConnection(String host,
                           int    nPort,
                           int    nSize,
                           SocketConnectionListener listener,
                           int    nTimeout,
                           boolean TcpNoDelayOn)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "SocketConnection(" + host + ", " + nPort + ", " + nTimeout + ", " + TcpNoDelayOn + ")");

      initConnection(host, nPort, nSize, listener, nTimeout, TcpNoDelayOn);
   }

   /**
   *<br>
   *<br>
   *
   *@param host   the host string
   *@param nPort  the TCP port
   */

   public boolean setAddressAndPort(String host, int nPort)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "setAddressAndPort(" + host + ", " + nPort + ")");

      // Clearing m_addr makes run() resolve the new host on the next connect; an open socket stays
      // on the old host until it closes.
      m_addr    = null;
      m_addrStr = host;
      m_port    = nPort;
      return true;
   }

   /**
   *<br>
   *<br>
   *
   *@param addr  the host address (InetAddress)
   *@param nPort the TCP port
   */

   public boolean setAddressAndPort(InetAddress addr, int nPort)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "setAddressAndPort(" + addr + ", " + nPort + ")");

      setAddressAndPort(addr.getHostAddress(), nPort);
      return true;
   }

   /**
   *<br>
   *<br>
   *
   *@param nTimeout the socket timeout value
   */

   public void setTimeout(int nTimeout)
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "setTimeout(" + nTimeout + ")");

      // Takes effect on an open socket before its next read, since run() compares getSoTimeout
      // with m_timeout on each pass.
      m_timeout = Math.max(0, nTimeout);
   }

   /**
   *Requests a connection; the socket thread performs the connect.
   */

   public boolean connect()
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "connect()");

      if (m_addrStr == null)
         return false;

      synchronized (connectLock)
      {
         // A second call while connected, or with a request pending, returns true without another
         // notify.
         if (m_connected || m_doConnect)
            return true;

         m_doConnect = true;
         // Wakes run() from its 5000 ms wait; without it the request would be seen only when that
         // wait times out.
         connectLock.notify();
         return true;
      }
   }

   public void disconnect()
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "disconnect()");

      // Does not clear m_connected or tell the listener; closing the socket makes a blocked read
      // in run() fail, and run() then reports CLOSED. Streams are nulled first so write() refuses
      // data.
      if (m_socket != null)
      {
         try
         {
            m_inStream  = null;
            m_outStream = null;
            m_socket.close();
            m_socket = null;
         }

         catch (IOException e)
         {
            log(Logger.LOG_ERROR, "disconnect(): close failure");

            // Stack traces print only at exactly LOG_DEBUG; e.g. nDebug 5 logs debug lines but no
            // traces.
            if (getDebugState() == Logger.LOG_DEBUG)
               e.printStackTrace();
         }
      }
   }

   public boolean isConnected()
   {
      // Both are checked because disconnect() clears m_socket but leaves m_connected as it was.
      if (m_socket != null && m_connected == true)
         return true;

      return false;
   }

   /**
   *Stops the socket thread and closes any open connection.
   */

   public void dispose()
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "dispose()");

      // Cleared before interrupt() so the woken thread leaves the loop instead of waiting again.
      m_continueRunning = false;

      if (m_connected)
         disconnect();

      if (m_isRunning)
      {
         interrupt();

         try
         {
            // Waits at most 1000 ms, so dispose() can return while the thread is still blocked,
            // e.g. inside a connect.
            join(1000);
         }

         catch (InterruptedException ie)
         {
            log(Logger.LOG_ERROR, "dispose(): failed to terminate socket thread");
         }
      }
   }

   public void finalize()
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "finalize()");

      dispose();
   }

   private void createSocket()
   {
      if (getDebugState() >= Logger.LOG_DEBUG)
         this.log(Logger.LOG_DEBUG, "createSocket: creating socket");

      // The request is cleared whether the attempt succeeds or fails; a failed attempt is retried
      // only after another connect().
      resetDoConnect();

      try
      {
         if (getDebugState() >= Logger.LOG_DEBUG)
            this.log(Logger.LOG_DEBUG, "createSocket(): initializing...");

         // This constructor connects before returning, with no connect timeout; m_timeout is
         // applied afterwards and governs reads only.
         m_socket = new Socket(m_addr, m_port);
         if (m_timeout != INFINITE)
            m_socket.setSoTimeout(m_timeout);
         m_socket.setTcpNoDelay(m_TcpNoDelayOn);
         m_inStream  = new BufferedInputStream(m_socket.getInputStream());
         m_outStream = new BufferedOutputStream(m_socket.getOutputStream());
         // Set only after both streams exist, so the read loop never starts with null streams from
         // here.
         m_connected = true;

         if (getDebugState() >= Logger.LOG_DEBUG)
            this.log(Logger.LOG_DEBUG, "createSocket: socket created");

         // Notify the listener that the connection is open.
         if (m_listener != null)
            m_listener.handleSocketStatus(CONNECTED);
      }

      catch (Exception ex)
      {
         // Any exception during setup lands here; the partial streams and socket are dropped
         // before FAILED_CONNECT is reported.
         try
         {
            m_outStream  = null;
            m_inStream   = null;

            if (m_socket != null)
               m_socket.close();
            m_socket = null;
         }

         catch (IOException e)
         {
            m_socket = null;

            if (getDebugState() == Logger.LOG_DEBUG)
               e.printStackTrace();
         }

         // Notify the listener that the socket create failed
         log(Logger.LOG_ERROR, "createSocket: socket create failed");

         if (m_listener != null)
            m_listener.handleSocketStatus(FAILED_CONNECT);
      }
   }

   /**
   *<br>
   *<br>
   *
   *@param data    the data to write
   *<p>
   *Note the socket write is synchronized on <b>writeSync</b>.
   *<p>
   *@return <b>true</b> if the data was written, otherwise <b>false</b>
   */

   public boolean write(byte[] data)
   {
      try
      {
         // A null stream means no open connection, so the call logs and returns false. It is read
         // once, as the socket thread may null the field while this writes.
         BufferedOutputStream out = m_outStream;
         if (out != null)
         {
            // writeSync keeps writes from caller threads and the socket thread from interleaving;
            // flush() pushes each message out of the buffer at once.
            synchronized (writeSync)
            {
               out.write(data);
               out.flush();
            }
            return true;
         }

         log(Logger.LOG_ERROR, "write: Invalid output stream");
      }

      catch (IOException ex)
      {
         log(Logger.LOG_ERROR, "write: IOException during socket write");

         if (getDebugState() == Logger.LOG_DEBUG)
            ex.printStackTrace();
      }
      return false;
   }

   /**
   *<br>
   *<br>
   *
   *@param data  the data to write
   *@return      the result of the write if sent directly, <b>true</b> if queued
   */

   public boolean writeQueued(byte[] data)
   {
      synchronized (m_queue)
      {
         // Sends directly only when nothing is queued and no earlier message awaits
         // setOKtoSendTrue(), so order is kept.
         if (m_queue.size() == 0 && m_okToSend == true && m_outStream != null)
         {
            if (getDebugState() >= Logger.LOG_DEBUG)
               this.log(Logger.LOG_DEBUG, "writeQueued(): no queue, sending msg");

            // Send the data and wait for the receiver to acknowledge
            m_okToSend = false;
            // m_okToSend stays false after this until setOKtoSendTrue() is called.
            return write(data);
         }

         if (getDebugState() >= Logger.LOG_DEBUG)
            this.log(Logger.LOG_DEBUG, "writeQueued(): queueing message");

         // Queue the data
         byte[] nuData = new byte[data.length];

         // Copied so the caller may reuse its array once this returns.
         System.arraycopy(data, 0, nuData, 0, data.length);
         m_queue.add(nuData);
         return true;
      }
   }

   /**
   *<br>
   *<br>
   *
   *@param send  a boolean value of <b>true</b> will allow the queue to empty
   *             a boolean value of <b>false</b> will clear the queue
   */

   public void flushQueue(boolean send)
   {
      synchronized (m_queue)
      {
         if (send)
         {
            // Writes every queued message back to back without waiting on m_okToSend.
            while (m_queue.size() > 0)
            {
               byte[] data = (byte[])m_queue.removeFirst();

               write(data);
            }
         }

         else
            m_queue.clear();
      }
   }

   /**
   *Allows the next queued message to be sent.
   */

   public void setOKtoSendTrue()
   {
      // The socket thread sends the next queued message only after its current read returns, so
      // with an infinite timeout it waits for incoming data.
      m_okToSend = true;
   }

   private void resetDoConnect()
   {
      synchronized (connectLock)
      {
         m_doConnect = false;
      }
   }

   /**
   *Socket thread: connects on request, reads data and sends queued messages.
   */

   public void run()
   {
      // One buffer is reused for every read; data passed to handleReceive is overwritten by the
      // next read, so listeners must copy what they keep.
      m_readBuff = new byte[m_bufferSize];
      m_isRunning = true;

      while (m_continueRunning)
      {
         if (m_doConnect)
         {
            if (m_addrStr == null)
            {
               log(Logger.LOG_ERROR, "no host for connection");
               m_addr = null;
               resetDoConnect();
            }

            if (m_addr == null)
            {
               try
               {
                  if (getDebugState() >= Logger.LOG_DEBUG)
                     this.log(Logger.LOG_DEBUG, "run(): Getting host address...");

                  // Resolution runs on this thread, so connect() returns before any lookup.
                  m_addr = InetAddress.getByName(m_addrStr);
               }

               catch (UnknownHostException uhe)
               {
                  log(Logger.LOG_ERROR, "could not resolve host: " + m_addrStr);

                  // A failed lookup is only logged; the listener gets no status.
                  resetDoConnect();
               }
            }

            if (m_addr != null)
            {
               if (getDebugState() >= Logger.LOG_DEBUG)
                  this.log(Logger.LOG_DEBUG, "run(): Creating socket...");

               // m_addr is cleared afterwards, so each connect resolves m_addrStr anew.
               createSocket();

               // Don't need to keep this around.
               m_addr = null;
            }
         }

         if (m_connected)
         {
            try
            {
               int nBytesRead = 0;

               if (m_inStream != null)
               {
                  // Checked before each read so setTimeout() applies without reconnecting.
                  if (m_socket.getSoTimeout() != m_timeout)
                     m_socket.setSoTimeout(m_timeout);

                  // Blocks up to m_timeout ms; returns -1 at end of stream.
                  nBytesRead = m_inStream.read(m_readBuff);
               }

               // Data read with no listener is dropped.
               if (nBytesRead > 0 && m_listener != null)
                  m_listener.handleReceive(nBytesRead, m_readBuff);

               else if (nBytesRead <= 0)
               {
                  // Disconnect the socket
                  if (getDebugState() >= Logger.LOG_DEBUG)
                     this.log(Logger.LOG_DEBUG, "run(): Closing socket...");

                  // Let the socket close
                  m_connected = false;
                  // m_connected is cleared first so isConnected() and the loop see the closed
                  // state; the queue is then discarded and CLOSED reported.
                  disconnect();

                  // Discard pending data
                  flushQueue(false);
                  // Notify the listener that the connection is closing
                  if (m_listener != null)
                     m_listener.handleSocketStatus(CLOSED);
               }
            }

            catch (InterruptedIOException ex)
            {
               // Assume that the socket timed out.
               if (getDebugState() >= Logger.LOG_DEBUG)
                  this.log(Logger.LOG_DEBUG, "run(): InterruptedIOException - " + ex.toString());

               // SocketTimeoutException is an InterruptedIOException, so a read timeout ends the
               // connection with TIMEOUT; unlike the close paths, queued data is kept.
               m_connected = false;
               disconnect();

               // Notify the listener that the socket timed out
               if (m_listener != null)
                  m_listener.handleSocketStatus(TIMEOUT);
            }

            catch (Exception ex)
            {
               if (getDebugState() >= Logger.LOG_DEBUG)
                  this.log(Logger.LOG_DEBUG, "run(): Exception - " + ex.toString());

               if (getDebugState() == Logger.LOG_DEBUG)
                  ex.printStackTrace();

               if (getDebugState() >= Logger.LOG_DEBUG)
                  this.log(Logger.LOG_DEBUG, "run(): Closing socket...");

               m_connected = false;
               disconnect();

               // Discard pending data
               flushQueue(false);

               // Notify the listener that the connection is closing
               if (m_listener != null)
                  m_listener.handleSocketStatus(CLOSED);
            }

            // At most one queued message goes out per pass, and only once the previous one was
            // acknowledged and while still connected; after a timeout the queue waits for the next
            // connection.
            synchronized (m_queue)
            {
               if (m_queue.size() > 0 && m_okToSend == true && m_connected)
               {
                  // Send the data and wait for the receiver to acknowledge
                  m_okToSend = false;

                  byte[] data = (byte[])m_queue.removeFirst();

                  write(data);
               }
            }
         }

         // We will wait here if not connected.
         else
         {
            synchronized (connectLock)
            {
               try
               {
                  // The 5000 ms cap rechecks m_continueRunning and m_doConnect even without a
                  // notify.
                  connectLock.wait(5000);
               }

               catch (InterruptedException ie)
               {
                  // The interrupt is only logged; the loop ends through m_continueRunning.
                  if (getDebugState() >= Logger.LOG_DEBUG)
                     this.log(Logger.LOG_DEBUG, "run(): InterruptedException - " + ie.toString());
               }
            }
         }
      }
      // Lets dispose() skip interrupt and join once the thread has ended.
      m_isRunning = false;
   }

   /**
   *<br>
   *<br>
   *
   *@param bState     a boolean state to set debug to
   */

   public void setDebug(boolean bState)
   {
      // true gives 4 (everything), false gives 1 (errors only).
      if (bState)
         nDebug = Logger.LOG_DEBUG;

      else
         nDebug = Logger.LOG_ERROR;
   }

   /**
   *<br>
   *<br>
   *
   *@param nState     a state to set debug to
   */

   public void setDebugState(int nState)
   {
      nDebug = nState;
   }

   public int getDebugState()
   {
      return this.nDebug;
   }

   /**
   *<br>
   *<br>
   *
   *@param nType log message type
   *@param sMsg  the log message data
   */

   public void log(int nType, String sMsg)
   {
      // A message prints when its level is at most nDebug; e.g. nDebug 2 prints errors and
      // warnings. m_addr is null outside a connect attempt, so most lines read "[null]".
      if (getDebugState() >= nType && nType == Logger.LOG_ERROR)
         Logger.error(className, "[" + m_addr + "]" + sMsg);

      else if (getDebugState() >= nType)
         Logger.diag(className, "[" + m_addr + "]" + sMsg);
   }
}
