/*
 * Fixed build constants: a model flag, that model's name and the service's version text.
 */
package net.braronor;

public class Version
{
  public static final boolean isSLKTS100 = false;
  public static final String slkTS100ModName = "SLK-TS100";
  public static final String vers = "BraroNor JavaPOS POSPrinter Service 1.13.8";
}
