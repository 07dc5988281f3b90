import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;

/** Runs the game for the tests as a player would: the phone, the start screens, frames and keys through GameScreen. */
public class GameDriver {
    /**
     * 50/1000 in fixed point, so each update advances the game by 0.05 s and 20 updates make one
     * second of game time.
     */
    protected static final int DELTA = FixedMath.div(FixedMath.fromInt(50), FixedMath.fromInt(1000));

    protected GameMidlet midlet;
    protected GameScreen screen;

    // the phone without a window, its storage in memory
    @BeforeClass
    public static void device() {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory" });
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException here.
     */
    protected static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The field must hold an int, which Field.get boxes as Integer; any other type throws
     * ClassCastException.
     */
    protected static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    // forgets the settings and the progress, as on a first run
    protected static void clearStores() {
        String[] names = { "settings", "progress" };
        for (int i = 0; i < names.length; i++) {
            // A store that does not exist yet makes the delete throw, so the exception is ignored
            // to let a first run pass.
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
    }

    protected void launch() {
        midlet = new GameMidlet();
        midlet.startApp();
        midlet.pauseApp(); // the test runs the frames itself
        screen = midlet.gameScreen;
    }

    // starts the game and plays the start screens (language, welcome) until the loader thread has built the game
    protected void boot() throws Exception {
        launch();
        // The start scene is kept before the presses, because its loaderThread field is polled
        // after currentScene may have moved on.
        Object menu = get(midlet, "currentScene");
        // Up to 50 FIRE presses 20 ms apart; it stops as soon as the loader has set manager.
        for (int i = 0; i < 50 && midlet.manager == null; i++) {
            action(Canvas.FIRE);
            Thread.sleep(20);
        }
        // This has no bound: if the loader never clears its field, boot never returns.
        while (get(menu, "loaderThread") != null) {
            Thread.sleep(10);
        }
    }

    protected Object scene() throws Exception {
        return get(screen, "currentScene");
    }

    // the state of the menu on the screen
    protected int state() throws Exception {
        return getInt(scene(), "state");
    }

    protected String[] items() throws Exception {
        return (String[]) get(scene(), "menuItems");
    }

    protected void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.update(DELTA);
        }
    }

    // runs frames until the menu reaches a state, giving the loader thread time
    protected void waitFor(int wanted) throws Exception {
        // Up to 400 frames with 5 ms sleeps, about 2 s of wall time for the loader, then the
        // assert fails if the state was not reached.
        for (int i = 0; i < 400 && state() != wanted; i++) {
            frames(1);
            Thread.sleep(5);
        }
        Assert.assertEquals(wanted, state());
    }

    // holds a key for some frames, then lets it go for a frame
    protected void hold(int keyCode, int count) throws Exception {
        // the phone keeps the canvas's key states of game action keys besides calling its key methods
        GameCanvasKeyAccess device = MIDletBridge.getGameCanvasKeyAccess(screen);
        int gameAction = 0;
        // getGameAction throws for an invalid key code and returns 0 for a key with no game
        // action. Both leave 0, so such keys only go through keyPressed.
        try {
            gameAction = screen.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (gameAction != 0) {
            device.recordKeyPressed(screen, gameAction);
        }
        screen.keyPressed(keyCode);
        frames(count);
        if (gameAction != 0) {
            device.recordKeyReleased(screen, gameAction);
        }
        screen.keyReleased(keyCode);
        frames(2); // the key states still hold the key for the frame after its release
    }

    // presses keys one after another, each for a frame
    protected void press(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            hold(keyCodes[i], 1);
        }
    }

    // presses the keys of game actions (Canvas.UP, Canvas.FIRE...) one after another
    protected void action(int... gameActions) throws Exception {
        for (int i = 0; i < gameActions.length; i++) {
            // Each game action is mapped to this phone's key code, so the tests need no
            // device-specific codes.
            press(screen.getKeyCode(gameActions[i]));
        }
    }
}
