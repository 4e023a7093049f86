import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game's MIDlet.
 */
public class MainMidlet
extends MIDlet
implements CommandListener {

    public Display display;
    public GameScreen mainScreen;
    public SplashCanvas splashScreen;
    public static boolean firstRun = true;
    public Command loginCommand;
    public Command cancelCommand;
    public Form form;
    public TextField phoneField;
    public TextField messageField;
    public Command inviteCommand;
    public String phoneNumber;
    public String message;

    /**
     * Only the splash canvas and the three commands are built here; mainScreen stays null until
     * the splash thread creates it, so cancel or invite before then sets or touches a null screen.
     */
    public MainMidlet() {
        this.display = Display.getDisplay(this);
        this.splashScreen = new SplashCanvas(this);
        this.loginCommand = new Command("Login", Command.SCREEN, 1);
        this.cancelCommand = new Command("Cancel", Command.BACK, 1);
        this.inviteCommand = new Command("Invite", Command.SCREEN, 1);
    }

    /**
     * Starts the splash screen on the first start.
     * @throws MIDletStateChangeException
     */
    public void startApp()
    throws MIDletStateChangeException {

        // startApp runs again after every resume from pause, so this flag keeps the splash thread
        // from being started twice. It is static, so it also holds across MIDlet instances in the
        // same VM.
        if (this.firstRun) {
            this.splashScreen.thread = new Thread(this.splashScreen);
            this.splashScreen.thread.start();
            this.display.setCurrent(this.splashScreen);
            this.firstRun = false;
        }
    }

    public void pauseApp() {
    }

    /**
     * Cleans up at exit.
     * @param flag a <code>boolean</code> value
     */
    public void destroyApp(boolean flag) {
        // mainScreen or its timer may still be null if the app exits during the splash, so any
        // exception from cancel is swallowed.
        try {
            this.mainScreen.timer.cancel();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Responds to commands.
     * @param command a <code>Command</code> value
     * @param displayable a <code>Displayable</code> value
     */
    public void commandAction(Command command, Displayable displayable) {

        if(command == this.cancelCommand) {
            this.display.setCurrent(this.mainScreen);
            return;
        }

        // Login is consumed here with no effect.
        if(command == this.loginCommand) {
            return;
        }

        // Both text fields must have been created before this command can arrive, or the getString
        // calls throw.
        if (command == this.inviteCommand) {
        	// get the friend's phone number
        	this.phoneNumber = phoneField.getString();
        	// an empty phone number is ignored
        	if (this.phoneNumber.equals("")) {
        		return;
        	}
        	// set the message
        	this.message = messageField.getString();
        	// The phone number is checked only for being empty, while the message is stored as
        	// is, even when empty.
        	this.mainScreen.startRequest(94);
            this.display.setCurrent(this.mainScreen);
            return;
        }
    }
}
