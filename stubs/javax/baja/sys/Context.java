// Stand-in for the station framework's Context: the user a call is made for.
package javax.baja.sys;

/**
 * The context a call is made in.
 */
public interface Context
{
  /**
   * The user the call is made for, or null for none.
   */
  public User getUser();
}
