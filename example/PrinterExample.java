/*
 * Connects to the JavaPOS service named by args[0], opens it with this class as the event sink,
 * and prints the device name, service description and version. It then claims the device, enables
 * it with power notification and runs checkHealth at the level given in args[1]. The finally block
 * prints the health text, waits, then disables, releases, closes and disconnects in that order.
 * Each event callback prints the event.
 */
import jpos.BaseControl;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

import net.braronor.javaposdrv.POSPrinterBase;

// The host's part: finds the service through the JavaPOS Config Loader and runs checkHealth(level).
public class PrinterExample
  implements EventCallbacks
{
  public static void main(String[] args)
    throws Exception
  {
    // args[0] is both the lookup key and the name passed to open, so the two always refer to the
    // same configured entry.
    JposServiceConnection connection = JposServiceLoader.findService(args[0]);
    connection.connect();
    POSPrinterBase printer = (POSPrinterBase)connection.getService();
    printer.open(args[0], new PrinterExample());
    System.out.println(printer.getPhysicalDeviceName() + ", " + printer.getDeviceServiceDescription() + " " + printer.getDeviceServiceVersion());
    // claim waits up to 1000 ms and must succeed before setDeviceEnabled.
    printer.claim(1000);
    printer.setPowerNotify(1);
    printer.setDeviceEnabled(true);
    try
    {
      // A non-numeric args[1] throws NumberFormatException, but the finally block still shuts the
      // device down.
      printer.checkHealth(Integer.parseInt(args[1]));
    }
    finally
    {
      System.out.print(printer.getCheckHealthText());
      // The device stays enabled for five seconds, and callbacks can still print events during
      // that time.
      Thread.sleep(5000);
      printer.setDeviceEnabled(false);
      printer.release();
      printer.close();
      connection.disconnect();
    }
  }

  public void fireDataEvent(DataEvent event)
  {
    System.out.println("DataEvent " + event.getStatus());
  }

  public void fireDirectIOEvent(DirectIOEvent event)
  {
    System.out.println("DirectIOEvent " + event.getEventNumber());
  }

  public void fireErrorEvent(ErrorEvent event)
  {
    System.out.println("ErrorEvent " + event.getErrorCode() + "/" + event.getErrorCodeExtended() + ": clear");
    event.setErrorResponse(12);
  }

  public void fireOutputCompleteEvent(OutputCompleteEvent event)
  {
    System.out.println("OutputCompleteEvent " + event.getOutputID());
  }

  public void fireStatusUpdateEvent(StatusUpdateEvent event)
  {
    System.out.println("StatusUpdateEvent " + event.getStatus());
  }

  /**
   * No control object wraps the service here, so null is returned.
   */
  public BaseControl getEventSource()
  {
    return null;
  }
}
