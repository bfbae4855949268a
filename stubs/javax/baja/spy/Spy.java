// Stand-in for the station framework's spy pages: named diagnostic pages under one root.
package javax.baja.spy;

import java.util.HashMap;
import java.util.Map;

/**
 * A diagnostic page, and the pages added under it by name.
 */
public class Spy
{
  public static final Spy ROOT = new Spy();

  private Map children = new HashMap();

  public synchronized void add(String name, Spy spy) { children.put(name, spy); }

  public synchronized Spy get(String name) { return (Spy)children.get(name); }

  /**
   * Write this page; a page with no content of its own writes nothing.
   */
  public void write(SpyWriter out) throws Exception {}
}
