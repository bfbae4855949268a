// Stand-in for the station framework's user type.
package javax.baja.sys;

/**
 * A station user account.
 */
public class User
{
  private String username;

  public String getUsername() { return username; }

  public User(String username) { this.username = username; }
}
