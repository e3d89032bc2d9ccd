/**
 * Holds a player's active flag, position, counter and mode byte, all starting at zero or false.
 */
final class PlayerState
{
    boolean active=false;
    int posX;
    int posY;
    int count;
    byte mode;

    public PlayerState(GameScreen field)
    {
        this.active=false;
        this.count=0;
        this.posX=0;
        this.posY=0;
        this.mode=0;
    }
}
