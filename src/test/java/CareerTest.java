/*
 * Drives the career, single-race and challenge menus with key presses on a booted game and checks
 * the race screen they open, then checks GameData's race bookkeeping directly. Before each test,
 * mainMenu boots the game, sets English, resets progress and clears the saved-game flag, so
 * labels, coins and unlocks start from known values. Menus are walked through choose, which finds
 * a label in the current menuItems and presses DOWN that many times and then FIRE. hold is
 * overridden to add the menu's slide frames, so state() always reads a page that has settled.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** The menus that pick a race, as a player walks them, and the race table's rules. */
public class CareerTest extends GameDriver {
    @Before
    public void mainMenu() throws Exception {
        boot();
        midlet.setLanguage("en");
        midlet.gameData.resetProgress();
        // Cleared so that the first New Career starts at once instead of asking before
        // overwriting, which is the first case the New Career test checks.
        midlet.gameData.hasSavedGame = false;
        midlet.showMenu();
        // Lets the main menu slide in before the first key, since keys pressed during the slide
        // are not what the tests expect to be read.
        frames(20);
    }

    // a key, then the frames the menu takes to slide to the next page
    @Override
    protected void hold(int keyCode, int count) throws Exception {
        super.hold(keyCode, count);
        // With GameDriver.hold's own count plus 2 release frames, one press here costs 1 + 2 + 19
        // = 22 frames.
        frames(19);
    }

    // moves down to the menu item with this text and selects it
    private void choose(int stringId) throws Exception {
        String[] items = items();
        // indexOf gives -1 when the label is not on this page, and the assertion then names the
        // missing string.
        int index = java.util.Arrays.asList(items).indexOf(Res.getString(stringId));
        Assert.assertTrue(Res.getString(stringId), index >= 0);
        // Counts DOWN presses from item 0, so the highlight must be on the first item when choose
        // is called.
        for (int i = 0; i < index; i++) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    private RaceScreen race() throws Exception {
        // Asserts before the cast, so a wrong screen fails with a message instead of a
        // ClassCastException.
        Assert.assertTrue(scene() instanceof RaceScreen);
        return (RaceScreen) scene();
    }

    @Test
    public void newCareerStartsOneOrAsksBeforeOverwriting() throws Exception {
        choose(Res.STR_NEW_CAREER);
        Assert.assertEquals(11, state());
        Assert.assertTrue(midlet.gameData.hasSavedGame);
        // A marker value: after the overwrite prompt, 5 coins means progress was kept and 1000
        // means it was reset.
        midlet.gameData.coins = 5;
        midlet.showMenu();
        frames(20);
        choose(Res.STR_NEW_CAREER);
        // With a saved game, New Career stops at a confirm page: No returns to the main menu with
        // the coins untouched, and Yes starts over with 1000 coins.
        Assert.assertEquals(18, state());
        choose(Res.STR_NO);
        Assert.assertEquals(6, state());
        Assert.assertEquals(5, midlet.gameData.coins);
        choose(Res.STR_NEW_CAREER);
        choose(Res.STR_YES);
        Assert.assertEquals(11, state());
        Assert.assertEquals(1000, midlet.gameData.coins);
    }

    @Test
    public void careerRacesOpenByTabAndStartTheChosenRace() throws Exception {
        // A first place on race 0 unlocks race 1, so the Races page lists two entries.
        midlet.gameData.recordRace(0, FixedMath.fromInt(60), 1, 0, 0);
        choose(Res.STR_NEW_CAREER);
        choose(Res.STR_RACES);
        Assert.assertEquals(52, state());
        // RIGHT moves to the next tab, which stays locked until races 0 to 2 are all won, as the
        // last GameData test shows.
        action(Canvas.RIGHT);
        Assert.assertEquals(Res.getString(Res.STR_LOCKED), items()[0]);
        // Selecting on the locked tab leaves the state unchanged.
        press(-6);
        Assert.assertEquals(52, state());
        action(Canvas.LEFT);
        String[] items = items();
        Assert.assertEquals(2, items.length);
        action(Canvas.FIRE); // the newest race is highlighted
        Assert.assertEquals(13, state());
        press(-6);
        Assert.assertEquals(1, midlet.slot);
        // The race started is slot 1, on that slot's track.
        Assert.assertEquals(midlet.gameData.getTrack(1), race().trackId);
    }

    @Test
    public void continueAndPlayStartTheNextCareerRace() throws Exception {
        // Two wins make race 2 the next one, and both Play and Continue start it.
        midlet.gameData.recordRace(0, FixedMath.fromInt(60), 1, 0, 0);
        midlet.gameData.recordRace(1, FixedMath.fromInt(60), 1, 0, 0);
        choose(Res.STR_PLAY);
        Assert.assertEquals(2, race().levelIndex);
        midlet.showMenu();
        frames(20);
        choose(Res.STR_NEW_CAREER);
        choose(Res.STR_CONTINUE);
        Assert.assertEquals(2, race().levelIndex);
        Assert.assertEquals(0, race().mode);
    }

    @Test
    public void statsShowTheStoredValues() throws Exception {
        // Stores 75 seconds, 1234 and a speed of 50 in fixed point for the stats page to format.
        midlet.gameData.recordRace(0, FixedMath.fromInt(75), 1, 1234, FixedMath.fromInt(50));
        choose(Res.STR_NEW_CAREER);
        choose(Res.STR_STATS);
        Assert.assertEquals(20, state());
        String page = java.util.Arrays.asList(items()).toString();
        // 75 seconds is shown as 1:15.00, in the same minutes-and-seconds form as formatTime.
        Assert.assertTrue(page, page.indexOf("1234") >= 0 && page.indexOf("1:15.00") >= 0 && page.indexOf("179 km/h") >= 0);
    }

    @Test
    public void singleRaceRunsTheChosenModeTrackAndCar() throws Exception {
        choose(Res.STR_SINGLE_RACE);
        Assert.assertEquals(12, state());
        // Picking the second mode leads to the track list, where two DOWN presses and FIRE take
        // the third track, trackId 2.
        choose(Res.STR_MODE_SECOND);
        Assert.assertEquals(22, state());
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        Assert.assertEquals(49, state());
        action(Canvas.RIGHT);
        Assert.assertEquals(1, midlet.selectedCar);
        // Backing out of the car page returns the selection to car 0, so a car browsed but not
        // confirmed is not kept.
        press(-7);
        Assert.assertEquals(22, state());
        Assert.assertEquals(0, midlet.selectedCar);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        action(Canvas.RIGHT);
        action(Canvas.RIGHT);
        // After two RIGHT presses on the car page, the race starts with car 2 on track 2 in mode
        // 1.
        press(-6);
        RaceScreen race = race();
        Assert.assertEquals(1, race.mode);
        Assert.assertEquals(1, race.subMode);
        Assert.assertEquals(2, race.trackId);
        Assert.assertEquals(2, midlet.selectedCar);
    }

    @Test
    public void challengesListTheGarageAndTrainingsAndOpenThem() throws Exception {
        // One win on the second training, which makes challenge 2 unlocked while 1 stays locked.
        midlet.gameData.recordRace(GameData.TRAINING_FIRST + 1, FixedMath.fromInt(60), 1, 0, 0);
        choose(Res.STR_CHALLENGES);
        Assert.assertEquals(23, state());
        Assert.assertEquals(4, items().length);
        Assert.assertFalse(midlet.gameData.isUnlocked(1));
        Assert.assertTrue(midlet.gameData.isUnlocked(2));
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        // The second list item opens a race on a training level that is locked.
        Assert.assertTrue(midlet.gameData.hasTraining(race().levelIndex));
        Assert.assertTrue(race().isLocked());
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        GameData data = midlet.gameData;
        data.recordRace(0, FixedMath.fromInt(70), 1, 500, FixedMath.fromInt(40));
        data.partState = 6;
        data.baseColors[0] = 0x123456;
        data.overlayColors[1][3] = 0x654321;
        data.hasSavedGame = true;
        midlet.saveProgress();
        // A new GameData reads the stored record, so each field below has gone through a save and
        // a load.
        GameData loaded = new GameData();
        loaded.load();
        Assert.assertEquals(data.coins, loaded.coins);
        Assert.assertEquals(1, loaded.unlockedRace);
        // Status 2 follows a win; a second place leaves status 1, as the next test shows.
        Assert.assertEquals(2, loaded.getRaceStatus(0));
        Assert.assertEquals(FixedMath.fromInt(70), loaded.getBestTime());
        Assert.assertEquals(6, loaded.partState);
        Assert.assertEquals(0x123456, loaded.baseColors[0]);
        Assert.assertEquals(0x654321, loaded.overlayColors[1][3]);
        Assert.assertTrue(loaded.hasSavedGame);
        Assert.assertEquals(1, loaded.racesRun);
    }

    @Test
    public void winningUnlocksTheNextRaceAndLosingDoesNot() {
        GameData data = midlet.gameData;
        Assert.assertEquals(0, data.getRaceId());
        Assert.assertFalse(data.isTabAvailable(1));
        // A second place pays nothing, records status 1 and keeps race 0 as the next race.
        int reward = data.recordRace(0, FixedMath.fromInt(60), 2, 0, 0);
        Assert.assertEquals(0, reward);
        Assert.assertEquals(1, data.getRaceStatus(0));
        Assert.assertEquals(0, data.getRaceId());
        reward = data.recordRace(0, FixedMath.fromInt(60), 1, 0, 0);
        Assert.assertTrue(reward > 0);
        // The winner's reward is added to the 1000 coins that resetProgress leaves.
        Assert.assertEquals(1000 + reward, data.coins);
        Assert.assertEquals(1, data.getRaceId());
        // Winning a race already won pays less than the first win did.
        Assert.assertTrue(data.recordRace(0, FixedMath.fromInt(60), 1, 0, 0) < reward);
        // Wins on races 1 and 2, together with race 0, open tab 1 and make it the current tab.
        for (int i = 1; i < 3; i++) {
            data.recordRace(i, FixedMath.fromInt(60), 1, 0, 0);
        }
        Assert.assertTrue(data.isTabAvailable(1));
        Assert.assertEquals(1, data.getCurrentTab());
        Assert.assertFalse(midlet.hasBonusItem());
    }

    @Test
    public void singleRaceIdsCarryModeAndTrack() {
        GameData data = midlet.gameData;
        // Packs race kind 4 and track 3 into one id; the getters below take them back out, along
        // with mode 1 and the reversed flag.
        int id = data.getDetailId(4, 3);
        Assert.assertEquals(1, data.getSlotMode(id));
        Assert.assertEquals(3, data.getTrack(id));
        Assert.assertEquals(4, data.getRaceKind(id));
        Assert.assertTrue(data.isReversed(id));
        // Kind 3 has no rivals, and id 0 carries mode 0.
        Assert.assertEquals(0, data.getRivalCount(data.getDetailId(3, 0)));
        Assert.assertEquals(0, data.getSlotMode(0));
    }
}
