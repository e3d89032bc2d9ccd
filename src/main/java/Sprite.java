/**
 * Moves and animates one downward-moving object with a two-phase life. While moving, advance steps
 * frame every third tick through 8 frames, or 5 once stage exceeds 1, adds speed to posY and
 * clears alive past 240. While waiting, advance counts frame up and, past 11, calls the listener
 * and clears alive; wake puts a moving sprite at frame 10, so two advances end it. hitTest needs
 * targetable and strictly-inside bounds 20 high.
 */
public final class Sprite {
    boolean alive;
    boolean waiting;
    boolean targetable;

    private GameEventListener listener;

    byte stage;
    byte speed;
    int frame;
    int posX;
    int posY;

    public Sprite(GameEventListener listener) {
        alive = false;
        waiting = true;
        targetable = false;
        frame = 0;
        posX = 0;
        posY = 0;
        stage = 0;
        this.listener = listener;
    }

    public final void advance(int tick)
    {
        int cycle = 8;
        if(this.stage>1) cycle=5;
        if(this.waiting)
        {
            this.frame++;
            if(this.frame>11)
            {
                this.listener.onEvent(this);
                this.alive=false;
            }
        }
        else
        {
            if(tick%3==0)
            {
                this.frame=(this.frame+1)%cycle;
            }
            this.posY+=speed;
            if(this.posY>240)
            {
                this.alive=false;
            }
        }
    }
    public final void wake(int stage,int tick)
    {
        if(!this.waiting)
        {
            this.waiting=true;
            this.frame=10;
        }
        else
        {
            this.advance(tick);
        }
    }
    public final boolean hitTest(int x, int y, int spw, int sph)
    {
        return this.posY>y&&this.posY<y+20&&this.posX>x&&this.posX<x+spw&&this.targetable;
    }
}
