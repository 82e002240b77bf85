/*
 * Runs the menus of a game as a MIDlet. startApp loads the label strings, the stored settings and
 * the tile graphics, then starts the canvas on its own thread. showScreen builds one of six lcdui
 * screens by number and keeps that number in menuState, and commandAction reads menuState to
 * decide what a command means. The menus lead from the main menu to the level list, then the speed
 * list, then the game, and Back always returns to the main menu. Each showScreen call first writes
 * the settings to the record store, so changes made in the options list are saved on the way back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Crimson extends MIDlet implements CommandListener {

    private GameScreen canvas;
    private Thread thread;
    private int level = 1;
    /**
     * Menu texts by position, read once in startApp; indices 0 to 17 are used below.
     */
    String[] labels;
    private Command backCommand;
    /**
     * The 1-based level picked in the level list, held until the speed list starts the game.
     */
    private int selectedLevel = 1;
    /**
     * Number of the screen last built by showScreen, 0 to 5; commandAction needs it because every
     * implicit list sends the same SELECT_COMMAND.
     */
    private int menuState;

    /**
     * Shows the logo before startApp loads anything: showLogo makes the next paint draw the start
     * image, and serviceRepaints forces that paint to happen now.
     */
    public Crimson() {
        canvas = new GameScreen(this);
        canvas.showLogo = true;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * The byte cast keeps only the low 8 bits of lastLevel; the value reaches the record store on
     * the next persistSettings(true), which happens on every showScreen.
     */
    void saveProgress() {
        GameData.maxLevel = (byte) canvas.lastLevel;
    }

    public void startApp() throws MIDletStateChangeException {
        // The phone calls startApp again when it resumes the MIDlet after pauseApp; everything is
        // loaded by then and the game waits in its pause box.
        if (thread != null) {
            return;
        }
        canvas.loadMainData();
        // labels come from the current stream of canvas.data, which openData(null) then closes.
        labels = canvas.data.readStrings();
        canvas.data.openData(null);

        backCommand = new Command(labels[12], Command.BACK, 1);

        // Loads the settings and creates record 1 if it is missing; this must run before any
        // showScreen, whose save only overwrites an existing record 1.
        GameData.persistSettings(false);
        System.gc();
        GameData.started = true;

        thread = new Thread(canvas);

        // 112 pixels is 7 tiles, 16 more than the 96-pixel viewport, so the map can be drawn up to
        // 15 pixels left of the viewport without leaving an unpainted edge.
        canvas.setViewSize(112, 64);
        canvas.loadLogo();
        System.gc();
        canvas.loadTiles();
        Display.getDisplay(this).setCurrent(canvas);
        thread.start();
    }

    public void pauseApp() {
        canvas.paused = true;
    }

    void showScreen(int state) {
        GameData.persistSettings(true);
        Display.getDisplay(this).setCurrent(null);
        System.gc();

        Displayable screen = null;
        switch (state) {
            case 0:
            case 1: {
                // The main menu has six entries whose positions commandAction switches on; entry 1
                // only shows the best score. State 1 is the two-entry speed list.
                List list = new List(state == 0 ? labels[0] : labels[9], List.IMPLICIT);
                if (state == 0) {
                    list.append(labels[1], null);
                    list.append(labels[8] + GameData.bestScore, null);
                    list.append(labels[2], null);
                    list.append(labels[3], null);
                    list.append(labels[4], null);
                    list.append(labels[5], null);
                } else {
                    list.append(labels[10], null);
                    list.append(labels[11], null);
                }
                screen = list;
            }
            break;
            case 3: {
                List list = new List(labels[3], List.MULTIPLE);
                list.append(labels[6], null);
                list.append(labels[7], null);
                list.addCommand(backCommand);
                list.setCommandListener(this);
                // The ticks start from the current settings, which commandAction reads back when
                // Back is pressed.
                list.setSelectedIndex(0, GameData.soundOn);
                list.setSelectedIndex(1, GameData.vibrate);
                screen = list;
            }
            break;
            case 2:
            {
                List list = new List(labels[14], List.IMPLICIT);
                // With no progress stored, level 1 is still offered. For example, maxLevel 3 and
                // lastLevel 10 give the entries 1/10, 2/10 and 3/10 after the label.
                if (GameData.maxLevel == 0) {
                    GameData.maxLevel = 1;
                }
                for (int i = 1; i <= GameData.maxLevel; i++) {
                    list.append(labels[15] + i + "/" + canvas.lastLevel, null);
                }
                screen = list;
            }
            break;
            case 4:
            case 5: {
                Form form = new Form(state == 4 ? labels[2] : labels[4]);
                form.append(state == 4 ? labels[16] : labels[17]);
                form.addCommand(backCommand);
                screen = form;
            }
            break;
        }
        // Callers pass only 0 to 5, so screen is always set at this point.
        screen.setCommandListener(this);
        Display.getDisplay(this).setCurrent(screen);
        menuState = state;
    }

    public void destroyApp(boolean conditional) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable display) {
        if (command == backCommand) {
            if (menuState == 3) {
                // getSelectedFlags needs an array at least as long as the list, which has two
                // entries.
                boolean[] state = new boolean[4];
                ((List) display).getSelectedFlags(state);
                GameData.soundOn = state[0];
                GameData.vibrate = state[1];
            }
            // Going back through showScreen(0) also saves the option ticks that were just read.
            showScreen(0);

        } else if (command == List.SELECT_COMMAND && menuState == 2) {
            // List positions start at 0, so the first entry is level 1.
            selectedLevel = ((List)display).getSelectedIndex() + 1;
            showScreen(1);

        } else if (command == List.SELECT_COMMAND && menuState == 1) {
            int item = ((List) display).getSelectedIndex();
            {
                Display.getDisplay(this).setCurrent(null);
                System.gc();
                Display.getDisplay(this).setCurrent(canvas);
                try {
                    // Waits for any running game thread to end before a new one starts, so that
                    // two loops never drive the canvas at once.
                    if (thread != null && thread.isAlive()) {
                        thread.join();
                    }
                    thread = null;
                    System.gc();
                } catch (Exception e) {
                }
                // The second entry of the speed list selects double speed.
                canvas.doubleSpeed = item == 1;
                canvas.score = 0;
                canvas.startLevel(selectedLevel, false);
                thread = new Thread(canvas);
                thread.start();
            }

        } else if (command == List.SELECT_COMMAND && menuState == 0) {
            // Entry 1, the best-score row, matches no case and does nothing.
            switch (((List) display).getSelectedIndex()) {
                case 0:
                    showScreen(2);
                    break;
                case 2:
                    showScreen(4);
                    break;
                case 3:
                    showScreen(3);
                    break;
                case 4:
                    showScreen(5);
                    break;
                case 5:
                    try {
                        destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                    }
                    break;
            }
        }
    }
}
