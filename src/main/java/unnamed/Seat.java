/*
 * Filled by GameContext.onTable from each 24-byte seat record of a TABLE packet, with the seat
 * number taken from the record's position.
 */
package unnamed;

// A seat of the table as the hall received it.
public final class Seat {
  public int seatNo;
  public String nickname;
  public int avatar;
  public String pending;
}
