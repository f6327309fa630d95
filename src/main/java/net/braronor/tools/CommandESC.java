package net.braronor.tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandESC
{
  private static final Pattern m_sequence = Pattern.compile("\u001B\\|([^A-Z]*[A-Z]?)");
  private static final Map<String, byte[]> m_commands = new HashMap<String, byte[]>();

  static
  {
    // bold, underline, reverse, size and alignment back to normal
    m_commands.put("N", new byte[] { 0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1D, 0x42, 0, 0x1D, 0x21, 0, 0x1B, 0x61, 0 });
    m_commands.put("bC", new byte[] { 0x1B, 0x45, 1 });
    m_commands.put("uC", new byte[] { 0x1B, 0x2D, 1 });
    m_commands.put("rvC", new byte[] { 0x1D, 0x42, 1 });
    m_commands.put("4C", new byte[] { 0x1D, 0x21, 0x11 });
    m_commands.put("cA", new byte[] { 0x1B, 0x61, 1 });
    m_commands.put("rA", new byte[] { 0x1B, 0x61, 2 });
  }

  // Turns UnifiedPOS escape sequences (ESC | up to an upper-case letter) into ESC/POS commands;
  // one that this printer can't do is left out. The station and the flag make no difference here.
  public List parseEscapeSequences(int station, String data, boolean flag)
  {
    List output = new ArrayList();
    Matcher matcher = m_sequence.matcher(data);
    int index = 0;
    while (matcher.find())
    {
      addText(output, data.substring(index, matcher.start()));
      byte[] command = m_commands.get(matcher.group(1));
      if (null != command) {
        output.add(command.clone());
      }
      index = matcher.end();
    }
    addText(output, data.substring(index));
    return output;
  }

  private void addText(List output, String text)
  {
    if (0 < text.length()) {
      output.add(text.getBytes(StandardCharsets.ISO_8859_1));
    }
  }
}
