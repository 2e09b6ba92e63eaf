/*
 * Global switch that Renderer.playSound checks before playing any tone.
 */
package unnamed;

public final class SoundManager {
  public static boolean enabled = true;
}
