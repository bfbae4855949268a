// Stand-in for the station framework's SpyWriter: writes a spy page as HTML.
package javax.baja.spy;

import java.io.Writer;
import java.io.PrintWriter;

/**
 * Writes HTML for a spy page.
 */
public class SpyWriter extends PrintWriter
{
  public void w(String html) { print(html); }

  public void startTable(boolean border) { print(border ? "<table border=\"1\">\n" : "<table>\n"); }

  public void endTable() { print("</table>\n"); }

  /**
   * One table row with a cell for each value.
   */
  public void tr(Object... cells)
  {
    print("<tr>");
    for (int i = 0; i < cells.length; i++) print("<td>" + cells[i] + "</td>");
    print("</tr>\n");
  }

  public SpyWriter(Writer out) { super(out); }
}
