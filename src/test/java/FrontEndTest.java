/*
 * Plays the screens behind the main menu by key presses on a freshly launched game: options,
 * language, the More pages, Extras, exit, pause and resume, a failing frame, cheat codes and the
 * idle timeout. It reads states, selections and labels from the scene's private fields by
 * reflection. Once per class, a dynamic proxy is put in front of the emulator, so that the link
 * property, the platform request and the end of the game can be set and seen through static
 * fields. Before each key, settle waits for subState 3, and choose scrolls until the highlighted
 * label matches. frames is overridden to do nothing once the game has ended, and tests that write
 * settings clear the record stores at their end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The screens behind the main menu as a player runs them, and the rules they rest on. */
public class FrontEndTest extends GameDriver {
    /**
     * The four options labels() compares as one array, in this order.
     */
    private static final int[] OPTIONS = { Res.STR_VIBRATION, Res.STR_SHOW_HINTS, Res.STR_DIFFICULTY, Res.STR_UNITS };

    // what the phone offers and is told: the Extras link property, the link handed to it, the game's end
    private static String link;
    /**
     * Holds the URL passed to platformRequest.
     */
    private static String requested;
    /**
     * Set when the game calls notifyDestroyed or destroyMIDletContext, and cleared by launch.
     */
    private static boolean ended;

    // the phone (set up by GameDriver.device) seen through a bridge that answers for it
    @BeforeClass
    public static void bridge() {
        // Keeps the real emulator, so the proxy can pass on every call it does not answer itself.
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, (proxy, m, args) -> {
            if (m.getName().equals("getAppProperty") && GameMidlet.LINK_PROPERTY.equals(args[0])) {
                return link;
            } else if (m.getName().equals("platformRequest")) {
                requested = (String) args[0];
                // Records the request and answers without forwarding it to the real emulator.
                return Boolean.FALSE;
            } else if (m.getName().equals("notifyDestroyed") || m.getName().equals("destroyMIDletContext")) {
                ended = true;
                return null;
            }
            // Every other call, including getAppProperty for other keys, goes through to the real
            // emulator.
            return m.invoke(phone, args);
        }));
    }

    /**
     * With createIfNecessary false, openRecordStore throws if the settings store does not exist
     * yet.
     */
    private static byte[] savedSettings() throws Exception { return RecordStore.openRecordStore("settings", false).getRecord(1); }

    @Override
    protected void launch() {
        // Cleared before each launch so that an exit in an earlier test does not stop this game's
        // frames.
        ended = false;
        super.launch();
    }

    // plays the start screens to the main menu: English on a first run, a key, the loading, no sound
    private void mainMenu() throws Exception {
        launch();
        // Only a first run starts on the language list (state 0); a later run goes on to the
        // welcome.
        if (state() == 0) {
            action(Canvas.FIRE);
        }
        press(Canvas.KEY_NUM1);
        // The loader thread gets up to 400 frames to reach the sound prompt, state 21, and settle
        // then keeps -7 from landing during its slide.
        waitFor(21);
        settle();
        press(-7);
        settle();
        Assert.assertEquals(6, state());
    }

    // an ended game runs no more frames
    @Override
    protected void frames(int count) {
        // After an exit, press and action still call frames, and this guard turns those calls into
        // no-ops.
        if (!ended) {
            super.frames(count);
        }
    }

    // runs frames until the page has slid in and takes keys
    private void settle() throws Exception {
        // Gives up after 100 frames, and the assertion then reports the subState actually reached.
        for (int i = 0; i < 100 && getInt(scene(), "subState") != 3; i++) {
            frames(1);
        }
        Assert.assertEquals(3, getInt(scene(), "subState"));
    }

    // goes down the list to the item, takes it with the key and lets the next page slide in
    private void choose(String item, int keyCode) throws Exception {
        // selectedIndex counts within the visible window, so the highlighted label is
        // items[(scrollOffset + selectedIndex) % length]; with offset 2, index 1 and 5 items, that
        // is items[3]. After 12 DOWN presses without a match, the key goes to whatever is
        // highlighted.
        for (int i = 0; i < 12 && !item.equals(items()[(getInt(scene(), "scrollOffset") + getInt(scene(), "selectedIndex")) % items().length]); i++) {
            action(Canvas.DOWN);
        }
        press(keyCode);
        // After an exit there is no page left to settle.
        if (!ended) {
            settle();
        }
    }

    /**
     * The key is whatever code the screen maps to FIRE.
     */
    private void choose(int id) throws Exception { choose(Res.getString(id), screen.getKeyCode(Canvas.FIRE)); }

    private String[] labels() {
        String[] shown = new String[OPTIONS.length];
        for (int i = 0; i < shown.length; i++) {
            // getOptionLabel builds "Name: Value" from the current settings, so the labels can be
            // checked without scrolling the page.
            shown[i] = midlet.getOptionLabel(Res.getString(OPTIONS[i]));
        }
        return shown;
    }

    @Test
    public void optionsToggleAndAfterExitAndRestartShowWhatWasChosen() throws Exception {
        // Cleared first so that the options show their first-run values.
        clearStores();
        mainMenu();
        choose(Res.STR_OPTIONS);
        // Sound is not offered on this page.
        Assert.assertFalse(Arrays.asList(items()).contains(Res.getString(Res.STR_SOUND)));
        Assert.assertArrayEquals(new String[] { "Vibration: On", "Hints: On", "Difficulty: Normal", "Units: km/h" }, labels());
        choose(Res.getString(Res.STR_VIBRATION), screen.getKeyCode(Canvas.FIRE));
        // The second option is selected with -6 instead of FIRE, showing that either key toggles.
        choose(Res.getString(Res.STR_SHOW_HINTS), -6);
        choose(Res.STR_DIFFICULTY);
        choose(Res.STR_UNITS);
        // One press each flips both switches, moves Difficulty from Normal to Hard and the units
        // to mph.
        Assert.assertArrayEquals(new String[] { "Vibration: Off", "Hints: Off", "Difficulty: Hard", "Units: mph" }, labels());
        // UP back to Difficulty: one more press brings back Normal, and the next moves it on
        // again, so the restart check below covers whatever value it ends on.
        action(Canvas.UP);
        action(Canvas.FIRE);
        Assert.assertEquals("Difficulty: Normal", labels()[2]);
        action(Canvas.FIRE);
        choose(Res.STR_LANGUAGE);
        Assert.assertEquals(17, state());
        // Picking French changes the option labels and the help lines right away, without leaving
        // the page.
        choose("Fran\u00e7ais", -6);
        Assert.assertEquals("Unit\u00e9s: mph", labels()[3]);
        Assert.assertTrue(((String[]) get(scene(), "savedLines"))[0].endsWith(" Acc\u00e9l\u00e9rer")); // the help lines
        String[] shown = labels();
        press(-7);
        settle();
        // Back on the main menu, the items are in French as well.
        Assert.assertEquals("Jouer", items()[0]);

        choose(Res.STR_EXIT);
        // No on the exit prompt stays on the main menu, and Yes ends the game.
        choose(Res.STR_NO);
        Assert.assertEquals(6, state());
        choose(Res.STR_EXIT);
        choose(Res.STR_YES);
        Assert.assertTrue(ended);
        launch();
        // The relaunch reads the stored settings, so the French labels with the toggled values
        // come back.
        Assert.assertArrayEquals(shown, labels());
        clearStores();
        // Res is static and shared by later tests, so English is loaded back.
        Res.loadStrings("en");
    }

    @Test
    public void morePagesScrollAndReturn() throws Exception {
        mainMenu();
        choose(Res.STR_MORE);
        int[] pages = { Res.STR_SCORING, Res.STR_HELP, Res.STR_CONTROLS, Res.STR_ABOUT, Res.STR_TIPS, Res.STR_CREDITS };
        // The page each entry opens, paired by index with pages.
        int[] states = { 15, 14, 24, 8, 50, 51 };
        for (int i = 0; i < pages.length; i++) {
            choose(pages[i]);
            Assert.assertEquals(states[i], state());
            // Help (index 1) counts its lines from menuItems; the other pages count them from
            // menuItemList.
            int lines = i == 1 ? items().length : ((java.util.Vector) get(scene(), "menuItemList")).size();
            if (i == 1) { // the controls help lines from the key bindings
                // The help lines are wrapped to the screen width less 10.
                Assert.assertArrayEquals(screen.buildHelpLines(screen.width - 10), items());
            }
            // The highlight can go down only as far as the lines beyond the visible window: with
            // 10 lines and 8 visible, two DOWN presses reach 2, and with 9 lines they reach 1.
            int down = Math.min(2, lines - getInt(scene(), "visibleCount")); // as far as the page goes
            action(Canvas.DOWN, Canvas.DOWN);
            Assert.assertEquals(down, getInt(scene(), "selectedIndex"));
            action(Canvas.UP);
            Assert.assertEquals(Math.max(0, down - 1), getInt(scene(), "selectedIndex"));
            action(Canvas.FIRE);
            settle();
            // FIRE leaves each page back for the More list, state 7.
            Assert.assertEquals(7, state());
        }
        press(-7);
        Assert.assertEquals(6, state());
    }

    @Test
    public void extrasShowsOnlyWithTheLinkAndHandsItToThePhone() throws Exception {
        mainMenu();
        Assert.assertFalse(Arrays.asList(items()).contains(Res.getString(Res.STR_EXTRAS)));
        link = "http://localhost/";
        try {
            // The game is launched again so that the main menu reads the property afresh.
            mainMenu();
            choose(Res.STR_EXTRAS);
            Object extras = scene();
            choose(Res.STR_YES);
            // After Yes, the Extras scene shows its loading before the link goes out.
            Assert.assertTrue(((Boolean) get(extras, "showLoading")).booleanValue());
        } finally {
            // Reset even on failure, so that later launches see no link.
            link = null;
        }
        Assert.assertEquals("http://localhost/", requested);
        // The link set above reaches platformRequest, and the game then ends.
        Assert.assertTrue(ended);
    }

    @Test
    public void pauseSavesTheSettingsAndTheMenuResumesWhereItWas() throws Exception {
        mainMenu();
        choose(Res.STR_OPTIONS);
        byte[] saved = savedSettings();
        choose(Res.STR_UNITS);
        // Hiding the canvas stores the Units change.
        screen.hideNotify(); // the canvas hidden
        // Arguments are evaluated left to right, so the old snapshot is compared first and saved
        // then holds the new one for the next check.
        Assert.assertFalse(Arrays.equals(saved, saved = savedSettings()));
        action(Canvas.UP);
        // UP while hidden leaves the selection on Units, index 3, so keys are not taken while the
        // canvas is hidden.
        Assert.assertEquals(3, getInt(scene(), "selectedIndex"));
        screen.showNotify();
        action(Canvas.UP);
        Assert.assertEquals(2, getInt(scene(), "selectedIndex"));

        choose(Res.STR_DIFFICULTY);
        midlet.pauseApp(); // the phone pauses the game and resumes it
        // pauseApp stores the Difficulty change.
        Assert.assertFalse(Arrays.equals(saved, savedSettings()));
        // startApp runs the frame loop again until the next pauseApp; the pause before the counter
        // is read keeps it from moving during the check.
        midlet.startApp();
        int frame = getInt(scene(), "frameCounter");
        Thread.sleep(500);
        midlet.pauseApp();
        Thread.sleep(100);
        Assert.assertTrue(getInt(scene(), "frameCounter") > frame); // the frame loop runs the menu again
        // The menu kept its selection through the pause.
        Assert.assertEquals(2, getInt(scene(), "selectedIndex"));
        clearStores();
    }

    @Test
    public void anErrorInTheFrameShowsTheMessageAndAKeyEndsTheGame() throws Exception {
        launch();
        // setScene is handed a scene whose updateFrame always throws.
        screen.setScene(new GameScreen2() { // a scene whose frame update fails
            public void updateFrame(int delta) { throw new IllegalStateException(); }
            public void paint(Graphics g) {}
            public void resume() {}
            public void pause() {}
            public boolean isDone() { return false; }
        });
        String[] lines = (String[]) get(screen, "messageLines");
        // The error message, split over two lines, equals STR_ERROR_MESSAGE once they are joined
        // with a space.
        Assert.assertEquals(Res.getString(Res.STR_ERROR_MESSAGE), lines[0] + " " + lines[1]);
        // Frames alone do not end the game, but any key does, even one the game otherwise leaves
        // unused.
        frames(5);
        Assert.assertFalse(ended);
        press(Canvas.KEY_NUM7);
        Assert.assertTrue(ended);
    }

    @Test
    public void cheatCodesShowTheFrameRateAndTheCombosToggleSavedFlags() throws Exception {
        mainMenu();
        choose(Res.STR_MORE);
        choose(Res.STR_HELP); // a page where 2 and 5 do no harm
        // The same sequence shows the frame rate and, pressed again, hides it.
        int[] code = { Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM5 };
        press(code);
        Assert.assertTrue(((Boolean) get(screen, "showFps")).booleanValue());
        press(code);
        Assert.assertFalse(((Boolean) get(screen, "showFps")).booleanValue());

        midlet.showMenu();
        boolean[] before = { midlet.fastMode, midlet.showHud, midlet.invertY, midlet.autoSave, midlet.tiltControl };
        // Each key sequence is read from the screen and played on the main menu; it opens state 48
        // with its own cheatIndex, and FIRE returns to the menu.
        int[][] combos = (int[][]) get(screen, "comboSequences");
        for (int i = 0; i < combos.length; i++) {
            settle();
            press(combos[i]);
            Assert.assertEquals(48, state());
            Assert.assertEquals(i, getInt(scene(), "cheatIndex"));
            settle();
            action(Canvas.FIRE);
            Assert.assertEquals(6, state());
        }
        midlet.destroyApp(true);
        launch();
        boolean[] after = { midlet.fastMode, midlet.showHud, midlet.invertY, midlet.autoSave, midlet.tiltControl };
        for (int i = 0; i < after.length; i++) {
            // After the restart, flag i is the opposite of what it was, so each combo flips one
            // flag and that flag is stored.
            Assert.assertEquals("cheat " + (i + 1), !before[i], after[i]);
        }
        clearStores();
    }

    @Test
    public void theMainMenuIdleFor40SecondsReopensTheMainMenu() throws Exception {
        mainMenu();
        Object first = scene();
        // Each update of HALF is half a second, so 75 of them make 37.5 s, and the menu is still
        // the same scene.
        for (int i = 0; i < 75; i++) { // 37.5 s
            screen.update(FixedMath.HALF);
        }
        Assert.assertSame(first, scene());
        for (int i = 0; i < 6; i++) {
            screen.update(FixedMath.HALF);
        }
        // Six more make 40.5 s, past the limit, and a new main-menu scene replaces the old one.
        Assert.assertNotSame(first, scene());
        Assert.assertEquals(6, state());
    }

    @Test
    public void theSettingsRecordKeepsEverySetting() {
        launch();
        midlet.setLanguage("es");
        // Every flag is set against the other group, so a flag that is lost or stored in the wrong
        // place shows up after the relaunch.
        midlet.soundOn = midlet.musicOn = midlet.reverseKeys = midlet.fastMode = midlet.invertY = midlet.autoSave = midlet.tiltControl = true;
        midlet.vibration = midlet.useKmh = midlet.showHud = false;
        midlet.skillLevel = 3;
        midlet.saveSettings();
        launch();
        Assert.assertEquals("es", midlet.getLanguage());
        // Each entry is true when its value came back, and its index is the number named in the
        // failure message.
        boolean[] kept = { midlet.soundOn, midlet.musicOn, !midlet.vibration, !midlet.useKmh, midlet.skillLevel == 3, midlet.reverseKeys, midlet.fastMode, !midlet.showHud, midlet.invertY, midlet.autoSave, midlet.tiltControl };
        for (int i = 0; i < kept.length; i++) {
            Assert.assertTrue("setting " + i, kept[i]);
        }
        clearStores();
    }

    @Test
    public void eachLanguageHasEveryStringAndSwitchesLabelsAndHelpAtOnce() throws Exception {
        launch();
        midlet.soundOn = true;
        // Counts down so that the loop ends on language 0.
        for (int lang = 4; lang >= 0; lang--) {
            midlet.setLanguage(Res.languageField(lang, 1));
            // setLanguage rewrites savedSettings right away, and the record starts with the
            // language code as a UTF string.
            Assert.assertEquals(Res.languageField(lang, 1), new DataInputStream(new ByteArrayInputStream(midlet.savedSettings)).readUTF());
            for (int id = 0; id < Res.STRING_COUNT; id++) {
                Assert.assertTrue(lang + ":" + id, Res.getString(id).length() > 0);
            }
            Assert.assertEquals(Res.getString(Res.STR_SOUND) + ": " + Res.getString(Res.STR_ON), midlet.getOptionLabel(Res.getString(Res.STR_SOUND)));
            // Music was never turned on in this test, so its label reads Off in every language.
            Assert.assertEquals(Res.getString(Res.STR_MUSIC) + ": " + Res.getString(Res.STR_OFF), midlet.getOptionLabel(Res.getString(Res.STR_MUSIC)));
            // The first help line ends with the name of action 0 in the new language.
            Assert.assertTrue(screen.buildHelpLines(500)[0].endsWith(" " + Res.getString(Res.STR_ACTION_0)));
        }
        clearStores();
    }
}
