/*
 * Implements a JavaPOS POSPrinter device service that talks to a printer through an IOPort named
 * by the configuration entry. open and claim move the service through its state and claim flag,
 * and enabling the device opens the port and starts three worker threads: one polls printer status
 * about once a second, one drains a queue of asynchronous print jobs, and one delivers queued
 * events to the application's EventCallbacks. Every status reading, whether from polling or taken
 * before a print, is compared with a cached PrinterStatus, so status-update events fire only on
 * changes, while an open cover or empty paper becomes an exception. The threads share m_port (also
 * used as the print lock), the job queue, the event queue and the service state, each guarded by
 * its own monitor object; disabling stops the threads in turn and releases the port. checkHealth
 * either prints a test page or shows a small modal Swing dialog whose button prints it on demand.
 */
package net.braronor.javaposdrv;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import net.braronor.Version;
import net.braronor.printerio.IOPort;
import net.braronor.printerio.IOPortException;
import net.braronor.printerio.PrinterStatus;
import net.braronor.tools.AsyncOutputDataStruct;
import net.braronor.tools.CommandESC;
import net.braronor.tools.PrinterFont;

public class POSPrinterBase
  implements BaseService, JposServiceInstance, ActionListener
{
  /**
   * One-element arrays serve both as mutable holders and as monitors. The constructor replaces
   * this one with the caller's array, so every service built with the same array shares one claim
   * flag, and release in one wakes claim calls waiting in another.
   */
  private boolean[] m_claimLock = new boolean[1];
  private boolean m_deviceEnabled;
  private boolean m_freezeEvents;
  /**
   * Service state, locked for each read and write. It starts at 1, which close treats as nothing
   * to do; open sets 2, queued output sets 3 and setErrorLevel sets 4.
   */
  protected int[] m_serviceState = { 1 };

  /**
   * Power state stays at 2000 until a status read moves it: 2001 when the printer answers online,
   * 2003 when it reports offline, 2002 when the status read itself fails. It is only tracked while
   * m_powerNotifyEnabled holds 1.
   */
  private int[] m_powerState = { 2000 };
  private int[] m_powerNotifyEnabled = { 0 };

  /**
   * When set, the next move into state 2 posts a StatusUpdateEvent with 1001 and clears the flag,
   * so that event fires once.
   */
  protected boolean m_flagWhenIdle = false;

  /**
   * Last ID handed to a queued job by addAsyncOutput; IDs run from 1 to 10000 and then start over
   * at 1.
   */
  protected int m_outputId = 0;

  protected int m_errorLevel = 1;
  protected int m_errorStation = 2;
  protected String m_errorString = "";

  protected String m_checkHealthText = "";

  /**
   * Read by the output thread: while jobs are queued, a set flag is simply reset there before the
   * head job is taken.
   */
  protected boolean m_clearOutputPending = false;

  private boolean m_eventThreadLife = true;
  private boolean m_outputThreadLife = true;
  private boolean m_statusThreadLife = true;

  /**
   * False from a failed async job until that job is cleared. While it is false, the output thread
   * does not honour a stop request at the point where it checks this flag.
   */
  private boolean m_lastOutputResult = true;

  /**
   * True from the moment the head job is taken until firstAsyncOutputProcessed removes it.
   */
  protected boolean m_processingAsyncOutput = false;

  protected Vector m_eventQueue = new Vector();
  protected List m_asyncOutputQueue = new ArrayList();

  /**
   * Monitor for the job queue and m_outputThreadLife. m_eventLock guards the event queue,
   * m_freezeEvents and m_eventThreadLife. m_statusLock guards m_statusThreadLife and lets
   * disabling wake the polling thread early.
   */
  protected Object m_asyncOutputLock = new Object();
  protected Object m_eventLock = new Object();
  private Object m_statusLock = new Object();

  private Thread m_eventThread;
  private Thread m_outputThread;
  private Thread m_statusThread;

  /**
   * Last status read from the printer. The one-element array is also the lock in
   * updateStatus(PrinterStatus), and each new reading is compared against it to decide which
   * events to post.
   */
  protected PrinterStatus[] m_cachedStatus = { new PrinterStatus() };

  private String m_commandEmulatorConfig = null;
  
  private IOPort m_port;
  private String m_portName;
  private String m_portSettings;
  /**
   * Defaults that apply when the configuration entry lacks an Integer property of the same name.
   * m_ioTimeoutMillis is passed to IOPort.getPort, and m_ioProgressTimeout bounds how long
   * outputData keeps trying without any bytes being written.
   */
  private int m_ioTimeoutMillis = 5000;
  private int m_ioProgressTimeout = 10000;
  private int m_etbTimeoutMillis = 10000;

  private boolean m_autoReset = false;

  private EventCallbacks m_eventCallbacks;
  // Swing용 변수 선언
  protected JRadioButton radio1;
	protected JRadioButton radio2;
	protected JRadioButton radio3;
	protected JTextField textPortName;
	protected JTextField textMode;
	protected JButton button;
	protected JTextField textField;
  
  
  
  private String m_modelName = "";
  private int m_printerCategory;

  protected String m_physicalDeviceDescription = "";

  protected CommandESC m_recPrintMethods = new CommandESC();

  protected PrinterFont m_recPrinterFont = null;
  protected PrinterFont m_slpPrinterFont = null;

  /**
   * Reads settings from the configuration entry. portName and portSettings must be present as
   * Strings or construction fails; the three timeouts are optional and are ignored unless they are
   * typed Integer. No port is opened here; that waits for setDeviceEnabled(true).
   */
  public POSPrinterBase(JposEntry entry, boolean[] claimLock)
    throws JposException
  {
    this.m_modelName = (String)entry.getPropertyValue("model");
    // ThermalPrinter and DotPrinter map to category 2 and anything else maps to 6. checkHealth
    // tests bit 0x4: 6 & 4 = 4 gives a text-only result, while 2 & 4 = 0 makes it print a test
    // page on the receipt station.
    if ((((String)entry.getPropertyValue("printerCategory")).equals("ThermalPrinter")) || (((String)entry.getPropertyValue("printerCategory")).equals("DotPrinter")))
    {
      this.m_printerCategory = 2;
    }
    else
    {
      this.m_printerCategory = 6;
    }
    if ((!(entry.hasPropertyWithName("portName"))) || (String.class != entry.getPropertyType("portName")))
    {
      throw new JposException(104, "A required configuration property (\"portName\" of type String) is missing.");
    }

  

    this.m_portName = ((String)entry.getPropertyValue("portName"));
    if ((!(entry.hasPropertyWithName("portSettings"))) || (String.class != entry.getPropertyType("portSettings")))
    {
      throw new JposException(104, "A required configuration property (\"portSettings\" of type String) is missing.");
    }

    this.m_portSettings = ((String)entry.getPropertyValue("portSettings"));
    if ((entry.hasPropertyWithName("ioTimeoutMillis")) && (Integer.class == entry.getPropertyType("ioTimeoutMillis")))
    {
      this.m_ioTimeoutMillis = ((Integer)entry.getPropertyValue("ioTimeoutMillis")).intValue();
    }
    if ((entry.hasPropertyWithName("ioProgressTimeout")) && (Integer.class == entry.getPropertyType("ioProgressTimeout")))
    {
      this.m_ioProgressTimeout = ((Integer)entry.getPropertyValue("ioProgressTimeout")).intValue();
    }
    if ((entry.hasPropertyWithName("etbTimeoutMillis")) && (Integer.class == entry.getPropertyType("etbTimeoutMillis")))
    {
      this.m_etbTimeoutMillis = ((Integer)entry.getPropertyValue("etbTimeoutMillis")).intValue();
    }

    this.m_claimLock = claimLock;
  }

  /**
   * Tries to close an instance that is collected while still open; any failure is dropped, since
   * nothing could handle it here.
   */
  protected void finalize()
  {
    try
    {
      close();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Called when the service instance is discarded. It only closes and ignores errors, so deletion
   * always completes.
   */
  public synchronized void deleteInstance()
    throws JposException
  {
    try
    {
      close();
    }
    catch (JposException localJposException)
    {
    }
  }

  public String getCheckHealthText()
    throws JposException
  {
    return this.m_checkHealthText;
  }

  public boolean getClaimed()
    throws JposException
  {
    synchronized (this.m_claimLock)
    {
      return this.m_claimLock[0];
    }
  }

  public boolean getDeviceEnabled()
    throws JposException
  {
    return this.m_deviceEnabled;
  }

  /**
   * Requires a claim and state 2, so enablement cannot change while jobs are queued or an error is
   * pending. Enabling opens the port and starts the worker threads; disabling stops them and
   * releases the port. A call that matches the current value does nothing.
   */
  public synchronized void setDeviceEnabled(boolean enabled)
    throws JposException
  {
    verifyClaimedState();
    if (2 != getState()) {
      throw new JposException(106, "This request failed because the device is busy.");
    }

    if (enabled != this.m_deviceEnabled)
    {
      if (enabled)
      {
        try
        {
          this.m_port = IOPort.getPort(this.m_portName, this.m_portSettings, this.m_ioTimeoutMillis);

          // Seeds the cache with the real status, so the first poll compares against the printer
          // rather than a default PrinterStatus and does not post spurious change events.
          this.m_cachedStatus[0] = this.m_port.retreiveStatus();
        }
        catch (IOPortException localIOPortException) {
          throw new JposException(107, "The device communications channel could not be opened, check the device and retry.");
        }

        if (null != this.m_eventThread)
        {
          return;
        }
        // Each life flag is set to true before its thread starts, so the new thread's first check
        // does not see the false left by an earlier disable.
        this.m_eventThreadLife = true;
        this.m_eventThread = new Thread(new EventServer());
        this.m_eventThread.start();
        if (null != this.m_statusThread)
        {
          return;
        }
        this.m_statusThreadLife = true;
        this.m_statusThread = new Thread(new StatusServer());
        this.m_statusThread.start();
        if (null != this.m_outputThread)
        {
          return;
        }
        this.m_outputThreadLife = true;
        this.m_outputThread = new Thread(new OutputServer());
        this.m_outputThread.start();
        this.m_deviceEnabled = true;
      } else {
        // Threads are stopped one by one: the life flag is cleared and notifyAll is called under
        // that thread's own monitor, so a waiting thread wakes and sees the flag, then the thread
        // is joined. Output stops first and events last, so the event thread is still delivering
        // while the other two finish.
        synchronized (this.m_asyncOutputLock)
        {
          this.m_outputThreadLife = false;
          this.m_asyncOutputLock.notifyAll();
        }
        try
        {
          // join lets a job already being written run to its end. An interrupt here is ignored,
          // and the field is cleared either way.
          this.m_outputThread.join();
        }
        catch (InterruptedException localInterruptedException1)
        {
        }
        finally
        {
          this.m_outputThread = null;
        }

        synchronized (this.m_statusLock)
        {
          this.m_statusThreadLife = false;
          this.m_statusLock.notifyAll();
        }
        try
        {
          this.m_statusThread.join();
        }
        catch (InterruptedException localInterruptedException2)
        {
        }
        finally
        {
          this.m_statusThread = null;
        }

        synchronized (this.m_eventLock)
        {
          this.m_eventThreadLife = false;
          this.m_eventLock.notifyAll();
        }
        try
        {
          this.m_eventThread.join();
        }
        catch (InterruptedException localInterruptedException3)
        {
        }
        finally
        {
          this.m_eventThread = null;
        }

        // Released only after all threads have stopped, because outputData and updateStatus lock
        // on m_port and use it.
        IOPort.releasePort(this.m_port);
        this.m_port = null;

        this.m_deviceEnabled = false;
      }
    }
  }

  public String getDeviceServiceDescription()
    throws JposException
  {
    return "BraroNor JavaPOS POSPrinter Service Driver";
  }

  public int getDeviceServiceVersion()
    throws JposException
  {
    return 1013008;
  }

  public boolean getFreezeEvents()
    throws JposException
  {
    synchronized (this.m_eventLock)
    {
      return this.m_freezeEvents;
    }
  }

  /**
   * notifyAll wakes the event thread, so unfreezing delivers queued events at once. While events
   * are frozen they stay queued, and an output thread waiting for an error response keeps waiting
   * too.
   */
  public void setFreezeEvents(boolean freezeEvents)
    throws JposException
  {
    synchronized (this.m_eventLock)
    {
      this.m_freezeEvents = freezeEvents;
      this.m_eventLock.notifyAll();
    }
  }

  public String getPhysicalDeviceDescription()
    throws JposException
  {
    return this.m_physicalDeviceDescription;
  }

  public String getPhysicalDeviceName()
    throws JposException
  {
    return "BraroNor " + this.m_modelName;
  }

  public int getState()
    throws JposException
  {
    synchronized (this.m_serviceState)
    {
      return this.m_serviceState[0];
    }
  }

  /**
   * Stores the callbacks the event thread fires into. They must be set before the device is
   * enabled, because EventServer calls them directly. The service is left in state 2.
   */
  public synchronized void open(String logicalName, EventCallbacks callbacks)
    throws JposException
  {
    this.m_eventCallbacks = callbacks;
    try
    {
      if (null != this.m_commandEmulatorConfig)
      {
      }
    }
    catch (Exception localException)
    {
      throw new JposException(104, "Failed to create the specified CommandEmulator", localException);
    }

    setServiceState(2);
  }

  /**
   * From state 2, close disables the device, releases the claim and frees the port, ignoring
   * failures from each step, then returns to state 1. In state 1 the service is already closed and
   * nothing happens. Any other state, such as 3 while jobs are queued or 4 after an error, is
   * refused.
   */
  public synchronized void close() throws JposException
  {
    int state = getState();

    if (1 != state) {
      if (2 == state)
      {
        try
        {
          setDeviceEnabled(false);
        }
        catch (JposException localJposException1) {
        }
        try {
          // release fails when the service is not claimed; for an open but unclaimed service that
          // is expected, so it is ignored.
          release();
        }
        catch (JposException localJposException2) {
        }
        if (null != this.m_port) {
          IOPort.releasePort(this.m_port);
          this.m_port = null;
        }
        setServiceState(1);
      } else {
        throw new JposException(113, "This request is illegal because the service is busy processing asynchronous output.");
      }
    }
  }

  /**
   * A timeout of -1 waits without limit, 0 tries once, and a positive value is a budget in
   * milliseconds shared across wakeups; values below -1 are rejected. The wait is on the shared
   * m_claimLock array, which release notifies.
   */
  public synchronized void claim(int timeout)
    throws JposException
  {
    if (-1 > timeout) {
      throw new JposException(106, "The claim operation was aborted because an invalid timeout parameter was specified.");
    }
    synchronized (this.m_claimLock)
    {
      while ((this.m_claimLock[0]) && (timeout != 0))
      {
        try
        {
          long startTime = System.currentTimeMillis();

          // Object.wait(0) waits without limit. For a finite timeout the remainder is recomputed
          // after each wakeup: with 500 and a wakeup after 200 ms, 300 remains. If the wakeup took
          // longer than what remained, the budget drops to 0 and the loop ends.
          this.m_claimLock.wait(-1 == timeout ? 0 : timeout);

          if (-1 == timeout) {
            continue;
          }
          long elapsed = System.currentTimeMillis() - startTime;
          if (elapsed > timeout)
            timeout = 0;
          else
            timeout -= (int)elapsed;
        }
        catch (InterruptedException localInterruptedException)
        {
          throw new JposException(106, "The claim operation was aborted because of thread interruption.");
        }
      }

      // The flag can still be set here only when the budget ran out, which includes timeout 0 on a
      // device that is already claimed.
      if (this.m_claimLock[0]) {
        throw new JposException(112, "The claim operation timed out");
      }
      this.m_claimLock[0] = true;
    }
  }

  /**
   * Disables the device first; if that throws, for instance because the state is not 2, the claim
   * is kept. Only then is the flag cleared and every waiting claim call notified.
   */
  public synchronized void release()
    throws JposException
  {
    synchronized (this.m_claimLock)
    {
      if (!this.m_claimLock[0]) {
        throw new JposException(106, "This request is illegal because the service is not already claimed.");
      }
      setDeviceEnabled(false);

      this.m_claimLock[0] = false;
      this.m_claimLock.notifyAll();
    }
  }

  /**
   * Level 2 prints a test page synchronously through outputData and records progress in
   * m_checkHealthText. Level 3 opens a modal dialog whose button does the same print. Level 1 and
   * any other level are refused.
   */
  public void checkHealth(int level)
    throws JposException
  {
    List printData;

    if (1 == level) {
      throw new JposException(106, "This request failed because the specified checkHealth level is unsupported.");
    }
    if (2 == level) {
      verifyDeviceEnabledState();

      // The text is reset on each call. On failure, the message and an abort line are appended and
      // the same exception is rethrown.
      this.m_checkHealthText = "Doing checkHealth...\n";
      try
      {
        // Category 6 (see the constructor) takes this branch and reports success for both stations
        // without printing anything.
        if (4 == (this.m_printerCategory & 0x4))
        {
          this.m_checkHealthText = (this.m_checkHealthText + "  checking receipt station...\n");
          this.m_checkHealthText = (this.m_checkHealthText + "    success!\n");

          this.m_checkHealthText = (this.m_checkHealthText + "  checking slip station...\n");
          this.m_checkHealthText = (this.m_checkHealthText + "    success!\n");
          
        }
        else
        {
          this.m_checkHealthText = (this.m_checkHealthText + "  checking receipt station...\n");
          // Turns the escape sequences in the test text into byte chunks and writes them directly
          // rather than through the job queue, so the print runs on the calling thread and any
          // failure throws here.
          printData = this.m_recPrintMethods.parseEscapeSequences(0, getCheckHealthData(), false);
          outputData(printData);
          this.m_checkHealthText = (this.m_checkHealthText + "    success!\n");
        }
      }
      catch (JposException localJposException) {
        this.m_checkHealthText = (this.m_checkHealthText + "    failure - " + localJposException.getMessage() + "\n");
        this.m_checkHealthText = (this.m_checkHealthText + "aborted!\n");
        throw localJposException;
      }
    } else if (3 == level) {
      // An invisible owner frame: zero size, undecorated and iconified, so only the dialog appears
      // on screen. It is disposed after the dialog closes.
      JFrame frameBraroNor = new JFrame("JavaPOS POSPrinter");
      frameBraroNor.setState(Frame.ICONIFIED);
      frameBraroNor.setExtendedState(Frame.ICONIFIED);
      frameBraroNor.setBounds(0,0,0,0);
      frameBraroNor.setResizable(false);
      frameBraroNor.setUndecorated(true);
      
      try {
          // Sets the look and feel for all Swing UI in the JVM, not just this dialog. If it fails,
          // only a stack trace is printed and the current look and feel is kept.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
          e.printStackTrace();
      }
    
      // The dialog is modal, so setVisible(true) below blocks this checkHealth call until the
      // dialog is closed, while button clicks run actionPerformed on the Swing event thread.
      final JDialog dialog = new JDialog(frameBraroNor,"JavaPOS POSPrinter", true);
		dialog.setSize(350,210);
		dialog.setResizable(false);
		// 다이얼로그가 열리는 위치를 지정한다.
		Rectangle bound = dialog.getGraphicsConfiguration().getBounds();
		// Centres the dialog on its screen: on a 1920x1080 screen at 0,0, the 350x210 dialog goes
		// to x = 960 - 175 = 785 and y = 540 - 105 = 435.
		dialog.setLocation(bound.x+bound.width/2-dialog.getSize().width/2,
			bound.y+bound.height/2-dialog.getSize().height/2);
		Container cp = dialog.getContentPane();

		// 라디오 버튼을 생성한다.
		radio1 = new JRadioButton("Journal");
		radio2 = new JRadioButton("Receipt");
		radio3 = new JRadioButton("Slip");	
      // The model shown comes from Version when Version.isSLKTS100 is set and from the configured
      // model otherwise; the port name is the same in both cases.
      if(Version.isSLKTS100){
    	  textPortName=new JTextField("PortName : "+m_portName);
    	  textMode = new JTextField("ModeName : "+Version.slkTS100ModName);
      }
      else{
    	  textPortName=new JTextField("PortName : "+m_portName);
    	  textMode = new JTextField("ModeName : "+m_modelName);
      }
		
		// Only the Receipt button joins the group and the panel, so it is the sole station
		// offered, and actionPerformed prints only when it is selected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(radio2);

		// 라디오버튼을 그룹화한다.
		JPanel p1 = new JPanel();
		p1.setLayout(new BoxLayout(p1, BoxLayout.PAGE_AXIS));
		p1.add(textMode);
		p1.add(textPortName);
		p1.add(radio2);

		p1.setBorder(BorderFactory.createTitledBorder("Station"));
		p1.setPreferredSize(new Dimension(325,100));
      
		JPanel p11 = new JPanel();
		p11.setPreferredSize(new Dimension(325,105));
		
		p11.add(p1,BorderLayout.PAGE_START);
		cp.add(p11,BorderLayout.PAGE_START);		

		// 버튼을 생성하고 엑션 리스너를 등록한다.
		JPanel p2 = new JPanel();
		button = new JButton("CheckHealth");	
		button.setPreferredSize(new Dimension(323,28));
		button.addActionListener(this);
		p2.add(button);
		// Making the CheckHealth button the default lets Enter trigger it.
		dialog.getRootPane().setDefaultButton(button);

		cp.add(p2,BorderLayout.CENTER);

		// 결과 코드를 표시할 패널을 생성한다.
		JPanel p3 = new JPanel();
		textField = new JTextField("");
		textField.setPreferredSize(new Dimension(323,26));
		textField.setEditable(false);		
		p3.add(textField);
		
		cp.add(p3,BorderLayout.PAGE_END);
	
		radio2.setEnabled(true);
		// The two info fields are disabled, so they show the model and port but cannot be edited.
		textPortName.setEnabled(false);
		textMode.setEnabled(false);
		radio2.setSelected(true);
	
		// Closing the dialog disposes it and returns from setVisible; the owner frame is then
		// disposed explicitly.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	    frameBraroNor.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
		frameBraroNor.pack();
		frameBraroNor.setVisible(false);
		dialog.setVisible(true);
		frameBraroNor.dispose();
    }
    else
    {
      throw new JposException(106, "This request failed because the specified command parameter is unsupported.");
    }
  }

  /**
   * No directIO command is supported; every call is refused.
   */
  public void directIO(int command, int[] data, Object object)
    throws JposException
  {
    throw new JposException(106, "This request failed because the specified command parameter is unsupported.");
  }

  public int getPowerNotify()
    throws JposException
  {
    synchronized (this.m_powerNotifyEnabled)
    {
      return this.m_powerNotifyEnabled[0];
    }
  }

  /**
   * Can only change while the device is disabled, and only to 0 or 1. With 1, status reads track
   * power state and announce each change.
   */
  public void setPowerNotify(int powerNotify) throws JposException {
    if (this.m_deviceEnabled) {
      throw new JposException(105, "This request is illegal because the service is enabled. ");
    }
    if ((0 != powerNotify) && (1 != powerNotify)) {
      throw new JposException(106, "This request is illegal because the powerNotify parameter is unsupported.");
    }
    synchronized (this.m_powerNotifyEnabled)
    {
      this.m_powerNotifyEnabled[0] = powerNotify;
    }
  }

  public int getPowerState()
    throws JposException
  {
    synchronized (this.m_powerState)
    {
      return this.m_powerState[0];
    }
  }

  /**
   * Only stores the value under its array's lock; each caller decides whether to post an event.
   */
  protected void setPowerState(int powerState) {
    synchronized (this.m_powerState)
    {
      this.m_powerState[0] = powerState;
    }
  }

  /**
   * Writes one print job synchronously while holding m_port, so the polling thread's updateStatus
   * and any other writer must wait. It first reads the status, updates the power state and the
   * cache, and refuses to print when the cover is open, the paper is out or the printer is
   * offline; then it joins the chunks and writes them.
   */
  protected void outputData(List printData)
    throws JposException
  {
    synchronized (this.m_port)
    {
      PrinterStatus status = null;
      try {
        status = this.m_port.retreiveStatus();
      }
      catch (IOPortException localIOPortException1) {
        // A failed status read means the port is not answering. With notification on, the power
        // state becomes 2002 with a single event, and the print fails.
        if ((1 == getPowerNotify()) && (2002 != getPowerState()))
        {
          setPowerState(2002);
          addEvent(new StatusUpdateEvent(this, 2002));
        }

        throw new JposException(107, "This print operation failed because device communication failed.");
      }

      // On recovery from 2002 with a reading that is not offline, this posts 2003, and
      // updateStatus(status) then moves the state on to 2001, so a recovery fires two events in
      // that order.
      if (1 == getPowerNotify()) {
        if (status.offline) {
          if (2003 != getPowerState()) {
            setPowerState(2003);
            addEvent(new StatusUpdateEvent(this, 2003));
          }

        }
        else if (2002 == getPowerState()) {
          setPowerState(2003);
          addEvent(new StatusUpdateEvent(this, 2003));
        }

      }

      // Can throw for an open cover or empty paper after the new status is cached and any change
      // events are posted; the job is then not written.
      updateStatus(status);

      if ((1 == getPowerNotify()) && (!status.offline) && (2001 != getPowerState())) {
        setPowerState(2001);
        addEvent(new StatusUpdateEvent(this, 2001));
      }

      if (status.offline) {
        throw new JposException(108, "This print operation failed because the device is offline.");
      }
      try
      {
        byte[] chunk = null;
        int offset = 0;

        // join all chunks into one buffer
        int totalLength = 0;
        int index;
        // Works in two passes: the first sums the lengths to size the buffer and the second
        // copies. Chunks of 10, 20 and 5 bytes give a 35-byte buffer filled at offsets 0, 10 and
        // 30.
        for (index = 0; index < printData.size(); ++index) {
          chunk = (byte[])printData.get(index);
          totalLength += chunk.length;
        }

        byte[] outputBytes = new byte[totalLength];
        for (index = 0; index < printData.size(); ++index)
        {
          chunk = (byte[])printData.get(index);
          System.arraycopy(chunk, 0, outputBytes, offset, chunk.length);
          offset += chunk.length;
        }
        long lastProgressTime;
        if (null != outputBytes)
        {
          // keep writing until everything is sent or no progress is made within m_ioProgressTimeout
          lastProgressTime = System.currentTimeMillis();
          int written = 0;
          // Each partial write continues from the first unsent byte. The progress clock restarts
          // whenever writePort returns a non-zero count, so a slow printer may take longer than
          // m_ioProgressTimeout in total as long as it keeps accepting bytes.
          while ((System.currentTimeMillis() - lastProgressTime < this.m_ioProgressTimeout) && (written < outputBytes.length)) {
            int count = this.m_port.writePort(outputBytes, written, outputBytes.length - written);
            written += count;
            if (0 != count) {
              lastProgressTime = System.currentTimeMillis();
            }

          }

          // On a stall the status is refreshed first, so an exception from updateStatus, such as
          // one for an open cover, is thrown in place of the generic 112.
          if (written < outputBytes.length) {
            updateStatus();

            throw new JposException(112);
          }
        }
      }
      catch (IOPortException localIOPortException2)
      {
        updateStatus();

        throw new JposException(112);
      }
      // Marks the last output as successful, which lets a stopping output thread exit.
      this.m_lastOutputResult = true;
    }
  }

  /**
   * Reads the printer status under m_port and applies it as outputData does. The status thread
   * calls this about once a second, and outputData calls it after a failed write. The finally
   * block runs even when updateStatus(status) throws, so power state and error recovery are still
   * handled for a reading with the cover open.
   */
  protected void updateStatus()
    throws JposException
  {
    synchronized (this.m_port) {
      PrinterStatus status = null;
      try {
        status = this.m_port.retreiveStatus();
      }
      catch (IOPortException localIOPortException) {
        if ((1 == getPowerNotify()) && (2002 != getPowerState()))
        {
          setPowerState(2002);
          addEvent(new StatusUpdateEvent(this, 2002));
        }

        throw new JposException(107, "This print operation failed because device communication failed.");
      }

      if (1 == getPowerNotify()) {
        if (status.offline) {
          if (2003 != getPowerState()) {
            setPowerState(2003);
            addEvent(new StatusUpdateEvent(this, 2003));
          }

        }
        else if (2002 == getPowerState()) {
          setPowerState(2003);
          addEvent(new StatusUpdateEvent(this, 2003));
        }

      }

      try
      {
        updateStatus(status);
      }
      finally {
        if ((getPowerNotify() == 1) && (!status.offline) && (2001 != getPowerState()))
        {
          setPowerState(2001);

          addEvent(new StatusUpdateEvent(this, 2001));
        }

        // Leaves the error state only when every listed fault has cleared: not offline, cover
        // closed, receipt paper neither near-empty nor empty, and no receive buffer overflow. The
        // service then returns to state 2 with a blank error.
        if ((!status.offline) && (!status.coverOpen) && (!status.receiptPaperNearEmptyInner) && (!status.receiptPaperEmpty) && (!status.receiveBufferOverflow) && (4 == getState()))
        {
          setErrorLevel(1, 2, "");
          setServiceState(2);
        }
      }
    }
  }

  /**
   * Swaps the new reading into the cache and posts StatusUpdateEvents only for changes against the
   * previous reading, so repeated polls of the same condition post nothing new. It then throws for
   * an open cover or empty paper every time a reading shows them.
   */
  protected void updateStatus(PrinterStatus status)
    throws JposException
  {
    synchronized (this.m_cachedStatus)
    {
      if (getPowerNotify() == 1) {
        if (status.offline) {
          if (getPowerState() != 2003) {
            setPowerState(2003);

            addEvent(new StatusUpdateEvent(this, 2003));
          }
        }
        else if (getPowerState() != 2001) {
          setPowerState(2001);

          addEvent(new StatusUpdateEvent(this, 2001));
        }
      }
      PrinterStatus previousStatus = this.m_cachedStatus[0];
      // The cache is replaced before the throws below, so the next call compares against this
      // reading even when this one fails.
      this.m_cachedStatus[0] = status;

      // Cover events fire only on a change: 11 when the cover opens and 12 when it closes again.
      if (status.coverOpen) {
        if (!previousStatus.coverOpen)
          addEvent(new StatusUpdateEvent(this, 11));
      }
      else if (previousStatus.coverOpen) {
        addEvent(new StatusUpdateEvent(this, 12));
      }

      // Paper is checked from worst to best: 24 on becoming empty; 25 on becoming near-empty,
      // including a step back from empty; 26 once neither holds and the previous reading had
      // either. Going straight from empty to fine posts only 26.
      if (status.receiptPaperEmpty) {
        if (!previousStatus.receiptPaperEmpty) {
          addEvent(new StatusUpdateEvent(this, 24));
        }
      }
      else if (status.receiptPaperNearEmptyInner) {
        if ((previousStatus.receiptPaperEmpty) || (!previousStatus.receiptPaperNearEmptyInner)) {
          addEvent(new StatusUpdateEvent(this, 25));
        }
      }
      else if ((previousStatus.receiptPaperEmpty) || (previousStatus.receiptPaperNearEmptyInner)) {
        addEvent(new StatusUpdateEvent(this, 26));
      }

      if (status.coverOpen)
        throw new JposException(114, 201, "This print request failed because the device's cover is open.");

      if (status.receiptPaperEmpty)
        throw new JposException(114, 203, "This print request failed because the device is out of paper.");
    }
  }

  protected void verifyClaimedState()
    throws JposException
  {
    synchronized (this.m_claimLock)
    {
      if (!this.m_claimLock[0])
        throw new JposException(103, "The service is not claimed.");
    }
  }

  /**
   * Checks the claim before the enabled flag, so an unclaimed service always reports the claim
   * error first.
   */
  protected void verifyDeviceEnabledState()
    throws JposException
  {
    verifyClaimedState();

    if (!this.m_deviceEnabled)
      throw new JposException(105, "The service is not enabled.");
  }

  /**
   * Acts only on a real change. Any state other than 4 wipes the error string, and entering state
   * 2 posts the one-time 1001 event when m_flagWhenIdle is set.
   */
  protected void setServiceState(int state)
  {
    synchronized (this.m_serviceState)
    {
      if (this.m_serviceState[0] != state) {
        this.m_serviceState[0] = state;

        if (this.m_serviceState[0] != 4) {
          this.m_errorString = "";
        }
        if ((this.m_serviceState[0] == 2) && (this.m_flagWhenIdle))
        {
          this.m_flagWhenIdle = false;

          addEvent(new StatusUpdateEvent(this, 1001));
        }
      }
    }
  }

  /**
   * Queues a print job for the output thread under the next ID, moves the service to state 3 and
   * wakes the thread. With m_outputId at 9999 the next job gets 10000; at 10000 the next job gets
   * 1.
   */
  protected void addAsyncOutput(List printData)
    throws JposException
  {
    synchronized (this.m_asyncOutputLock)
    {
      if (9999 < this.m_outputId) {
        this.m_outputId = 0;
      }
      this.m_outputId += 1;

      this.m_asyncOutputQueue.add(new AsyncOutputDataStruct(printData, this.m_outputId));

      setServiceState(3);
      this.m_asyncOutputLock.notifyAll();
    }
  }

  /**
   * Blocks until a job is queued and no clear is pending, then returns the head job without
   * removing it; firstAsyncOutputProcessed removes it later. Returns null when the output thread
   * is being stopped or the wait is interrupted. Unlike OutputServer's own loop, it keeps waiting
   * while m_clearOutputPending is set.
   */
  protected AsyncOutputDataStruct retreiveAsyncOutputOrDie()
  {
    AsyncOutputDataStruct output;
    synchronized (this.m_asyncOutputLock) {
      while (((this.m_asyncOutputQueue.isEmpty()) || (this.m_clearOutputPending)) && (this.m_outputThreadLife))
      {
        try {
          this.m_asyncOutputLock.wait();
        } catch (InterruptedException localInterruptedException) {
          return null;
        }
      }

      if (!this.m_outputThreadLife) {
        return null;
      }
      this.m_processingAsyncOutput = true;

      output = (AsyncOutputDataStruct)this.m_asyncOutputQueue.get(0);
    }
    return output;
  }

  /**
   * Removes the head job, optionally posts its OutputCompleteEvent with the job's ID, and sets
   * state 2 if the queue is now empty or 3 otherwise. A job must have been taken from the head
   * first, as the output thread does.
   */
  protected void firstAsyncOutputProcessed(boolean notifyComplete)
  {
    synchronized (this.m_asyncOutputLock) {
      this.m_processingAsyncOutput = false;
      AsyncOutputDataStruct output = (AsyncOutputDataStruct)this.m_asyncOutputQueue.remove(0);

      if (notifyComplete) {
        addEvent(new OutputCompleteEvent(this, output.getOutputID()));
      }
      if (this.m_asyncOutputQueue.isEmpty())
        setServiceState(2);
      else {
        setServiceState(3);
      }

      this.m_asyncOutputLock.notifyAll();
    }
  }

  /**
   * Posting never waits for delivery; the event thread takes events from this queue in order.
   */
  protected void addEvent(JposEvent event)
  {
    synchronized (this.m_eventLock)
    {
      this.m_eventQueue.add(event);
      this.m_eventLock.notifyAll();
    }
  }

  /**
   * Builds the test page as text with JavaPOS escape sequences. Each sample line resets with ESC|N
   * and applies the attribute its words name; callers pass the text to parseEscapeSequences to get
   * printer bytes.
   */
  protected String getCheckHealthData()
  {
    StringBuffer data = new StringBuffer();

    if (Version.isSLKTS100) {
  	  data.append(Version.slkTS100ModName + " - CheckHealth" + '\n');
  	} else { 
  		data.append(this.m_modelName + " - CheckHealth" + '\n');
  	}
   
    data.append("\u001B|NPort name : \u001B|uC" + this.m_portName + "\n");

    data.append('\n');
    data.append("\u001B|N\u001B|bCbold\n");
    data.append("\u001B|N\u001B|uCunderline\n");
    data.append("\u001B|N\u001B|rvCreverse\n");

    data.append("\u001B|N\u001B|4C2x wide 2x high\n");
    data.append("\u001B|N\u001B|cAcenter alignment\n");
    data.append("\u001B|N\u001B|rAright aligment\n");
    data.append("\u001B|Nnormal\n");
    data.append(Version.vers + "\n");
    return data.toString();
  }

  /**
   * Any level other than 1 moves the service to state 4, where setDeviceEnabled and close are
   * refused until updateStatus or firstAsyncOutputProcessed moves it back. Level 1 records no
   * error but leaves the state as it is. setServiceState locks m_serviceState again, and Java
   * monitors are reentrant, so this does not block.
   */
  protected void setErrorLevel(int level, int station, String message)
  {
    synchronized (this.m_serviceState)
    {
      if (1 != level) {
        setServiceState(4);
      }
      this.m_errorLevel = level;
      this.m_errorStation = station;
      this.m_errorString = message;
    }
  }

/**
 * Handles the CheckHealth button on the Swing event thread. It prints the test page on the receipt
 * station through outputData and shows JPOS_SUCCESS or the name of the error code in the result
 * field. Progress is appended to m_checkHealthText without resetting it, so repeated clicks keep
 * adding lines.
 */
public void actionPerformed(ActionEvent e) {
    if (e.getSource().equals(button)) {
    	try
		      {
		        verifyDeviceEnabledState();
		        List printData;
		        if(radio2.isSelected()) {
		          this.m_checkHealthText = (this.m_checkHealthText + "  checking receipt station...\n");
		          printData = this.m_recPrintMethods.parseEscapeSequences(0, getCheckHealthData(), false);
		          outputData(printData);
		        }
		      }
		      catch (JposException localJposException) {
		        this.m_checkHealthText = (this.m_checkHealthText + "    failure - " + localJposException.getMessage() + "\n");
		        this.m_checkHealthText = (this.m_checkHealthText + "aborted!\n");
		        // Maps the numeric code to its JposConst name. For extended errors the
		        // printer-specific code picks the name, and any code not listed shows a generic
		        // message.
		        switch(localJposException.getErrorCode()) {
					case JposConst.JPOS_SUCCESS:
						textField.setText("JPOS_SUCCESS");
						break;
					case JposConst.JPOS_E_CLOSED:
						textField.setText("JPOS_E_CLOSED");
						break;
					case JposConst.JPOS_E_CLAIMED:
						textField.setText("JPOS_E_CLAIMED");
						break;
					case JposConst.JPOS_E_NOTCLAIMED:
						textField.setText("JPOS_E_NOTCLAIMED");
						break;
					case JposConst.JPOS_E_NOSERVICE:
						textField.setText("JPOS_E_NOSERVICE");
						break;
					case JposConst.JPOS_E_DISABLED:
						textField.setText("JPOS_E_DISABLED");
						break;
					case JposConst.JPOS_E_ILLEGAL:
						textField.setText("JPOS_E_ILLEGAL");
						break;
					case JposConst.JPOS_E_NOHARDWARE:
						textField.setText("JPOS_E_NOHARDWARE");
						break;
					case JposConst.JPOS_E_OFFLINE:
						textField.setText("JPOS_E_OFFLINE");
						break;
					case JposConst.JPOS_E_NOEXIST:
						textField.setText("JPOS_E_NOEXIST");
						break;
					case JposConst.JPOS_E_EXISTS:
						textField.setText("JPOS_E_EXISTS");
						break;
					case JposConst.JPOS_E_FAILURE:
						textField.setText("JPOS_E_FAILURE");
						break;
					case JposConst.JPOS_E_TIMEOUT:
						textField.setText("JPOS_E_TIMEOUT");
						break;
					case JposConst.JPOS_E_BUSY:
						textField.setText("JPOS_E_BUSY");
						break;
					case JposConst.JPOS_E_EXTENDED:
						switch(localJposException.getErrorCodeExtended()) {
							case POSPrinterConst.JPOS_EPTR_COVER_OPEN:
								textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_COVER_OPEN)");
								break;
							case POSPrinterConst.JPOS_EPTR_SLP_EMPTY:
								textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_SLP_EMPTY)");
								break;
							case POSPrinterConst.JPOS_EPTR_REC_EMPTY:
								textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_REC_EMPTY)");
								break;
							case POSPrinterConst.JPOS_EPTR_JRN_EMPTY:
								textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_JRN_EMPTY)");
								break;
							default:
								textField.setText("ResultCode Error !?");
						}
						break;
					default :
						textField.setText("ResultCode Error !?");
				}
		        // Returning here skips the success lines below.
		        return;
		      }
		      this.m_checkHealthText = (this.m_checkHealthText + "    success!\n");
		      textField.setText("JPOS_SUCCESS");
    	}
}

/**
 * Polls the printer through updateStatus about once a second while the device is enabled. Errors
 * are ignored, because their effects (events and error state) are already applied inside
 * updateStatus. The timed wait on m_statusLock lets disabling wake the thread at once instead of
 * waiting out the second.
 */
protected class StatusServer
    implements Runnable
  {
    public void run()
    {
      while (true)
      {
        synchronized (POSPrinterBase.this.m_statusLock) {
          if (!POSPrinterBase.this.m_statusThreadLife)
            return;
        }
        try
        {
          POSPrinterBase.this.updateStatus();
        } catch (JposException localJposException) {
        }
        synchronized (POSPrinterBase.this.m_statusLock)
        {
          try {
            POSPrinterBase.this.m_statusLock.wait(1000L);
          }
          catch (InterruptedException localInterruptedException2)
          {
          }
        }
      }
    }
  }

  /**
   * An error event the posting thread can block on until the application answers. setErrorResponse
   * accepts only 11 or 12, turns anything else into 12 and wakes waiters; getErrorResponse waits
   * for that answer and treats an interrupt as 12.
   */
  protected class WaitableErrorEvent extends ErrorEvent
  {
    private boolean errorResponseSet = false;

    public WaitableErrorEvent(Object source, int errorCode, int errorCodeExtended, int errorLocus, int response)
    {
      super(source, errorCode, errorCodeExtended, errorLocus, response);
    }

    public synchronized void setErrorResponse(int response)
    {
      if ((11 != response) && (12 != response)) {
        response = 12;
      }
      this.errorResponse = response;
      this.errorResponseSet = true;

      notifyAll();
    }

    public synchronized int getErrorResponse()
    {
      while (!this.errorResponseSet)
        try {
          wait();
        }
        catch (InterruptedException localInterruptedException)
        {
          this.errorResponse = 12;
          this.errorResponseSet = true;
        }
      return this.errorResponse;
    }
  }

  /**
   * Takes the head job and writes it with outputData; on success the job is removed and an
   * OutputCompleteEvent is posted. On failure the thread enters the error state, posts a
   * WaitableErrorEvent that defaults to 12 and blocks until the application answers. An answer of
   * 12 drops the job without a completion event and clears the error, while 11 leaves the job at
   * the head, so the next loop writes it again.
   */
  protected class OutputServer
    implements Runnable
  {
    public void run()
    {
      while (true) {
        AsyncOutputDataStruct output = null;
        synchronized (POSPrinterBase.this.m_asyncOutputLock)
        {
          while (((POSPrinterBase.this.m_asyncOutputQueue.isEmpty()) || (POSPrinterBase.this.m_clearOutputPending)) && (POSPrinterBase.this.m_outputThreadLife))
          {
            try
            {
              // An empty queue waits; a pending clear with jobs queued is just reset, and the loop
              // goes on to take the head job.
              if (POSPrinterBase.this.m_asyncOutputQueue.isEmpty()) {
                POSPrinterBase.this.m_asyncOutputLock.wait();
              }
              else
                POSPrinterBase.this.m_clearOutputPending = false;
            }
            catch (InterruptedException localInterruptedException3) {
              return;
            }
          }
          // A stop request ends the thread here only when the last output did not fail. Jobs still
          // queued when the thread stops are left in the queue.
          if ((!POSPrinterBase.this.m_outputThreadLife) && (POSPrinterBase.this.m_lastOutputResult))
          {
            return;
          }
          POSPrinterBase.this.m_processingAsyncOutput = true;

          output = (AsyncOutputDataStruct)POSPrinterBase.this.m_asyncOutputQueue.get(0);
          POSPrinterBase.this.m_asyncOutputLock.notifyAll();
        }
        // The write runs outside m_asyncOutputLock, so new jobs can be queued while it prints.
        try
        {
          POSPrinterBase.this.outputData(output.getAsyncOutputByteList());
          POSPrinterBase.this.firstAsyncOutputProcessed(true);
        } catch (JposException localJposException) {
          POSPrinterBase.this.m_lastOutputResult = false;
          POSPrinterBase.this.setErrorLevel(2, 2, localJposException.getMessage());

          // getErrorResponse blocks this thread until the listener answers through
          // setErrorResponse. While events are frozen the error event stays queued, and the thread
          // keeps waiting.
          WaitableErrorEvent errorEvent = new WaitableErrorEvent(this, localJposException.getErrorCode(), localJposException.getErrorCodeExtended(), 1, 12);

          POSPrinterBase.this.addEvent(errorEvent);
          if (12 == errorEvent.getErrorResponse())
          {
            POSPrinterBase.this.firstAsyncOutputProcessed(false);
            POSPrinterBase.this.m_lastOutputResult = true;

            POSPrinterBase.this.setErrorLevel(1, 2, "");
          }
        }
      }
    }
  }

  /**
   * Delivers queued events in order to the application's callbacks whenever events are not frozen.
   * Each event is removed under m_eventLock but fired outside it, so other threads can keep
   * posting during a slow callback. On a stop request it returns at once, leaving undelivered
   * events in the queue; event types other than the five checked are dropped.
   */
  protected class EventServer
    implements Runnable
  {
    public void run()
    {
      while (true) {
        JposEvent event = null;
        synchronized (POSPrinterBase.this.m_eventLock)
        {
          while (((POSPrinterBase.this.m_freezeEvents) || (POSPrinterBase.this.m_eventQueue.isEmpty())) && (POSPrinterBase.this.m_eventThreadLife))
          {
            try
            {
              POSPrinterBase.this.m_eventLock.wait();
            } catch (InterruptedException localInterruptedException3) {
              return;
            }
          }

          if (!POSPrinterBase.this.m_eventThreadLife) {
            return;
          }
          event = (JposEvent)POSPrinterBase.this.m_eventQueue.remove(0);
        }

        if ((event instanceof StatusUpdateEvent))
          POSPrinterBase.this.m_eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)event);
        else if ((event instanceof OutputCompleteEvent))
          POSPrinterBase.this.m_eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent)event);
        else if ((event instanceof DataEvent))
          POSPrinterBase.this.m_eventCallbacks.fireDataEvent((DataEvent)event);
        else if ((event instanceof ErrorEvent))
          POSPrinterBase.this.m_eventCallbacks.fireErrorEvent((ErrorEvent)event);
        else if ((event instanceof DirectIOEvent))
          POSPrinterBase.this.m_eventCallbacks.fireDirectIOEvent((DirectIOEvent)event);
      }
    }
  }
}
