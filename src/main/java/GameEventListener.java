/**
 * Callback interface whose implementers are handed the Sprite an event came from.
 */
public interface GameEventListener {

    abstract void onEvent(Sprite eventSource);
}
