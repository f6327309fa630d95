/*
 * Checks that CommandESC turns UnifiedPOS escape sequences into ESC/POS bytes. The parser's chunks
 * are joined into one array, so their order is checked as well.
 */
package net.braronor.tools;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class CommandESCTest
{
  private static byte[] parse(String data)
  {
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    // Passes station 0 and flag false; the parser ignores both.
    for (Object chunk : new CommandESC().parseEscapeSequences(0, data, false)) {
      joined.write((byte[])chunk, 0, ((byte[])chunk).length);
    }
    return joined.toByteArray();
  }

  @Test
  public void testPageSequencesBecomeEscPosCommands()
  {
    assertArrayEquals(new byte[] { 0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1D, 0x42, 0, 0x1D, 0x21, 0, 0x1B, 0x61, 0, 'a', '\n' },
      parse("\u001B|Na\n"));
    assertArrayEquals(new byte[] { 0x1B, 0x45, 1, 'b', 0x1B, 0x2D, 1, 0x1D, 0x42, 1, 0x1D, 0x21, 0x11, 0x1B, 0x61, 1, 0x1B, 0x61, 2, 'c' },
      parse("\u001B|bCb\u001B|uC\u001B|rvC\u001B|4C\u001B|cA\u001B|rAc"));
  }

  @Test
  public void sequenceThePrinterCannotDoIsLeftOut()
  {
    // ESC|iC has no entry in the command map, so only the text around it remains.
    assertArrayEquals(new byte[] { 'x', 'y' }, parse("x\u001B|iCy"));
  }
}
