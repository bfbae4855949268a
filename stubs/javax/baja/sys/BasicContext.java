// Stand-in for the station framework's BasicContext.
package javax.baja.sys;

/**
 * A context made for no signed-in user.
 */
public class BasicContext implements Context
{
  public User getUser() { return null; }
}
