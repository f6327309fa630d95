/*
 * Opens a TCP connection to a printer, sends it raw bytes and reads its state with ESC/POS
 * real-time status requests (DLE EOT n). retreiveStatus sends three such requests in turn through
 * writePort, blocks for each one-byte reply and maps the reply bits into a PrinterStatus;
 * releasePort closes the socket.
 */
package net.braronor.printerio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class IOPort
{
  private Socket m_socket;
  private InputStream m_in;
  private OutputStream m_out;

  private IOPort(Socket socket)
    throws IOException
  {
    this.m_socket = socket;
    this.m_in = socket.getInputStream();
    this.m_out = socket.getOutputStream();
  }

  public static IOPort getPort(String portName, String portSettings, int timeoutMillis)
    throws IOPortException
  {
    Socket socket = new Socket();
    try
    {
      // portSettings holds the TCP port: " 9100 " trims to 9100, while "not-a-port" throws
      // NumberFormatException, an IllegalArgumentException, which the catch below handles.
      socket.connect(new InetSocketAddress(portName, Integer.parseInt(portSettings.trim())), timeoutMillis);
      // The read timeout makes a silent printer raise SocketTimeoutException in requestStatus
      // instead of blocking forever.
      socket.setSoTimeout(timeoutMillis);
      return new IOPort(socket);
    }
    catch (IOException | IllegalArgumentException e)
    {
      // Closes the unconnected socket so that a failed open leaks nothing.
      releaseSocket(socket);
      throw new IOPortException("Port " + portName + ":" + portSettings + " could not be opened: " + e);
    }
  }

  public static void releasePort(IOPort port)
  {
    releaseSocket(port.m_socket);
  }

  private static void releaseSocket(Socket socket)
  {
    try
    {
      socket.close();
    }
    catch (IOException e)
    {
    }
  }

  public int writePort(byte[] data, int offset, int length)
    throws IOPortException
  {
    try
    {
      this.m_out.write(data, offset, length);
      this.m_out.flush();
      return length;
    }
    catch (IOException e)
    {
      throw new IOPortException("Write failed: " + e);
    }
  }

  // DLE EOT n: real-time status request, one reply byte
  private int requestStatus(int n)
    throws IOPortException
  {
    writePort(new byte[] { 0x10, 0x04, (byte)n }, 0, 3);
    try
    {
      int reply = this.m_in.read();
      // -1 means end of stream; returned as a reply, it would have every status bit set.
      if (-1 == reply) {
        throw new IOPortException("The printer closed the connection.");
      }
      return reply;
    }
    catch (IOException e)
    {
      throw new IOPortException("No status reply: " + e);
    }
  }

  public PrinterStatus retreiveStatus()
    throws IOPortException
  {
    PrinterStatus status = new PrinterStatus();
    int printer = requestStatus(1);
    int offlineCause = requestStatus(2);
    int paper = requestStatus(4);
    // Example: reply 0x1A has bit 0x08 set, so offline is true; 0x12 leaves it false.
    status.offline = (0 != (printer & 0x08));
    status.coverOpen = (0 != (offlineCause & 0x04));
    status.receiptPaperEmpty = ((0 != (offlineCause & 0x20)) || (0 != (paper & 0x60)));
    status.receiptPaperNearEmptyInner = (0 != (paper & 0x0C));
    return status;
  }
}
