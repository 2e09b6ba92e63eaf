/*
 * Plain holder for one side's position, avatar, state, wins, colour, clock values, seat and name.
 */
package unnamed;

public final class PlayerState {
  public int x;
  public int y;
  public int avatar;
  public int state;
  public int wins;
  public int color;
  public int timeLeft;
  public int timeLimit;
  public int seat;
  public String name;
}
