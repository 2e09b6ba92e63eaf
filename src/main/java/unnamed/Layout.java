/*
 * Holds a single state int; the hall passes a fresh Layout to every startSession.
 */
package unnamed;

public final class Layout {
  public int state;
}
