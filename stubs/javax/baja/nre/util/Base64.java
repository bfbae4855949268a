// Stand-in for the station framework's Base64: hands on to java.util.Base64.
package javax.baja.nre.util;

public class Base64
{
  public static String encode(byte[] bytes) { return java.util.Base64.getEncoder().encodeToString(bytes); }
}
