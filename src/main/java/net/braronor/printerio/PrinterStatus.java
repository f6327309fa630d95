/*
 * Mutable set of printer status flags, each false until assigned.
 */
package net.braronor.printerio;

public class PrinterStatus
{
  public boolean offline;
  public boolean coverOpen;
  public boolean receiptPaperNearEmptyInner;
  public boolean receiptPaperEmpty;
  public boolean receiveBufferOverflow;
}
