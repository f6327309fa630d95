/*
 * Checked exception that carries only a message string.
 */
package net.braronor.printerio;

public class IOPortException extends Exception
{
  public IOPortException(String message)
  {
    super(message);
  }
}
