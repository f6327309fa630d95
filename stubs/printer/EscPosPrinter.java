// Stand-in for a BraroNor receipt printer (a device, not rebuilt here): a TCP server on loopback that
// answers the ESC/POS real-time status requests DLE EOT n from its own state and takes every other
// byte as print data, kept for tests and shown on standard output.
// Alone: java stubs/printer/EscPosPrinter.java 9100, then state commands on standard input.
package printer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EscPosPrinter
{
  private final ServerSocket m_server;
  private final Thread m_acceptThread;
  private final ByteArrayOutputStream m_received = new ByteArrayOutputStream();
  private volatile boolean m_offline;
  private volatile boolean m_coverOpen;
  private volatile boolean m_paperNearEnd;
  private volatile boolean m_paperEmpty;

  public EscPosPrinter(int port)
    throws IOException
  {
    this.m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.m_acceptThread = startThread(this::acceptConnections);
  }

  public int getPort()
  {
    return this.m_server.getLocalPort();
  }

  public synchronized byte[] getReceived()
  {
    return this.m_received.toByteArray();
  }

  public void close()
    throws IOException
  {
    this.m_server.close();
  }

  public boolean command(String line)
  {
    switch (line.trim())
    {
      case "cover open": this.m_coverOpen = true; break;
      case "cover closed": this.m_coverOpen = false; break;
      case "paper near": this.m_paperNearEnd = true; this.m_paperEmpty = false; break;
      case "paper empty": this.m_paperEmpty = true; break;
      case "paper ok": this.m_paperNearEnd = false; this.m_paperEmpty = false; break;
      case "offline": this.m_offline = true; break;
      case "online": this.m_offline = false; break;
      default: return false;
    }
    return true;
  }

  private static Thread startThread(Runnable runnable)
  {
    Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private void acceptConnections()
  {
    try
    {
      while (true)
      {
        Socket socket = this.m_server.accept();
        startThread(() -> serve(socket));
      }
    }
    catch (IOException closed)
    {
    }
  }

  private void serve(Socket socket)
  {
    try (Socket connection = socket)
    {
      InputStream in = connection.getInputStream();
      OutputStream out = connection.getOutputStream();
      int current;
      while (-1 != (current = in.read()))
      {
        if (0x10 == current)
        {
          int next = in.read();
          if (0x04 == next)
          {
            out.write(status(in.read()));
            out.flush();
            continue;
          }
          print(current);
          current = next;
        }
        if (-1 != current) {
          print(current);
        }
      }
    }
    catch (IOException closed)
    {
    }
  }

  // every reply has bits 1 and 4 set (0x12)
  private int status(int n)
  {
    switch (n)
    {
      case 1: return 0x12 | (this.m_offline ? 0x08 : 0);
      case 2: return 0x12 | (this.m_coverOpen ? 0x04 : 0) | (this.m_paperEmpty ? 0x20 : 0);
      case 4: return 0x12 | (this.m_paperEmpty ? 0x60 : (this.m_paperNearEnd ? 0x0C : 0));
      default: return 0x12;
    }
  }

  /**
   * Unlike a real ESC/POS printer, which acts on command bytes such as ESC E, this stub stores
   * every byte except DLE EOT n requests unchanged, so getReceived returns the raw commands.
   */
  private synchronized void print(int data)
  {
    this.m_received.write(data);
    if (('\n' == data) || ((0x20 <= data) && (0x7F > data))) {
      System.out.print((char)data);
    } else {
      System.out.printf("[%02X]", data);
    }
    System.out.flush();
  }

  public static void main(String[] args)
    throws Exception
  {
    EscPosPrinter printer = new EscPosPrinter(Integer.parseInt(args[0]));
    System.out.println("Printer stand-in on 127.0.0.1:" + printer.getPort()
      + "; commands: cover open|closed, paper near|empty|ok, offline, online");
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while (null != (line = input.readLine()))
    {
      System.out.println(printer.command(line) ? "ok: " + line.trim() : "unknown command: " + line);
    }
    printer.m_acceptThread.join();
  }
}
