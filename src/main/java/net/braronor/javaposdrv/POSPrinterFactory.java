/*
 * The JavaPOS loader calls this factory to build a POSPrinterBase for a configured entry. All
 * entries with the same portName value get one shared one-element boolean array to use as their
 * claim flag.
 */
package net.braronor.javaposdrv;

import java.util.HashMap;
import java.util.Map;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class POSPrinterFactory
  implements JposServiceInstanceFactory
{
  // one claim for each printer port, shared by every service made for it
  private static final Map<Object, boolean[]> m_claimLocks = new HashMap<Object, boolean[]>();

  public JposServiceInstance createInstance(String logicalName, JposEntry entry)
    throws JposException
  {
    boolean[] claimLock;
    synchronized (m_claimLocks)
    {
      // Holding the map's monitor makes lookup and insert atomic. HashMap accepts a null key, so
      // entries without portName share one flag.
      claimLock = m_claimLocks.computeIfAbsent(entry.getPropertyValue("portName"), portName -> new boolean[1]);
    }
    return new POSPrinterBase(entry, claimLock);
  }
}
