/*
 * Drives the garage reached from the Challenges list with raw key codes and reads what it draws
 * through a Graphics stub that records each drawString. It then checks coins, GameData's packed
 * part state and colours, and the 3D car's meshes and texture. launch boots either from cleared
 * stores with a chosen coin count or from what was saved before. openGarage waits for the loader
 * until mode 1, phase 5 and progress 100, and the overridden hold waits for phase 5 before each
 * key, so no key lands during a transition. The last tests call M3G3DManager directly, reaching
 * its private overlay offsets and its recolouring by reflection.
 */
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

import org.junit.Assert;
import org.junit.Test;

/** The garage as a player uses it: parts, paint and vinyl bought with coins change the player's car. */
public class GarageTest extends GameDriver {
    private static final int SELECT = -6, BACK = -7, BLACK = 0xFF000000;
    /**
     * Pressed as raw codes, so they must match the codes the emulated phone gives these game
     * actions.
     */
    private static final int FIRE = -5, LEFT = -3, RIGHT = -4, DOWN = -2; // the keys of the game actions

    /**
     * Set by openGarage; while it is null, ready does not wait.
     */
    private PuzzleScreen garage;

    private int num(String field) throws Exception {
        return getInt(garage, field);
    }

    // starts the game as a player does (English, welcome, the loader calls startGame), new or saved
    private void launch(boolean fresh, int coins) throws Exception {
        if (fresh) {
            clearStores();
        }
        boot();
        // A saved launch keeps the coins it loaded.
        midlet.gameData.coins = fresh ? coins : midlet.gameData.coins;
    }

    // the Challenges list and its first item; the loader thread runs until the categories take keys
    private void openGarage() throws Exception {
        // FIRE takes the list's first item, repeated up to 100 times until the garage scene is
        // current.
        midlet.showMenu().openChallenges();
        for (int i = 0; i < 100 && !(get(midlet, "currentScene") instanceof PuzzleScreen); i++) {
            press(FIRE);
        }
        garage = (PuzzleScreen) get(midlet, "currentScene");
        // Up to 400 frames with 5 ms sleeps give the loader thread time; progress must then read
        // 100.
        for (int i = 0; i < 400 && (num("mode") != 1 || num("phase") != 5); i++) {
            screen.update(DELTA);
            Thread.sleep(5);
        }
        Assert.assertEquals(100, num("progress"));
    }

    // runs frames until the garage's menu has opened and takes keys
    private void ready() throws Exception {
        // Also stops once the scene is no longer the garage, for example after BACK, instead of
        // waiting out 40 frames.
        for (int i = 0; i < 40 && garage != null && get(midlet, "currentScene") == garage && num("phase") != 5; i++) {
            screen.update(DELTA);
        }
    }

    // holds a key once the garage takes keys; a confirm menu's first item is Yes, its second No
    @Override
    protected void hold(int keyCode, int count) throws Exception {
        ready();
        super.hold(keyCode, count);
    }

    // the texts the garage draws in one frame, as "|text|text|"
    private String shown() throws Exception {
        ready();
        final StringBuffer texts = new StringBuffer("|");
        garage.paint(new Graphics() {
            // Each string drawn is added between bars, so that shows matches whole texts only.
            public void drawString(String s, int x, int y, int anchor) { texts.append(s).append('|'); }
            public int getColor() { return 0; }
            public void setFont(Font f) {}
            public void setColor(int c) {}
            public void setClip(int x, int y, int w, int h) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
        });
        return texts.toString();
    }

    private boolean shows(String text) throws Exception {
        // With the bars, "500" does not match when only "2,500" is drawn.
        return shown().indexOf("|" + text + "|") >= 0;
    }

    private Object3D car() throws Exception {
        // find searches by M3G user id, starting from the first node the manager holds.
        return (Object3D) ((Node[]) get(midlet.manager, "nodes"))[0];
    }

    private boolean meshShown(int id) throws Exception {
        return ((Node) car().find(id)).isRenderingEnabled();
    }

    private Object texture() throws Exception {
        // The image of mesh 3000's first texture; tests compare it by identity to see that the
        // texture was replaced.
        return ((Mesh) car().find(3000)).getAppearance(0).getTexture(0).getImage();
    }

    @Test
    public void opensFromChallengesWithTheCategoriesAndTheirPrices() throws Exception {
        launch(true, 1000);
        openGarage();
        String[] names = { "Engine", "Body kit", "Spoiler", "Exhaust", "Hood", "Vinyl", "Paint" };
        String[] prices = { "500", "300", "200", "200", "300", "250", "150" };
        // RIGHT is pressed after each check, including the last, and the category stays at 6, so
        // RIGHT does not go past the seventh.
        for (int c = 0; c < 7; c++, press(RIGHT)) {
            // The first five categories show a level and Select; Vinyl and Paint show OK and no
            // level.
            Assert.assertTrue(shows("1,000") && shows(names[c]) && shows(prices[c]) && shows(c < 5 ? "Select" : "OK"));
            Assert.assertEquals(c < 5, shows("Level 0/3"));
        }
        Assert.assertEquals(6, num("category"));
        press(LEFT, LEFT);
        // Two LEFT presses from Paint reach Hood, whose mesh 2003 is shown while it is on offer.
        Assert.assertTrue(shows("Hood") && meshShown(2003)); // the hood on offer is on the car
    }

    @Test
    public void buyingAPartLevelPaysShowsItsMeshAndSurvivesARestart() throws Exception {
        launch(true, 1000);
        openGarage();
        // RIGHT reaches the body kit, and FIRE opens its confirm menu.
        press(RIGHT, FIRE); // body kit: the confirm menu
        Assert.assertTrue(meshShown(2000) && !meshShown(2001));
        Assert.assertTrue(shown().replace('|', ' ').indexOf("Keep the current part? Changing it costs 300.") >= 0);
        press(FIRE); // Yes, keep the current part: nothing bought
        Assert.assertTrue(midlet.gameData.coins == 1000 && midlet.gameData.partState == 0);
        // FIRE reopens the menu, and DOWN to No with FIRE buys level 1 for 300, leaving 700.
        press(FIRE, DOWN, FIRE);
        Assert.assertTrue(midlet.gameData.coins == 700 && shows("Level 1/3"));
        midlet.destroyApp(true);
        launch(false, 0);
        Assert.assertEquals(700, midlet.gameData.coins);
        // After the restart, category 1 of the packed state still holds choice 1, and its mesh
        // 2000 is the only body kit shown.
        Assert.assertEquals(1, PuzzleScreen.getChoice(midlet.gameData.partState, 1));
        Assert.assertTrue(meshShown(2000) && !meshShown(2001) && !meshShown(2002));
    }

    @Test
    public void paintPickerShowsTheColourAndPaysOnlyWhenKept() throws Exception {
        launch(true, 1000);
        openGarage();
        // Kept so that BACK can be shown to restore the colours.
        int[] before = (int[]) midlet.gameData.baseColors.clone();
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE); // paint, body colour, whole car
        hold(RIGHT, 10);
        hold(DOWN, 5);
        // Holding RIGHT for 10 frames and DOWN for 5 moves the cursor to (61, 36).
        Assert.assertTrue(num("pickerX") == 61 && num("pickerY") == 36);
        int[] palette = (int[]) get(garage, "previewPixels");
        Object oldTexture = texture();
        for (int i = 0; i < 30; i++) {
            // After 30 frames with no key, the car texture is rebuilt in the colour under the
            // cursor.
            screen.update(DELTA); // a moment without keys: the car takes the colour
        }
        Assert.assertNotSame(oldTexture, texture());
        // The preview is 100 pixels wide, so (61, 36) is index 61 + 3600 = 3661.
        int picked = palette[61 + 36 * 100];
        // The whole-car choice fills all four colours.
        Assert.assertArrayEquals(new int[] { picked, picked, picked, picked }, (int[]) get(garage, "currentColors"));
        press(BACK);
        Assert.assertArrayEquals(before, (int[]) get(garage, "currentColors"));
        press(RIGHT, FIRE); // body only
        hold(LEFT, 20);
        int body = palette[num("pickerX") + num("pickerY") * 100];
        // SELECT and then No on the confirm pays 150, leaving 850, and changes only the body
        // colour.
        press(SELECT, DOWN, FIRE);
        Assert.assertEquals(850, midlet.gameData.coins);
        Assert.assertEquals(body, midlet.gameData.baseColors[0]);
        Assert.assertEquals(before[1], midlet.gameData.baseColors[1]);
    }

    @Test
    public void vinylEditorDrawsTheBoardIntoTheBodyAndClearAsksFirst() throws Exception {
        launch(true, 1000);
        // Taken before the garage opens, so the checks below see the writes into this same array.
        int[] roof = midlet.gameData.overlayColors[1];
        // The board is 8 cells wide, so column 4 of row 2 is cell 20.
        int cell = 4 + 2 * 8; // where the cursor starts
        Assert.assertEquals(-1, roof[cell]); // a new board is empty
        openGarage();
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, FIRE); // vinyl, the roof board
        // FIRE opens the editor; FIRE, RIGHT, FIRE then paint cell 20 and cell 21.
        press(FIRE, FIRE, RIGHT, FIRE); // edit: paint the cell under the cursor and the next
        Object oldTexture = texture();
        // SELECT applies the board to the texture, and the confirm then pays 250, leaving 750.
        press(SELECT);
        Assert.assertNotSame(oldTexture, texture());
        press(FIRE, DOWN, FIRE);
        Assert.assertEquals(750, midlet.gameData.coins);
        Assert.assertTrue(roof[cell] == BLACK && roof[cell + 1] == BLACK && roof[cell + 2] == -1);
        // The board's clear option asks first; Yes keeps the cells, and the second round with No
        // clears them back to -1.
        press(FIRE, RIGHT, FIRE, RIGHT, FIRE); // the roof board: clear
        Assert.assertTrue(shown().indexOf("Keep this design?") >= 0);
        press(FIRE);
        Assert.assertEquals(BLACK, roof[cell]);
        press(RIGHT, FIRE, DOWN, FIRE);
        Assert.assertEquals(-1, roof[cell]);
    }

    @Test
    public void tooFewCoinsOfferNoSelectAndBuyNothing() throws Exception {
        launch(true, 100);
        openGarage();
        int[] price = new int[2];
        // Eight frames are sampled: each has "Not enough coins" and no Select, and price counts
        // the frames with and without the 500.
        for (int i = 0; i < 8; i++, screen.update(DELTA)) {
            Assert.assertTrue(shows("Not enough coins") && !shows("Select"));
            price[shows("500") ? 1 : 0]++;
        }
        // The price must be both shown and hidden across these frames.
        Assert.assertTrue(price[0] > 0 && price[1] > 0); // the price blinks
        // None of these keys buys anything: the garage stays in mode 1 and the coins and parts are
        // unchanged.
        press(FIRE, SELECT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        Assert.assertEquals(1, num("mode"));
        Assert.assertTrue(midlet.gameData.coins == 100 && midlet.gameData.partState == 0);
    }

    @Test
    public void backLeavesForTheChallengesAndTheNextRaceHasTheCar() throws Exception {
        launch(true, 1000);
        openGarage();
        // Four RIGHT presses reach Hood, FIRE, DOWN, FIRE buy it, and BACK returns to the
        // Challenges list, state 23.
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE, BACK); // buys a hood, leaves
        Assert.assertEquals(23, ((Integer) get(get(midlet, "currentScene"), "state")).intValue());
        // The training race builds the car with the new hood, mesh 2003, showing and the stock
        // parts it replaces hidden.
        midlet.showScreen(GameData.TRAINING_FIRST, false);
        Assert.assertTrue(get(midlet, "currentScene") instanceof RaceScreen);
        Assert.assertTrue(meshShown(2003) && !meshShown(2004) && !meshShown(2000));
    }

    @Test
    public void partChoicesArePackedTwoBitsPerCategory() throws Exception {
        launch(true, 1000);
        // Two bits per category: 1 in category 1, 3 in category 2 and 2 in category 4 give 4 + 48
        // + 512 = 564.
        int packed = (1 << 2) | (3 << 4) | (2 << 8);
        Assert.assertTrue(PuzzleScreen.getChoice(packed, 2) == 3 && PuzzleScreen.getChoice(packed, 3) == 0);
        midlet.manager.updatePartVisibility(packed);
        for (int id = 2000; id <= 2011; id++) { // body 1, hood 2, spoiler 3, the stock exhaust
            Assert.assertEquals("mesh " + id, id == 2000 || id == 2004 || id == 2008 || id == 2009, meshShown(id));
        }
    }

    @Test
    public void eachPartLevelCostsMoreUpToTheThirdAndCoinsPayForIt() throws Exception {
        // Three engine levels cost 500 + 1000 + 2000 = 3500, which spends every coin.
        launch(true, 3500);
        openGarage();
        press(FIRE, DOWN, FIRE, FIRE, DOWN, FIRE, FIRE, DOWN, FIRE); // the engine, three times
        Assert.assertEquals(0, midlet.gameData.coins); // 500 + 1000 + 2000
        // At level 3 the garage offers no Select and no longer warns about coins.
        Assert.assertTrue(shows("Level 3/3") && !shows("Select") && !shows("Not enough coins"));
    }

    @Test
    public void vinylBoardsLieInsideTheBodyTextureOnBodyColour() throws Exception {
        launch(true, 1000);
        Field f = M3G3DManager.class.getDeclaredField("OVERLAY_OFFSETS");
        f.setAccessible(true);
        // Indexed as [level][board][x, y].
        int[][][] offsets = (int[][][]) f.get(null);
        for (int level = 0; level < 3; level++) {
            // Each car level's data holds the width and the height as shorts, followed by one mask
            // byte per pixel.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/car" + level + "_pixel_data.dat"));
            int w = in.readShort();
            byte[] mask = new byte[w * in.readShort()];
            in.readFully(mask);
            boolean[] used = new boolean[mask.length];
            for (int s = 0; s < 2; s++) { // board 0 lies from its offset, board 1 turned and centred on it
                // Board 1 is turned, so its start moves left by its height less one.
                int x0 = offsets[level][s][0] - (s == 0 ? 0 : Res.panelSizes[s][1] - 1), y0 = offsets[level][s][1];
                // Board s runs panelSizes[s][s] cells across and panelSizes[s][1 - s] down, each
                // doubled.
                int cols = 2 * Res.panelSizes[s][s], rows = 2 * Res.panelSizes[s][1 - s];
                for (int i = 0; i < cols * rows; i++) {
                    int at = x0 + i % cols + (y0 + i / cols) * w;
                    // Every cell must lie inside the width, on a mask byte of 0 and in a pixel no
                    // other board has taken.
                    Assert.assertTrue(x0 >= 0 && x0 + cols <= w && !used[at] && mask[at] == 0);
                    used[at] = true;
                }
            }
            // Builds the texture of each level with empty boards.
            midlet.manager.setCarTexture(0, level, midlet.gameData.baseColors, new int[][] { new int[64], new int[32] });
        }
        // on body colour, a white (empty) cell shows the paint and a black one stays black
        Method recolor = M3G3DManager.class.getDeclaredMethod("recolorPixels", int[].class, int[].class, int.class, int.class, int.class);
        recolor.setAccessible(true);
        int[] cells = { -1, BLACK };
        // Recolouring with the body colour turns the white cell (-1) into 0x2040CC and leaves the
        // black cell black; the check compares only the low 24 bits, leaving alpha out.
        recolor.invoke(midlet.manager, cells, new int[] { 0x2040CC, 0, 0, 0 }, 128, 128, 0);
        Assert.assertTrue((cells[0] & 0xFFFFFF) == 0x2040CC && (cells[1] & 0xFFFFFF) == 0);
    }
}
