/*
 * Starts the app as a MIDlet. It makes the Kallisto canvas, shows it, and calls its init only on
 * the first startApp. showForm swaps in a one-field text form; its "Done" command writes the typed
 * text into a canvas string slot, advances the canvas and shows it again. destroyApp lets the
 * canvas release its resources before the MIDlet ends.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Present extends MIDlet implements CommandListener{

    Display display;
    private Kallisto canvas;
    /**
     * startApp runs again each time the app resumes from pause, so this flag keeps canvas.init to
     * the first start.
     */
    boolean startup = true;
    TextField entry = null;
    public Present(){
        System.out.println("New Present");
        display = Display.getDisplay(this);
        canvas = new Kallisto(this);
        display.setCurrent(canvas);
    }

    public void startApp() {
        if(startup){
        startup = false;
        canvas.init();
        }

    }
    public void pauseApp(){}
    public void destroyApp(boolean unconditional){
        display.setCurrent(null);

        canvas.destroy();
        notifyDestroyed();
    }


    /**
     * Only "Done" is handled, and entry must already be set by showForm. The text goes into
     * allStrings at index set[87], k moves on by one, and mode 5 with resetFramerate(k) restarts
     * the canvas before it is shown again.
     */
    public void commandAction(Command c, Displayable d){

        if (c.getLabel().equals("Done")){
            System.out.println("string1: "+canvas.allStrings[canvas.set[87]]);
            canvas.allStrings[canvas.set[87]] =  entry.getString();
            System.out.println("string2: "+canvas.allStrings[canvas.set[87]]);
              canvas.k = canvas.k+1;
              canvas.mode = 5;
              canvas.resetFramerate(canvas.k);
              display.setCurrent(canvas);
            
          }
    }

    public void showForm(String prompt, String text, int maxLength, int constraints) {
        Form form = new Form("");
        Command cmd = new Command("Done", Command.SCREEN, 1);
        form.addCommand(cmd);
        form.setCommandListener(this);

        // Kept in a field so commandAction can read the typed text after the form is gone.
        entry = new TextField(prompt,text, maxLength,constraints);
        form.append(entry);
        display.setCurrent(form);
    }
}
