/**
 * The key poller that DCWheel2D stops when the game pauses.
 */
class KeyPoller {
   /**
    * Holds only this flag, false until set.
    */
   boolean running;
}
