/*
 * Callback through which MenuContainer reports the item chosen with the fire key, together with
 * its index.
 */
package unnamed;

public interface ActionListener {
  void onItemSelected(Object source, int count);

  void onChoice(Object source, boolean selected);
}
