/*
 * Declares an empty public class with no members.
 */
package net.braronor.tools;

public class PrinterFont
{
}
