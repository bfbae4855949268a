// Stand-in for the station framework's WebOp: one HTTP request being served.
package javax.baja.web;

import javax.baja.sys.User;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HTTP request, its response and the user who made it.
 */
public class WebOp
{
  private HttpServletRequest request;
  private HttpServletResponse response;
  private User user;

  public HttpServletRequest getRequest() { return request; }
  public HttpServletResponse getResponse() { return response; }
  public User getUser() { return user; }

  public WebOp(HttpServletRequest request, HttpServletResponse response, User user)
  {
    this.request = request;
    this.response = response;
    this.user = user;
  }
}
