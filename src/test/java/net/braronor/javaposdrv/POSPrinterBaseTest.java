package net.braronor.javaposdrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import jpos.BaseControl;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.braronor.Version;
import printer.EscPosPrinter;

public class POSPrinterBaseTest
{
  private EscPosPrinter printer;
  private final List<POSPrinterBase> services = new ArrayList<POSPrinterBase>();
  private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
  private final BlockingQueue<Integer> errorAnswers = new LinkedBlockingQueue<Integer>();
  private final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());

  // what a host passes to open: every event is recorded, an ErrorEvent waits for the test's answer
  private final EventCallbacks callbacks = new EventCallbacks()
  {
    public void fireDataEvent(DataEvent event) { events.add(event); }
    public void fireDirectIOEvent(DirectIOEvent event) { events.add(event); }
    public void fireOutputCompleteEvent(OutputCompleteEvent event) { events.add("complete " + event.getOutputID()); }
    public void fireStatusUpdateEvent(StatusUpdateEvent event) { events.add(event.getStatus()); }
    public BaseControl getEventSource() { return null; }

    public void fireErrorEvent(ErrorEvent event)
    {
      events.add("error " + event.getErrorCode() + "/" + event.getErrorCodeExtended());
      try
      {
        Integer answer = errorAnswers.poll(10, TimeUnit.SECONDS);
        event.setErrorResponse(null == answer ? 12 : answer);
      }
      catch (InterruptedException e)
      {
        event.setErrorResponse(12);
      }
    }
  };

  @Before
  public void startPrinter()
    throws Exception
  {
    this.printer = new EscPosPrinter(0);
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> this.uncaught.add(e));
  }

  @After
  public void stop()
    throws Exception
  {
    for (POSPrinterBase service : this.services) {
      service.deleteInstance();
    }
    this.printer.close();
    assertEquals("exceptions in the service's threads", Collections.emptyList(), this.uncaught);
  }

  private POSPrinterBase service(String portSettings)
    throws JposException
  {
    SimpleEntry entry = new SimpleEntry();
    entry.addProperty("model", "RP-80");
    entry.addProperty("printerCategory", "ThermalPrinter");
    entry.addProperty("portName", "127.0.0.1");
    entry.addProperty("portSettings", portSettings);
    entry.addProperty("ioTimeoutMillis", 1000);
    POSPrinterBase service = (POSPrinterBase)new POSPrinterFactory().createInstance("POSPrinter", entry);
    this.services.add(service);
    service.open("POSPrinter", this.callbacks);
    return service;
  }

  private POSPrinterBase enabledService(int powerNotify)
    throws JposException
  {
    POSPrinterBase service = service("" + this.printer.getPort());
    service.claim(1000);
    service.setPowerNotify(powerNotify);
    service.setDeviceEnabled(true);
    return service;
  }

  private static void await(String what, Callable<Boolean> condition)
    throws Exception
  {
    for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
    }
  }

  private String printed()
  {
    return new String(this.printer.getReceived(), StandardCharsets.ISO_8859_1);
  }

  private void awaitEvent(Object expected)
    throws Exception
  {
    Object event;
    while (!expected.equals(event = this.events.poll(5, TimeUnit.SECONDS))) {
      if (null == event) {
        fail("no event " + expected);
      }
    }
  }

  private static void assertFails(int errorCode, int errorCodeExtended, Callable<?> call)
    throws Exception
  {
    try
    {
      call.call();
      fail("no JposException " + errorCode);
    }
    catch (JposException e)
    {
      assertEquals(errorCode, e.getErrorCode());
      assertEquals(errorCodeExtended, e.getErrorCodeExtended());
    }
  }

  @Test
  public void configLoaderCreatesServiceAndMissingPortNameGives104()
    throws Exception
  {
    System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.JavaxRegPopulator");
    System.setProperty("jpos.config.populatorFile", "example/jpos.xml");
    JposServiceConnection connection = JposServiceLoader.findService("POSPrinter");
    connection.connect();
    POSPrinterBase service = (POSPrinterBase)connection.getService();
    assertEquals("BraroNor RP-80", service.getPhysicalDeviceName());
    service.open("POSPrinter", this.callbacks);
    connection.disconnect();
    assertEquals(1, service.getState());

    final SimpleEntry entry = new SimpleEntry();
    entry.addProperty("printerCategory", "ThermalPrinter");
    entry.addProperty("portSettings", "9100");
    assertFails(104, 0, () -> new POSPrinterFactory().createInstance("POSPrinter", entry));
  }

  @Test
  public void openAndClose()
    throws Exception
  {
    POSPrinterBase service = service("" + this.printer.getPort());
    assertEquals(2, service.getState());
    assertFails(106, 0, () -> { service.directIO(0, new int[1], null); return null; });
    service.close();
    assertEquals(1, service.getState());
  }

  @Test
  public void oneClaimForEveryServiceOfAPort()
    throws Exception
  {
    POSPrinterBase first = service("" + this.printer.getPort());
    POSPrinterBase second = service("" + this.printer.getPort());
    first.claim(200);
    assertFails(112, 0, () -> { second.claim(200); return null; });
    first.release();
    second.claim(200);
    FutureTask<Void> forever = new FutureTask<>(() -> { first.claim(-1); return null; });
    new Thread(forever).start();
    Thread.sleep(300);
    assertFalse(forever.isDone());
    second.release();
    forever.get(5, TimeUnit.SECONDS);
    first.release();
    assertFails(106, 0, () -> { second.release(); return null; });
  }

  @Test
  public void enableNeedsClaimAndPrinter()
    throws Exception
  {
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    POSPrinterBase service = service("" + closed.getLocalPort());
    assertFails(103, 0, () -> { service.setDeviceEnabled(true); return null; });
    service.claim(200);
    assertFails(107, 0, () -> { service.setDeviceEnabled(true); return null; });
    assertFails(106, 0, () -> { service.setPowerNotify(2); return null; });
    assertFalse(service.getDeviceEnabled());
  }

  @Test
  public void statusEvents()
    throws Exception
  {
    POSPrinterBase service = enabledService(1);
    awaitEvent(2001);
    String[] commands = { "cover open", "cover closed", "paper near", "paper empty", "paper ok", "offline", "online" };
    int[] statuses = { 11, 12, 25, 24, 26, 2003, 2001 };
    for (int index = 0; index < commands.length; ++index)
    {
      this.printer.command(commands[index]);
      awaitEvent(statuses[index]);
    }
    service.setFreezeEvents(true);
    this.printer.command("cover open");
    assertNull(this.events.poll(2500, TimeUnit.MILLISECONDS));
    service.setFreezeEvents(false);
    awaitEvent(11);
  }

  @Test
  public void externalCheckHealthPrintsTestPage()
    throws Exception
  {
    POSPrinterBase service = enabledService(0);
    assertFails(106, 0, () -> { service.checkHealth(1); return null; });
    service.checkHealth(2);
    assertTrue(service.getCheckHealthText().endsWith("success!\n"));
    await("the test page", () -> printed().endsWith(Version.vers + "\n"));
    assertTrue(printed().contains("RP-80 - CheckHealth\n"));
    assertTrue(printed().contains("\u001BE\u0001bold\n"));
    this.printer.command("cover open");
    assertFails(114, 201, () -> { service.checkHealth(2); return null; });
    assertTrue(service.getCheckHealthText().contains("failure"));
  }

  @Test
  public void asyncOutputCompletesOrWaitsForErrorResponse()
    throws Exception
  {
    POSPrinterBase service = enabledService(0);
    service.addAsyncOutput(Collections.singletonList("first\n".getBytes(StandardCharsets.ISO_8859_1)));
    awaitEvent("complete " + service.m_outputId);
    await("first", () -> printed().contains("first\n"));

    this.printer.command("cover open");
    service.addAsyncOutput(Collections.singletonList("retried\n".getBytes(StandardCharsets.ISO_8859_1)));
    awaitEvent("error 114/201");
    assertEquals(4, service.getState());
    this.printer.command("cover closed");
    this.errorAnswers.add(11);
    awaitEvent("complete " + service.m_outputId);
    await("retried", () -> printed().contains("retried\n"));

    this.printer.command("cover open");
    service.addAsyncOutput(Collections.singletonList("cleared\n".getBytes(StandardCharsets.ISO_8859_1)));
    awaitEvent("error 114/201");
    this.errorAnswers.add(12);
    await("idle", () -> 2 == service.getState());
    assertTrue(service.m_asyncOutputQueue.isEmpty());
    assertFalse(printed().contains("cleared"));
  }

  private static JDialog showingDialog()
  {
    for (Window window : Window.getWindows()) {
      if ((window instanceof JDialog) && window.isShowing()) {
        return (JDialog)window;
      }
    }
    return null;
  }

  @Test
  public void interactiveCheckHealthDialogShowsResultCode()
    throws Exception
  {
    POSPrinterBase service = enabledService(0);
    Thread host = new Thread(() -> {
      try
      {
        service.checkHealth(3);
      }
      catch (JposException e)
      {
        this.uncaught.add(e);
      }
    });
    host.start();
    await("the dialog", () -> null != showingDialog());
    JDialog dialog = showingDialog();
    SwingUtilities.invokeAndWait(() -> service.button.doClick());
    assertEquals("JPOS_SUCCESS", service.textField.getText());
    await("the test page", () -> printed().endsWith(Version.vers + "\n"));
    this.printer.command("cover open");
    SwingUtilities.invokeAndWait(() -> service.button.doClick());
    assertEquals("JPOS_E_EXTENDED(JPOS_EPTR_COVER_OPEN)", service.textField.getText());
    SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    host.join(5000);
    assertFalse(host.isAlive());
  }
}
