/*
 * Serves as the application entry point: the constructor maps the blood property to bloodMode,
 * stores the Display in a static field and builds one canvas, and each startApp call shows that
 * canvas and starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * bloodMode stays -1 when the "blood" property is missing or holds anything other than "red" or
 * "white".
 */
public class GameMIDlet extends MIDlet {

 public int state = 0;
 private GameCanvas canvas = null;
 public int bloodMode = -1;

 public GameMIDlet() {
  String blood = getAppProperty("blood");
  if (blood != null) {
   if (blood.equals("red")) {
    bloodMode = 1;
   } else if (blood.equals("white")) {
    bloodMode = 2;
   }
  }
  display = Display.getDisplay(this);
  canvas = new GameCanvas(this);
 }

 public static Display display;

 public void startApp() throws MIDletStateChangeException {
  display.setCurrent(canvas);
  canvas.start();
 }

 public void pauseApp() {
 }

 public void destroyApp(boolean unconditional) {
  // The unconditional flag is ignored, so every destroy request ends the MIDlet.
  notifyDestroyed();
 }

}
