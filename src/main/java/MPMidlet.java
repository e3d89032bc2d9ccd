/*
 * Runs the game application: the constructor loads a five-entry high-score table from the
 * "STARSCORE" record store and two setting bytes from "SETTING", then builds the canvas. startApp
 * attaches a MenuController to that canvas and shows it. When a game ends, endGame either opens a
 * name TextBox or goes straight back to the menu. On OK, commandAction has saveHighScore insert
 * the entry into the sorted arrays and rewrite all five records; each routine reopens and closes
 * store itself.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MPMidlet extends MIDlet implements CommandListener {
    private Display display=null;
    public GameScreen game=null;
    private MenuController menu;
    public RecordStore store;/* 레코드 저장장소 */
    private TextBox nameInput;
    private Command okCommand;
    private Command cancelCommand;

    /**
     * Kept in descending score order, index 0 highest; record ID n in "STARSCORE" holds entry n-1.
     */
    private String[] names={null,null,null,null,null};
    private int[] scores={0,0,0,0,0};
    /**
     * Carried from endGame to saveHighScore while the name TextBox is on screen.
     */
    private int pendingScore=0;
    private String pendingName="";
    /**
     * Set to 1 and 1 when "SETTING" is empty, otherwise replaced by record 1.
     */
    public byte[] settings=new byte[2];
    Image[] homeIcons;

    GameCanvas canvas;
    public MPMidlet()
    {
        // Any exception here is swallowed by the outer catch, so a failure loading either image
        // also skips score loading and canvas creation.
        try
        {
            this.display=Display.getDisplay(this);
            this.homeIcons=new Image[2];
            this.homeIcons[0]=Image.createImage("/home_n.png");
            this.homeIcons[1]=Image.createImage("/home_h.png");
            loadScores();
            try
            {
                // Failures in this block are caught on their own, so the canvas is still created;
                // settings then keeps whatever values it held.
                this.store=RecordStore.openRecordStore("SETTING",true);
                if(this.store.getNumRecords()==0)
                {
                    // A fresh store gets one two-byte record of {1,1}, and the array is set to
                    // match so the in-memory copy and record 1 agree.
                    byte sData[] = {1, 1};
                    this.store.addRecord(sData, 0, this.settings.length);
                    this.settings[0]=1;
                    this.settings[1]=1;
                }
                else
                {
                    this.settings=this.store.getRecord(1);
                }
                this.store.closeRecordStore();
            }
            catch(Exception e){ }
            this.canvas=new GameCanvas();
        }
        catch(Exception e) { }
    }
    public final void startApp()
    {
        // The menu is built only on the first start, so a later startApp keeps the same
        // controller; the canvas gets the back reference.
        if(this.menu==null)
        {
            this.menu=new MenuController(this,this.canvas,false);
            this.canvas.menu=this.menu;
        }
        this.display.setCurrent(this.canvas);
    }
    public final void pauseApp()
    {
    }
    public final void destroyApp(boolean unconditional)
    {
    }
    public final void exitGame()
    {
        if(this.game!=null)
        {
            // Drops the thread references held by game and menu before the platform is told the
            // MIDlet is finished.
            if(this.game.thread!=null) this.game.thread=null;
            this.game=null;
        }
        if(this.menu!=null)
        {
            if(this.menu.thread!=null) this.menu.thread=null;
            this.menu=null;
        }
        this.destroyApp(true);
        this.notifyDestroyed();
    }
    public final void showMenu(boolean canContinue)
    {
        if(this.menu==null)
        {
            this.menu=new MenuController(this,this.canvas,false);
            this.canvas.menu=this.menu;
        }
        // Requires game to be set; the game is paused and its elapsed time saved as the new start
        // before the menu takes over.
        this.game.paused=true;
        this.game.startSeconds=this.game.elapsedSeconds;
        this.menu.extraOption=canContinue;
        this.menu.setState((byte) 2);
        this.canvas.mode=0;
    }
    // A finished game left through MENU: a score above the fifth entry asks for a name first.
    public final void endGame(int score)
    {
        // Only a score strictly above the fifth entry qualifies; with the fifth score at 20, a
        // score of 20 returns to the menu and 21 asks for a name.
        if(score>this.scores[4])
        {
            this.pendingScore=score;
            this.nameInput=new TextBox("Enter Name","",10,TextField.ANY);
            this.okCommand=new Command("OK",Command.OK,1);
            this.cancelCommand=new Command("Cancel",Command.CANCEL,1);
            this.nameInput.addCommand(this.okCommand);
            this.nameInput.addCommand(this.cancelCommand);
            this.nameInput.setCommandListener(this);
            this.display.setCurrent(this.nameInput);
        }
        else
        {
            this.showMenu(false);
        }
    }
    public final void commandAction(Command c,Displayable s)
    {
        if(c==this.okCommand)
        {
            // An empty name saves nothing and leaves the TextBox on screen, so the player must
            // type something or cancel.
            if(this.nameInput.getString()!=null&&this.nameInput.getString().length()>0)
            {
                this.pendingName=this.nameInput.getString();
                this.saveHighScore();
                this.showMenu(false);
                this.display.setCurrent(this.canvas);
            }
        }
        else
        {
            if (c == this.cancelCommand)
            {
                // Cancel discards the pending score: nothing is written, and the box and its
                // commands are released.
                this.nameInput.removeCommand(this.okCommand);
                this.nameInput.removeCommand(this.cancelCommand);
                this.okCommand=null;
                this.cancelCommand=null;
                this.nameInput=null;
                this.showMenu(false);
                this.display.setCurrent(this.canvas);
            }
        }
    }
    // 점수목록
    public final void loadScores()
    {
        byte[]sData;
        ByteArrayInputStream bas;
        DataInputStream dis;
        ByteArrayOutputStream bao;
        DataOutputStream dos;
        int i,j;
        try
        {
            this.store=RecordStore.openRecordStore("STARSCORE",true);
            // First run adds five identical records, each an int score of 0 followed by the UTF
            // name "None", getting IDs 1 to 5.
            if(this.store.getNumRecords()==0)
            {
                bao=new ByteArrayOutputStream(60);
                dos=new DataOutputStream(bao);/* 저장용 */
                dos.writeInt(0);
                dos.writeUTF("None");
                dos.flush();
                dos.close();
                sData=bao.toByteArray();
                bao.close();
                for(i=0;i<5;i++)
                {
                    this.scores[i]=0;
                    this.names[i]="None";
                    this.store.addRecord(sData,0,sData.length);
                }
            }
            else
            {
                // Walks record IDs from the highest issued down to 1, putting record i into slot
                // i-1.
                j=this.store.getNextRecordID()-1;
                for(i=j;i>0;i--)
                {
                    sData=this.store.getRecord(i);
                    bas=new ByteArrayInputStream(sData,0,sData.length);
                    dis=new DataInputStream(bas);  /* 복원용 */
                    this.scores[i-1]=dis.readInt();
                    this.names[i-1]=dis.readUTF();
                    dis.close();
                }
            }
            this.store.closeRecordStore();
        }
        catch(Exception e)
        {
            // Errors are only printed, leaving the arrays at their defaults or partly filled.
            System.out.println(" ERROR  :"+e);
        }
    }
    private final void saveHighScore() {
        byte sData[];
        int i;
        // The new entry replaces slot 4, then swaps upward while strictly greater than the one
        // above; setting i to 0 ends the loop at the first non-swap. Example: {50,40,30,20,10}
        // with 35 becomes {50,40,30,20,35}, then {50,40,30,35,20}, then {50,40,35,30,20}, and
        // stops because 35 is not above 40.
        if (this.pendingScore > this.scores[4]) {
            this.scores[4] = this.pendingScore;
            this.names[4]=this.pendingName;
            for(i=4; i>0; i--)
            {
                if(this.scores[i] > this.scores[i-1])
                {
                    int tScore=this.scores[i];
                    String tName=this.names[i];
                    this.scores[i]=this.scores[i-1];
                    this.names[i]=this.names[i-1];
                    this.scores[i-1]=tScore;
                    this.names[i-1]=tName;
                }
                else
                {
                    i=0;
                }
            }
        }
        try
        {
            this.store=RecordStore.openRecordStore("STARSCORE",true);
            // Rewrites records 1 to 5 by ID with setRecord, relying on the records loadScores
            // created; write failures are ignored.
            for(i=1;i<6;i++)
            {

                ByteArrayOutputStream bao=new ByteArrayOutputStream(60);
                DataOutputStream dos=new DataOutputStream(bao);/* 저장용 */
                dos.writeInt(this.scores[i-1]);
                dos.writeUTF(this.names[i-1]);
                dos.flush();
                dos.close();
                sData=bao.toByteArray();
                bao.close();
                this.store.setRecord(i, sData, 0, sData.length);
            }
            this.store.closeRecordStore();
        }
        catch(Exception e)
        {
        }

    }
}
