/*
 * Runs the first launch and a relaunch through the language list, the welcome, the loading and the
 * sound prompt, then checks lower-level rules without the menus. These are the key bindings as
 * keyState bits in race and menu modes, the timeout on the sound prompt, and Res's placeholder
 * formatting, word wrapping and number and time formats.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start of the game as a player runs it, and the rules it rests on. */
public class GameStartTest extends GameDriver {
    @Test
    public void firstStartReachesTheMainMenuAndTheSecondSkipsTheLanguage() throws Exception {
        // With no stores, launch is a first run: savedSettings is null and the game starts on the
        // language list.
        clearStores();
        launch();
        Assert.assertNull(midlet.savedSettings);
        Assert.assertEquals(0, state());
        press(Canvas.KEY_NUM7); // a key the language list does not use
        Assert.assertEquals(0, getInt(scene(), "selectedIndex"));
        // DOWN and FIRE pick the second language, German, and the strings reload at once.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        Assert.assertEquals(1, state());
        Assert.assertEquals("de", midlet.getLanguage());
        Assert.assertTrue(Res.getString(Res.STR_WELCOME).startsWith("Willkommen"));
        press(Canvas.KEY_NUM1);
        waitFor(21);
        // The loader thread has built the manager by the time the prompt appears.
        Assert.assertNotNull(midlet.manager);
        frames(20);
        press(-6); // Yes: sound on, the menu tune plays
        Assert.assertEquals(6, state());
        Assert.assertTrue(midlet.soundOn);
        // The sound manager's current Sound reports that it is playing.
        Assert.assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, ((com.nokia.mid.sound.Sound) get(midlet.soundManager, "currentSound")).getState());

        midlet.destroyApp(true);
        launch();
        Assert.assertNotNull(midlet.savedSettings);
        // The relaunch finds the saved settings and skips the language list, starting at state 1
        // with German and sound kept.
        Assert.assertEquals(1, state());
        Assert.assertEquals("de", midlet.getLanguage());
        Assert.assertTrue(midlet.soundOn);
    }

    @Test
    public void theSoundPromptUnansweredFor10SecondsTurnsSoundOff() throws Exception {
        launch();
        press(Canvas.KEY_NUM1);
        waitFor(21);
        // Sound is turned on here so that the timeout is seen turning it off.
        midlet.soundOn = true;
        // Up to 30 half-second updates, 15 s, gives the prompt room to time out.
        for (int i = 0; i < 30 && state() == 21; i++) {
            screen.update(FixedMath.HALF);
        }
        Assert.assertEquals(6, state());
        Assert.assertFalse(midlet.soundOn);
    }

    @Test
    public void keyBindingsGiveTheActionBitsOfTheMode() {
        launch();
        screen.setRaceKeys(true);
        screen.keyPressed(Canvas.KEY_NUM2);
        screen.update(DELTA);
        // The mask keeps the low 16 bits and drops 0x8000; in race mode, KEY_NUM2 gives bit 1.
        Assert.assertEquals(1, screen.keyState & 0xFFFF & ~0x8000);
        screen.keyReleased(Canvas.KEY_NUM2);
        screen.keyPressed(Canvas.KEY_POUND);
        screen.update(DELTA);
        // # is just pressed for one update and then only held.
        Assert.assertTrue(screen.isJustPressed(32));
        screen.update(DELTA);
        Assert.assertFalse(screen.isJustPressed(32));
        Assert.assertTrue(screen.isHeld(32));
        screen.keyReleased(Canvas.KEY_POUND);
        screen.update(DELTA);
        // arrows held together reach the race through the phone's key states: accelerate and steer
        MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyPressed(screen, Canvas.UP);
        MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyPressed(screen, Canvas.LEFT);
        screen.update(DELTA);
        // UP and LEFT arrive together from the phone's key states as bits 1 and 4.
        Assert.assertEquals(1 | 4, screen.keyState & 0xFFFF & ~0x8000);
        MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyReleased(screen, Canvas.UP);
        MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyReleased(screen, Canvas.LEFT);
        // Two updates after the release clear the key states before the mode changes.
        screen.update(DELTA);
        screen.update(DELTA);
        screen.setRaceKeys(false);
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        screen.update(DELTA);
        // In menu mode, UP gives bit 128 and -7 gives bit 8192.
        Assert.assertEquals(128, screen.keyState & 0xFFFF & ~0x8000);
        screen.keyReleased(screen.getKeyCode(Canvas.UP));
        screen.keyPressed(-7);
        screen.update(DELTA);
        Assert.assertEquals(8192, screen.keyState & 0xFFFF & ~0x8000);
        screen.keyReleased(-7);
        String[] help = screen.buildHelpLines(500);
        Assert.assertTrue(help[0].indexOf("2") >= 0);
    }

    @Test
    public void stringsFormatAndWrap() {
        Res.loadStrings("en");
        Res.formatArgs[0] = "a";
        Res.formatArgs[1] = "b";
        // {1} and {0} take their arguments, and the unknown {x} is left as it stands.
        Assert.assertEquals("b-a {x}", Res.formatString("{1}-{0} {x}", Res.formatArgs));
        // Measuring the width on "one two three" makes exactly that the first line, while the
        // newline puts "end" on a line of its own at the end.
        String[] lines = Res.wrapText("one two three four five six seven\nend", Res.wrapWidth("one two three"));
        Assert.assertEquals("one two three", lines[0]);
        Assert.assertEquals("end", lines[lines.length - 1]);
        for (int i = 0; i < lines.length; i++) {
            Assert.assertTrue(Res.wrapWidth(lines[i]) <= Res.wrapWidth("one two three"));
        }
        // 65.5 s becomes 1:05.50, and the number gets a comma every three digits.
        Assert.assertEquals("1:05.50", Res.formatTime(FixedMath.parseFixed("65.5")));
        Assert.assertEquals("12,345", Res.formatNumber(12345));
    }
}
