/*
 * Holds the data binding id constant _all, set to zero.
 */
package pl.solrora.ysh2;

public class BR {
  public static final int _all = 0;
}
