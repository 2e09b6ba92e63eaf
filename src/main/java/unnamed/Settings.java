/*
 * Shared through Renderer.settings; while chatEnabled is true, every TABLE makes the hall request
 * the chat room.
 */
package unnamed;

// The player's game settings.
public final class Settings {
  public boolean chatEnabled = true;
  public boolean autoReady;
}
