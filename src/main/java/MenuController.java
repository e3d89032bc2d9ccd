/*
 * Drives the menu side of the program. A background thread ticks every 100 ms, moving from a logo
 * screen (state 0) through a splash (state 1), during which it builds the GameScreen, to the main
 * menu (state 2). From there selectMenuItem opens options (3), help (4) or about (5), starts or
 * resumes play by switching the canvas to mode 1, or exits. GameCanvas paints straight from the
 * public fields here and forwards keys and taps, so timer, settingsIndex, scrollY and pressed are
 * shared between the tick thread and input events. Option toggles live in midlet.settings and are
 * written to a record store when the options screen is left.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuController implements Runnable
{
    Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
    Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    
    public boolean extraOption = false;
    public int state = 0;//Game start splash
    public int screenWidth = 320;
    public int screenHeight = 240;
    /**
     * Counts ticks in states 0 and 1 and is the highlighted row in state 2; states 3 to 5 leave it
     * alone, so on return the highlight is still on the row that opened them.
     */
    public byte timer = 0;
    /**
     * Highlighted row on the options screen and index into midlet.settings: 0 is sound, 1 is
     * vibration.
     */
    public byte settingsIndex = 0;
    
    /**
     * Number of rows in the current list: 5 or 6 in the main menu, 2 on options; up and down use
     * it as the wrap modulus.
     */
    public byte optionCount = 0;
    public Image logoImage,splashImage;
    public Thread thread;
    
    public MPMidlet midlet;
    private GameCanvas canvas;
    
    
    private String menuLabels[];
    /**
     * Indexes are fixed: paint uses 6/7 and 8/9 for the toggle labels, and selectMenuItem's action
     * numbers match indexes 0 to 5.
     */
    String menuItems[] =
    {
                "CONTINUE",
                "NEW   GAME",
                "OPTIONS",
                "HELP",
                "ABOUT",
                "EXIT",
                "SOUND   OFF",
                "SOUND   ON",
                "VIBRATION   OFF",
                "VIBRATION   ON"
            };
    
    Image menuFontImages[];
    Image titleImages[];
    Image backgroundImage;
    
    Image arrowImages[];
    /**
     * maxScroll is the help text height in pixels; scrollY is how far that text is moved up.
     */
    int maxScroll,scrollY;
    /**
     * True while a finger is down on a menu row or the back corner; paint swaps the back icon on
     * it.
     */
    boolean pressed = false;
    String helpText = "The hapless paratroopers will drown if they fall into the water. Use the humble boats to rescue them and row them to the shore. You have limited life-line to accomplish your mission.\n\nUse key 4 & 6, to move boat left or right,\nPress 4 to drag boat to shore.";
    private boolean paused = false;
    int itemSpacing = 35;
    /**
     * Pointer y of the last press or drag, used to turn help-screen drags into scroll steps.
     */
    int lastDragY;

    /**
     * Switches screens and prepares their resources; it is called both from the tick thread and
     * from input handling.
     */
    public final void setState(byte state)
    {
        this.state = state;
        
        switch(state)
        {
            case 0:
                timer = 0;
                break;
            case 1:
                timer  = 0;
                // The logo is dropped once the splash starts; state 5 later loads a different
                // image into the same field.
                logoImage = null;
                break;
            case 2:
                if(splashImage!=null)
                        splashImage=null;
                
                try{
                    // The background is reloaded on every entry to the menu; a failed load is
                    // ignored and keeps whatever image was there.
                    backgroundImage  = Image.createImage("/menubg.jpg");
                }
                catch(Exception e){}
                
                
                // extraOption adds the CONTINUE row; the constructor clears it, so the menu starts
                // with 5 rows.
                if(extraOption)
                    optionCount = 6;
                else
                    optionCount = 5;
                
                menuLabels = new String[2];
  
                menuLabels[0] = "Ok";
                
                menuLabels[1] = "Exit";
                break;
            case 3:
                optionCount = 2;
                // The options screen always opens with the Sound row highlighted.
                settingsIndex = 0;
                menuLabels = new String[7];

                
                menuLabels[0] = "Sound";
                menuLabels[1] = "Vibration";
                menuLabels[2] = "SETTINGS";
                menuLabels[4] = "On";
                menuLabels[5] = "Off";
                menuLabels[6] = "Back";
                
                break;
            case 4:
                menuLabels = new String[6];

                menuLabels[5] = "Back";
                
                break;
            case 5:
                menuLabels = new String[7];

                menuLabels[1] = "Developed by";
                menuLabels[2] = "Sample Games Studio";
                menuLabels[3] = "Help and Support";
                menuLabels[4] = "www.samplegames.example";
                
                menuLabels[6] = "Back";
                
                try{
                    logoImage = null;
                    logoImage  = Image.createImage("/abouttxt.png");
                }
                catch(Exception e){}
                break;
        }
    }
    
    /**
     * setState(0) runs before the images load, and the tick thread starts only at the end; one
     * failed image skips everything after it in the try, including the maxScroll calculation.
     */
    public MenuController(MPMidlet midlet, GameCanvas c,boolean menuMode)
    {
        this.midlet = midlet;
        this.extraOption = false;
        canvas = c;
        setState((byte)0);
        
        try{
            logoImage = Image.createImage("/logo.png");
            splashImage  = Image.createImage("/splash.jpg");
            menuFontImages = new Image[20];
            menuFontImages[0] = Image.createImage("/menufont_n.png");
            menuFontImages[1] = Image.createImage("/menufont_h.png");
            titleImages = new Image[3];
            titleImages[0] = Image.createImage("/option_title.png");
            titleImages[2] = Image.createImage("/help_title.png");
            arrowImages = new Image[1];
            arrowImages[0]  = Image.createImage("/arrow.png");
            
            
            
            // For example, help text that wraps to 12 lines with a lineHeight of 13 gives a
            // maxScroll of 156 pixels.
            maxScroll = TextLayout.countLines(helpText,TextLayout.smallFont,screenWidth-110);
            maxScroll *= TextLayout.lineHeight;
            
            scrollY=0;
        }
        catch(Exception e){
            System.out.println("Error in image loading");
        }
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Called at splash tick 4; the new GameScreen goes into both midlet.game and canvas.game,
     * which the canvas input handlers and selectMenuItem use.
     */
    private synchronized void createGame()
    {
        midlet.game = new GameScreen(midlet,canvas);
        canvas.game = midlet.game;
    }
    
    public final void run()
    {
        Thread t = Thread.currentThread();
        // The loop runs only while thread still refers to this running thread, so replacing that
        // field ends it.
        while (t == thread)
        {
            try
            {
                long time = System.currentTimeMillis();
                if(state==0)
                {
                    // The logo lasts until timer passes 25, about 26 ticks or 2.6 seconds.
                    ++timer;
                    if(timer>25)
                    {
                        setState((byte)1);
                        timer = 0;
                    }
                }
                else if(state==1)
                {
                    ++timer;
                    // On the splash the game is built at tick 4, and the menu opens after tick 20.
                    if(timer==4)
                    {
                        createGame();
                    }
                    else if(timer>20)
                    {
                        setState((byte)2);
                        timer = 0;
                    }
                }
                
                canvas.repaint();
                
                // Despite its name, sleep holds the time this tick took; only the rest of the 100
                // ms is slept, so a slow tick adds no further delay.
                long sleep = System.currentTimeMillis() - time;
                if (sleep < 100)
                {
                    Thread.sleep(100 - sleep);
                }
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    public final void handleKey(int keyCode)
    {
        // Any key on the logo skips to the splash; on the splash a key skips to the menu only
        // after tick 5, when tick 4 has already created the game, and earlier keys fall through to
        // the switch.
        if(state == 0)
        {
            setState((byte)1);
            return;
        }
        else if(state == 1 && timer>5)
        {
            setState((byte)2);
            timer = 0;
            return;
        }
        
        

        switch (keyCode)
        {
            case -1:
            case Canvas.UP:
            case Canvas.KEY_NUM2:
            {
                if(state == 2)
                {
                    // Adding optionCount-1 and taking the remainder steps up with wrap-around:
                    // with 5 rows, 0 becomes 4.
                    timer += optionCount-1;
                    timer = (byte) (timer%optionCount);
                }
                else if(state == 3)
                {
                    settingsIndex += optionCount-1;
                    settingsIndex = (byte) (settingsIndex%optionCount);
                }
                else if(state == 4)
                {
                    // Help scrolls up one line per key while scrollY is above 0.
                    if(scrollY>0)
                        scrollY -= TextLayout.lineHeight;
                }
                
                break;
            }
            case -6:
            case -5:
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
            {
                if(state == 2)
                    selectMenuItem();
                else if(state == 3)
                    midlet.settings[settingsIndex] = (byte)(1-midlet.settings[settingsIndex] ); 
                
                break;
            }
            case -2:
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
            {
                if(state == 2)
                {
                    // With 5 rows, 4 wraps to 0.
                    timer = (byte) ((timer+1)%optionCount);
                }
                else if(state == 3)
                {
                    settingsIndex = (byte) ((settingsIndex+1)%optionCount);
                }
                else if(state == 4)
                {
                    // Stops once scrollY reaches maxScroll less the visible text band,
                    // screenHeight - 80.
                    if(scrollY<maxScroll-(screenHeight-80))
                        scrollY += TextLayout.lineHeight;
                }
                
                break;
            }
            // Left and right do nothing in any menu state.
            case -3:
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                break;
            case -4:
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                break;
            // Back is ignored on the main menu; from options it saves the settings first, and from
            // any other state that reaches here it returns to state 2.
            case -7:
            {
                if(state== 2)
                    return;
                if(state == 3)
                {
                    try{
                        midlet.store = RecordStore.openRecordStore("SETTING", true);
                        // Overwrites record 1, which must already exist; any exception is ignored,
                        // so the change then exists only in memory.
                        midlet.store.setRecord(1, midlet.settings, 0, midlet.settings.length);
                        midlet.store.closeRecordStore();
                    }
                    catch(Exception e){}
                }
                    setState((byte)2);
                break;
            }
        }
    }
    
    public final void selectMenuItem()
    {
        // Maps the highlighted row to a menuItems index: without extraOption the first drawn row
        // is NEW GAME, so row 0 gives action 1.
        int action = 0;
        if(extraOption)
                action = timer;
        else
            action = timer+1;
        
            
        switch (action)
        {
            case 0:
                    midlet.game.resume();
                midlet.canvas.mode = 1;
                break;
            case 1:
                System.gc();
                // An existing GameScreen is reused and reset rather than rebuilt.
                if(midlet.game == null)
                {
                    midlet.game = new GameScreen(midlet,midlet.canvas);
                    midlet.canvas.game = midlet.game;
                }
                midlet.game.reset();
                midlet.canvas.mode = 1;
                break;
            case 2:
                midlet.loadScores();
                setState((byte)3);
                break;
            case 3:
                setState((byte)4);
                break;
            case 4:
                setState((byte)5);
                break;
            case 5:
                midlet.exitGame();
                break;
        }
    }
    
    /**
     * Edges do not count: with x 330 and w 250, px 331 to 579 hit while 330 and 580 miss.
     */
    public static boolean contains(int px,int py,int x,int y,int w,int h)
    {
        if( (x < px) && (x + w ) > px &&
            (y < py) && (y + h ) > py )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
