import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The front end reached from the main menu as a player runs it, and the rules it rests on. */
public class FrontEndTest {
    private static final int DELTA = FixedMath.div(FixedMath.fromInt(50), FixedMath.fromInt(1000));

    private static MicroEmulator device;
    // what the emulated phone was given: the Extras link it offers, the link it was handed, the end
    private static String link;
    private static String requested;
    private static boolean ended;

    private GameMidlet midlet;
    private GameScreen screen;

    @BeforeClass
    public static void device() {
        org.microemu.app.Headless.main(new String[0]);
        device = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("getAppProperty") && GameMidlet.LINK_PROPERTY.equals(args[0])) {
                    return link;
                } else if (m.getName().equals("platformRequest")) {
                    requested = (String) args[0];
                    return Boolean.FALSE;
                } else if (m.getName().equals("notifyDestroyed")) {
                    ended = true;
                    return null;
                } else if (m.getName().equals("destroyMIDletContext")) {
                    return null;
                }
                return m.invoke(device, args);
            }
        }));
    }

    @AfterClass
    public static void restore() {
        MIDletBridge.setMicroEmulator(device);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    private static void clearStores() {
        String[] names = { "settings", "progress" };
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
    }

    private void launch() {
        ended = false;
        midlet = new GameMidlet();
        midlet.startApp();
        midlet.pauseApp(); // the test runs the frames itself
        screen = midlet.gameScreen;
    }

    // a started game on its main menu: English on a first run, a key, the loading, no sound
    private void mainMenu() throws Exception {
        launch();
        if (state() == 0) {
            pressAction(Canvas.FIRE);
        }
        press(Canvas.KEY_NUM1);
        for (int i = 0; i < 400 && state() != 21; i++) {
            frames(1);
            Thread.sleep(5);
        }
        settle();
        press(-7);
        Assert.assertEquals(6, state());
        settle();
    }

    private Object menu() throws Exception {
        return get(screen, "currentScene");
    }

    private int state() throws Exception {
        return getInt(menu(), "state");
    }

    private String[] items() throws Exception {
        return (String[]) get(menu(), "menuItems");
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.update(DELTA);
        }
    }

    // runs frames until the page has slid in and takes keys
    private void settle() throws Exception {
        for (int i = 0; i < 100 && getInt(menu(), "subState") != 3; i++) {
            frames(1);
        }
        Assert.assertEquals(3, getInt(menu(), "subState"));
    }

    private void press(int keyCode) {
        screen.keyPressed(keyCode);
        frames(1);
        screen.keyReleased(keyCode);
        if (!ended) { // an ended game runs no more frames
            frames(1);
        }
    }

    private void pressAction(int gameAction) {
        press(screen.getKeyCode(gameAction));
    }

    private void type(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    // moves down the list to the item and chooses it with the key, then lets the next page settle
    private void choose(String item, int keyCode) throws Exception {
        for (int i = 0; i < 12 && !item.equals(items()[(getInt(menu(), "scrollOffset") + getInt(menu(), "selectedIndex")) % items().length]); i++) {
            pressAction(Canvas.DOWN);
        }
        press(keyCode);
        if (menu() != null && !ended) {
            settle();
        }
    }

    private void choose(int id) throws Exception {
        choose(Res.getString(id), screen.getKeyCode(Canvas.FIRE));
    }

    private String label(int id) {
        return midlet.getOptionLabel(Res.getString(id));
    }

    @Test
    public void optionsToggleShowTheirValuesAndSurviveQuitAndRestart() throws Exception {
        clearStores();
        mainMenu();
        choose(Res.STR_OPTIONS);
        Assert.assertEquals(9, state());
        Assert.assertFalse(java.util.Arrays.asList(items()).contains(Res.getString(Res.STR_SOUND)));
        Assert.assertEquals("Vibration: On", label(Res.STR_VIBRATION));
        choose(Res.getString(Res.STR_VIBRATION), screen.getKeyCode(Canvas.FIRE));
        Assert.assertEquals("Vibration: Off", label(Res.STR_VIBRATION));
        choose(Res.getString(Res.STR_SHOW_HINTS), -6);
        Assert.assertEquals("Hints: Off", label(Res.STR_SHOW_HINTS));
        choose(Res.STR_DIFFICULTY);
        Assert.assertEquals("Difficulty: Hard", label(Res.STR_DIFFICULTY));
        press(screen.getKeyCode(Canvas.FIRE));
        Assert.assertEquals("Difficulty: Normal", label(Res.STR_DIFFICULTY));
        press(screen.getKeyCode(Canvas.FIRE));
        choose(Res.STR_UNITS);
        Assert.assertEquals("Units: mph", label(Res.STR_UNITS));
        choose(Res.STR_LANGUAGE);
        Assert.assertEquals(17, state());
        choose("Fran\u00e7ais", -6);
        Assert.assertEquals(9, state());
        Assert.assertEquals("Options", get(menu(), "title"));
        Assert.assertEquals("Unit\u00e9s: mph", label(Res.STR_UNITS));
        Assert.assertTrue(((String[]) get(menu(), "savedLines"))[0].endsWith(Res.getString(Res.STR_ACTION_0)));
        press(-7);
        Assert.assertEquals(6, state());
        Assert.assertEquals(Res.getString(Res.STR_PLAY), items()[0]);

        settle();
        choose(Res.STR_EXIT);
        choose(Res.STR_YES);
        Assert.assertTrue(ended);
        launch();
        Assert.assertEquals("fr", midlet.getPlayerName());
        String[] shown = { label(Res.STR_VIBRATION), label(Res.STR_SHOW_HINTS), label(Res.STR_DIFFICULTY), label(Res.STR_UNITS) };
        Res.loadStrings("fr");
        Assert.assertEquals(Res.getString(Res.STR_VIBRATION) + ": " + Res.getString(Res.STR_OFF), shown[0]);
        Assert.assertEquals(Res.getString(Res.STR_SHOW_HINTS) + ": " + Res.getString(Res.STR_OFF), shown[1]);
        Assert.assertEquals(Res.getString(Res.STR_DIFFICULTY) + ": " + Res.getString(Res.STR_DIFFICULTY_HARD), shown[2]);
        Assert.assertEquals(Res.getString(Res.STR_UNITS) + ": mph", shown[3]);
        clearStores();
        Res.loadStrings("en");
    }

    @Test
    public void morePagesScrollAndReturn() throws Exception {
        mainMenu();
        choose(Res.STR_MORE);
        int[] pages = { Res.STR_SCORING, Res.STR_HELP, Res.STR_CONTROLS, Res.STR_ABOUT, Res.STR_TIPS, Res.STR_CREDITS };
        int[] states = { 15, 14, 24, 8, 50, 51 };
        for (int i = 0; i < pages.length; i++) {
            choose(pages[i]);
            Assert.assertEquals(states[i], state());
            Assert.assertEquals(Res.getString(pages[i]), get(menu(), "title"));
            java.util.Vector list = (java.util.Vector) get(menu(), "menuItemList");
            int lines = states[i] == 14 ? items().length : list.size();
            if (states[i] == 14) { // the controls help lines built from the key bindings
                Assert.assertArrayEquals(screen.buildHelpLines(screen.width - 10), items());
            }
            int last = lines - getInt(menu(), "visibleCount"); // the last page position
            pressAction(Canvas.DOWN);
            pressAction(Canvas.DOWN);
            Assert.assertEquals(Math.min(2, last), getInt(menu(), "selectedIndex"));
            pressAction(Canvas.UP);
            Assert.assertEquals(Math.max(0, Math.min(2, last) - 1), getInt(menu(), "selectedIndex"));
            pressAction(Canvas.FIRE);
            settle();
            Assert.assertEquals(7, state());
        }
        press(-7);
        Assert.assertEquals(6, state());
    }

    @Test
    public void exitNoReturnsToTheMenuAndYesEndsTheGame() throws Exception {
        mainMenu();
        press(-7);
        settle();
        Assert.assertEquals(10, state());
        choose(Res.STR_NO);
        Assert.assertEquals(6, state());
        choose(Res.STR_EXIT);
        choose(Res.STR_YES);
        Assert.assertTrue(ended);
    }

    @Test
    public void extrasShowsOnlyWithTheLinkAndHandsItToThePhone() throws Exception {
        mainMenu();
        Assert.assertNull(midlet.car);
        Assert.assertFalse(java.util.Arrays.asList(items()).contains(Res.getString(Res.STR_EXTRAS)));
        link = "http://localhost/";
        try {
            mainMenu();
            choose(Res.STR_EXTRAS);
            Assert.assertEquals(53, state());
            requested = null;
            Object extras = menu();
            choose(Res.STR_YES);
            Assert.assertTrue(((Boolean) get(extras, "showLoading")).booleanValue());
        } finally {
            link = null;
        }
        Assert.assertEquals("http://localhost/", requested);
        Assert.assertTrue(ended);
    }

    // the saved settings record after the language and sound, music, vibration
    private static DataInputStream savedUnits() throws Exception {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(RecordStore.openRecordStore("settings", false).getRecord(1)));
        in.readUTF();
        in.skipBytes(3);
        return in;
    }

    @Test
    public void pauseSavesTheSettingsAndTheMenuResumesWhereItWas() throws Exception {
        mainMenu();
        choose(Res.STR_OPTIONS);
        choose(Res.STR_UNITS);
        pressAction(Canvas.UP);
        screen.hideNotify(); // the canvas hidden
        Assert.assertEquals(midlet.useKmh, savedUnits().readBoolean());
        pressAction(Canvas.UP);
        Assert.assertEquals(2, getInt(menu(), "selectedIndex"));
        screen.showNotify();
        pressAction(Canvas.UP);
        Assert.assertEquals(9, state());
        Assert.assertEquals(1, getInt(menu(), "selectedIndex"));

        choose(Res.STR_DIFFICULTY);
        midlet.pauseApp(); // the phone's pause and resume
        DataInputStream in = savedUnits();
        Assert.assertEquals(midlet.useKmh, in.readBoolean());
        Assert.assertEquals(3, in.readInt());
        midlet.startApp();
        int frame = getInt(menu(), "frameCounter");
        Thread.sleep(500);
        midlet.pauseApp();
        Thread.sleep(100);
        Assert.assertTrue(getInt(menu(), "frameCounter") > frame + 3); // the frame loop runs the menu again
        Assert.assertEquals(2, getInt(menu(), "selectedIndex"));
        clearStores();
    }

    @Test
    public void anErrorInTheFrameShowsTheMessageAndAKeyEndsTheGame() throws Exception {
        launch();
        screen.setScene(new GameScreen2() {
            public void paint(javax.microedition.lcdui.Graphics g) {
            }

            public void handleKey(int delta) {
                throw new IllegalStateException("frame");
            }

            public void update() {
            }

            public void reset() {
            }

            public boolean isDone() {
                return false;
            }
        });
        Assert.assertTrue(((Boolean) get(screen, "showingMessage")).booleanValue());
        String[] lines = (String[]) get(screen, "messageLines");
        Assert.assertEquals(Res.getString(Res.STR_ERROR_MESSAGE), lines[0] + " " + lines[1]);
        frames(5);
        Assert.assertFalse(ended);
        press(Canvas.KEY_NUM7);
        Assert.assertTrue(ended);
    }

    @Test
    public void cheatCodesShowTheFrameRateAndTheCombosToggleSavedFlags() throws Exception {
        mainMenu();
        choose(Res.STR_MORE);
        choose(Res.STR_HELP);
        int[] fps = { Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM5 };
        type(fps);
        Assert.assertTrue(((Boolean) get(screen, "showFps")).booleanValue());
        Assert.assertTrue(get(screen, "fpsText").toString().startsWith("fps: "));
        type(fps);
        Assert.assertFalse(((Boolean) get(screen, "showFps")).booleanValue());

        midlet.showMenu();
        boolean[] before = { midlet.fastMode, midlet.showHud, midlet.invertY, midlet.autoSave, midlet.tiltControl };
        int[][] combos = (int[][]) get(screen, "comboSequences");
        for (int i = 0; i < combos.length; i++) {
            settle();
            type(combos[i]);
            Assert.assertEquals(48, state());
            Assert.assertEquals(i, getInt(menu(), "menuOption"));
            settle();
            pressAction(Canvas.FIRE);
            Assert.assertEquals(6, state());
        }
        midlet.destroyApp(true);
        launch();
        boolean[] after = { midlet.fastMode, midlet.showHud, midlet.invertY, midlet.autoSave, midlet.tiltControl };
        for (int i = 0; i < after.length; i++) {
            Assert.assertEquals("cheat " + (i + 1), !before[i], after[i]);
        }
        clearStores();
    }

    @Test
    public void theMainMenuIdleFor40SecondsReopensTheMainMenu() throws Exception {
        mainMenu();
        Object first = menu();
        for (int i = 0; i < 75; i++) {
            screen.update(FixedMath.HALF);
        }
        Assert.assertSame(first, menu());
        for (int i = 0; i < 6; i++) {
            screen.update(FixedMath.HALF);
        }
        Assert.assertNotSame(first, menu());
        Assert.assertEquals(6, state());
    }

    @Test
    public void theSettingsRecordKeepsEverySetting() {
        launch();
        midlet.setPlayerName("es");
        midlet.soundOn = true;
        midlet.musicOn = true;
        midlet.vibration = false;
        midlet.useKmh = false;
        midlet.skillLevel = 3;
        midlet.reverseKeys = true;
        midlet.fastMode = true;
        midlet.showHud = false;
        midlet.invertY = true;
        midlet.autoSave = true;
        midlet.tiltControl = true;
        midlet.saveSettings();
        launch();
        Assert.assertEquals("es", midlet.getPlayerName());
        Assert.assertEquals("Espa\u00f1ol", Res.formatChoice(Res.languageIndex(midlet.getPlayerName()), 0));
        boolean[] kept = { midlet.soundOn, midlet.musicOn, !midlet.vibration, !midlet.useKmh, midlet.skillLevel == 3, midlet.reverseKeys, midlet.fastMode, !midlet.showHud, midlet.invertY, midlet.autoSave, midlet.tiltControl };
        for (int i = 0; i < kept.length; i++) {
            Assert.assertTrue("setting " + i, kept[i]);
        }
        clearStores();
    }

    @Test
    public void optionLabelsNameTheItemAndItsValue() {
        launch();
        Res.loadStrings("en");
        midlet.soundOn = true;
        midlet.musicOn = false;
        midlet.gameData.showHints = true;
        midlet.skillLevel = 2;
        midlet.useKmh = true;
        Assert.assertEquals("Sound: On", label(Res.STR_SOUND));
        Assert.assertEquals("Music: Off", label(Res.STR_MUSIC));
        Assert.assertEquals("Hints: On", label(Res.STR_SHOW_HINTS));
        Assert.assertEquals("Difficulty: Normal", label(Res.STR_DIFFICULTY));
        Assert.assertEquals("Units: km/h", label(Res.STR_UNITS));
    }

    @Test
    public void everyLanguageHasEveryStringAndSwitchesAtOnce() {
        launch();
        for (int lang = 0; lang < 5; lang++) {
            midlet.setPlayerName(Res.formatChoice(lang, 1));
            Assert.assertEquals(Res.formatChoice(lang, 1), midlet.getPlayerName());
            for (int id = 0; id < Res.STRING_COUNT; id++) {
                Assert.assertTrue(lang + ":" + id, Res.getString(id).length() > 0);
            }
            String[] help = screen.buildHelpLines(500);
            Assert.assertTrue(help[0].endsWith(" " + Res.getString(Res.STR_ACTION_0)));
        }
        Assert.assertEquals("Indietro", Res.formatChoice(4, 3));
        Assert.assertEquals("Esci", Res.getString(Res.STR_EXIT));
        midlet.setPlayerName("en");
        clearStores();
    }
}
