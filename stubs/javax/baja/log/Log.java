// Stand-in for the station framework's log API: hands on to java.util.logging.
package javax.baja.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log; trace is java.util.logging's FINE level.
 */
public class Log
{
  private Logger logger;

  public static Log getLog(String name) { return new Log(Logger.getLogger(name)); }

  public boolean isTraceOn() { return logger.isLoggable(Level.FINE); }

  public void trace(String message) { logger.log(Level.FINE, message); }

  public void trace(String message, Throwable e) { logger.log(Level.FINE, message, e); }

  public void warning(String message, Throwable e) { logger.log(Level.WARNING, message, e); }

  public void error(String message, Throwable e) { logger.log(Level.SEVERE, message, e); }

  private Log(Logger logger) { this.logger = logger; }
}
