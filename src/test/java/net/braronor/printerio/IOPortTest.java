/*
 * Runs IOPort against the EscPosPrinter server on a free loopback port. One test sets the server's
 * state one condition at a time and checks that retreiveStatus reports just that flag, then checks
 * that data from writePort arrives. The other test checks that a port that never answers, a closed
 * port and a non-numeric port setting each give IOPortException.
 */
package net.braronor.printerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import printer.EscPosPrinter;

public class IOPortTest
{
  private static String status(PrinterStatus status)
  {
    // Joins the flags in a fixed order, so a status with only coverOpen reads "cover "; an empty
    // string means no flag is set.
    return (status.offline ? "offline " : "") + (status.coverOpen ? "cover " : "")
      + (status.receiptPaperNearEmptyInner ? "near " : "") + (status.receiptPaperEmpty ? "empty" : "");
  }

  @Test
  public void readsEachStatusFlagAndWritesData()
    throws Exception
  {
    EscPosPrinter printer = new EscPosPrinter(0);
    IOPort port = IOPort.getPort("127.0.0.1", "" + printer.getPort(), 2000);
    try
    {
      assertEquals("", status(port.retreiveStatus()));
      printer.command("offline");
      assertEquals("offline ", status(port.retreiveStatus()));
      // online comes before cover open so that the next status shows only the cover flag.
      printer.command("online");
      printer.command("cover open");
      assertEquals("cover ", status(port.retreiveStatus()));
      printer.command("cover closed");
      printer.command("paper near");
      assertEquals("near ", status(port.retreiveStatus()));
      printer.command("paper empty");
      PrinterStatus empty = port.retreiveStatus();
      assertEquals("empty", status(empty));
      assertFalse(empty.receiveBufferOverflow);
      assertEquals(3, port.writePort(new byte[] { 'a', 'b', 'c' }, 0, 3));
      // The server handles bytes in order on one connection, so it has read "abc" before it
      // answers this request, and getReceived already holds the data.
      port.retreiveStatus();
      assertEquals("abc", new String(printer.getReceived(), "US-ASCII"));
    }
    finally
    {
      IOPort.releasePort(port);
      printer.close();
    }
  }

  private static void assertPortFails(String portSettings)
  {
    try
    {
      IOPort.releasePort(IOPort.getPort("127.0.0.1", portSettings, 500));
      fail("no IOPortException for port " + portSettings);
    }
    catch (IOPortException expected)
    {
    }
  }

  @Test
  public void silentMissingOrInvalidPortGivesIOPortException()
    throws Exception
  {
    // The backlog lets the connect succeed although nothing ever accepts or answers, so the status
    // read times out after 500 ms.
    ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    IOPort port = IOPort.getPort("127.0.0.1", "" + silent.getLocalPort(), 500);
    try
    {
      port.retreiveStatus();
      fail("a printer that does not answer gave a status");
    }
    catch (IOPortException expected)
    {
    }
    IOPort.releasePort(port);
    int free = silent.getLocalPort();
    silent.close();
    assertPortFails("" + free);
    assertPortFails("not-a-port");
  }
}
