/*
 * Runs an upgrade shop screen: the player steps through seven categories, buys part levels with
 * coins, picks paint colours from a generated palette, or edits a per-level cell grid, and each
 * change is previewed on the 3D model through manager3D. start() loads assets on a separate thread
 * while the loading mode animates a progress bar. After that, updateFrame is called each tick to
 * read keys (only once the opening phase reaches 5), advance animations and repaint, and paint
 * draws whatever the current mode needs. Every mode change goes through setState, which resets the
 * cursor, rebuilds the menu text via refreshMenu and restarts the phase animation; handleFire and
 * handleCancel form the navigation graph between modes. Choices stay tentative in packedChoices,
 * currentColors and boardGrid and are committed to savedChoices, targetColors and levelGrid, with
 * coins deducted and progress saved, when the choice menu accepts.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen implements GameScreen2, Runnable {

    /**
     * Mode ids held in mode. setState is the only place mode is assigned, and updateFrame, paint,
     * refreshMenu, drawButtons, handleFire and handleCancel each switch on it.
     */
    private static final int MODE_LOADING = 0;
    private static final int MODE_MAIN_MENU = 1;
    private static final int MODE_SUB_MENU = 2;
    private static final int MODE_COLOR_PICKER = 3;
    private static final int MODE_CHOICE_LIST = 4;
    private static final int MODE_MENU_LIST = 5;
    private static final int MODE_TOGGLE_MENU = 6;
    private static final int MODE_BOARD_EDITOR = 7;
    private static final int MODE_CHOICE_MENU = 8;
    private static final int MODE_OPTION_LIST = 9;
    private static final int MODE_VINYL_PREVIEW = 10;

    /**
     * Fixed-point constants built through FixedMath. panelRatio places the top of the bottom panel
     * at that fraction of the screen height. Each phase delay is how long updatePhase waits in
     * that phase before advancing. applyDelay is how long the colour picker must rest before it
     * applies the colour under the crosshair on its own.
     */
    private static final int panelRatio = FixedMath.parseFixed("0.9");
    private static final int phase0Delay = FixedMath.parseFixed("0.05");
    private static final int phase1Delay = FixedMath.parseFixed("0.3");
    private static final int phase2Delay = FixedMath.parseFixed("0.3");
    private static final int phase3Delay = FixedMath.parseFixed("0.05");
    private static final int phase4Delay = FixedMath.parseFixed("0.3");
    private static final int applyDelay = FixedMath.fromInt(1);

    /**
     * Collaborators passed to the constructor, plus the loader thread created in start; dispose
     * unloads scene 0 and drops all of them.
     */
    private M3G3DManager manager3D;
    private GameMidlet midlet;
    private GameScreen canvas;
    private Thread thread;

    /**
     * Text drawn by the render methods: infoText is the formatted coin count drawn at the top
     * left, hintText is the price drawn above the band, and title is a heading that drawConfirm
     * draws when it is non-null.
     */
    private String title;
    private String infoText;
    private String hintText;
    /**
     * previewPixels is the 100x60 palette that pickColor indexes. targetColors and levelGrid are
     * the committed colours and grids, taken by reference from gameData. currentColors and
     * boardGrid are working copies edited here and restored from the committed ones on cancel.
     */
    private int[] previewPixels;
    private int[] targetColors;
    private int[] currentColors;
    private int[][] levelGrid;
    private int[][] boardGrid;
    private String[] menuItems;
    private String[] wrappedLines;

    /**
     * cursor is the entry within the current mode and is reset to 0 by setState. category (0..6)
     * is the main-menu category and drives pricing. packedChoices and savedChoices hold a two-bit
     * level per category (see getChoice): the first is the previewed state and the second the
     * owned state.
     */
    private int mode;
    private int frameCounter;
    private int pickerX;
    private int pickerY;
    private int cursor;
    private int cursorCol;
    private int cursorRow;
    private int selectedIndex;
    private int levelIndex;
    private int packedChoices;
    private int savedChoices;
    private int previousProgress;
    private int progress;
    private int category;
    /**
     * phase runs 0, 1, 2, then 5 for shop modes and 3, 4, then 5 for confirm modes; phaseTicks is
     * the time spent in the current phase. Keys are read only at phase 5.
     */
    private int phase;
    private int phaseTicks;
    /**
     * textAreaHeight and textTopY give the confirm text area its geometry. idleTicks measures how
     * long the picker has rested, paintScope is the scope picked in the option list, and menuTicks
     * counts frames in the grid editor to time out its help text.
     */
    private int textAreaHeight;
    private int textTopY;
    private int idleTicks;
    private int paintScope;
    private int menuTicks;

    /**
     * active gates both updateFrame and normal painting. finished marks that the screen was left
     * from the main menu, so paint shows the loading message. keyHeld gives edge detection for
     * toggling cells, submitted records that the current picker colour has been applied, verifying
     * shows a banner during the apply, and skipTick drops one frame's elapsed time after an apply.
     */
    private boolean active;
    private boolean keyHeld;
    private boolean finished;
    private boolean submitted;
    private boolean verifying;
    private boolean skipTick;

    public PuzzleScreen(GameMidlet midlet, GameScreen canvas, M3G3DManager manager3D) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.manager3D = manager3D;
        finished = false;
        skipTick = false;
        previousProgress = 0;
        progress = 0;
        // Height left for the confirm text area after two font lines and six pixels of margins.
        // For example, a 12-pixel font on a 208-pixel screen gives 208 - 12 - 12 - 6 = 178.
        textAreaHeight = getHeight() - Res.fontHeight() - Res.fontHeight() - 1 - 1 - 4;
        textTopY = 1 + Res.fontHeight();
        // This runs before active is set and before any assets exist. The loading mode takes the
        // default branch in setState and in refreshMenu, so only plain fields are reset here.
        setState(MODE_LOADING);
        active = true;
    }

    /**
     * The worker thread's run loads the assets, while updateFrame keeps animating the loading bar
     * on the caller's side.
     */
    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        loadAssets();
    }

    /**
     * Called once per tick with elapsed time in the same fixed-point scale as the phase delays.
     * Keys are handled only while active and at phase 5. A true result from handleFire or
     * handleCancel means the screen has closed, so the rest of the frame is skipped. After that,
     * per-mode animation advances and the frame is repainted synchronously.
     */
    public final void updateFrame(int elapsed) {
        if (!active) {
            return;
        }
        frameCounter++;
        // Key 4096 always goes to handleFire and 8192 to handleCancel. Key 2048 also goes to
        // handleFire except in the grid editor, where the editor case below uses it to toggle
        // cells instead.
        if (phase == 5) {
            if (canvas.isJustPressed(4096)) {
                if (handleFire()) {
                    return;
                }
            } else if (canvas.isJustPressed(8192)) {
                if (handleCancel()) {
                    return;
                }
            } else if (canvas.isJustPressed(2048) && mode != MODE_BOARD_EDITOR) {
                if (handleFire()) {
                    return;
                }
            }
            // Cursor movement per mode; each case clamps or wraps cursor inside that mode's range.
            switch (mode) {
                case MODE_MAIN_MENU: {
                    // Key 512 moves to the previous category. category is set before refreshMenu
                    // because refreshMenu prices by category. The model is then reset to the owned
                    // choices and, when the category has a further level, shows owned level + 1;
                    // for example, owning level 1 of 3 previews level 2. At cursor 0 the press is
                    // absorbed without any refresh.
                    if (canvas.isRepeatPressed(512)) {
                        int moved = cursor - 1;
                        cursor = moved;
                        if (moved < 0) {
                            cursor = 0;
                            break;
                        }
                        category = cursor;
                        refreshMenu();
                        packedChoices = savedChoices;
                        if (getChoice(packedChoices, category) < midlet.gameData.levelCountOf(category)) {
                            setChoice(category, getChoice(packedChoices, category) + 1);
                        }
                        manager3D.updatePartVisibility(packedChoices);
                        break;
                    }
                    // Mirror of key 512, clamped at the last category, 6, with the same preview of
                    // the next level.
                    if (canvas.isRepeatPressed(1024)) {
                        int moved = cursor + 1;
                        cursor = moved;
                        if (moved >= 7) {
                            cursor = 6;
                            break;
                        }
                        category = cursor;
                        refreshMenu();
                        packedChoices = savedChoices;
                        if (getChoice(packedChoices, category) < midlet.gameData.levelCountOf(category)) {
                            setChoice(category, getChoice(packedChoices, category) + 1);
                        }
                        manager3D.updatePartVisibility(packedChoices);
                        break;
                    }
                    break;
                }
                case MODE_SUB_MENU: {
                    // The sub-menu has four entries, 0..3. The cursor clamps at both ends, and
                    // refreshMenu swaps the single label.
                    if (canvas.isRepeatPressed(512)) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        refreshMenu();
                        break;
                    }
                    if (canvas.isRepeatPressed(1024)) {
                        cursor++;
                        if (cursor >= 4) {
                            cursor = 3;
                        }
                        refreshMenu();
                        break;
                    }
                    break;
                }
                case MODE_COLOR_PICKER: {
                    // Held keys move the crosshair one pixel per frame over the 100x60 palette.
                    // Any step that really moves resets idleTicks and clears submitted, so the new
                    // colour is applied again once the crosshair rests for applyDelay. A press
                    // against an edge only clamps and leaves the idle timer running.
                    if (canvas.isHeld(512)) {
                        int moved = pickerX - 1;
                        pickerX = moved;
                        if (moved < 0) {
                            pickerX = 0;
                        } else {
                            idleTicks = 0;
                            submitted = false;
                        }
                    }
                    if (canvas.isHeld(1024)) {
                        int moved = pickerX + 1;
                        pickerX = moved;
                        if (moved >= 100) {
                            pickerX = 99;
                        } else {
                            idleTicks = 0;
                            submitted = false;
                        }
                    }
                    if (canvas.isHeld(128)) {
                        int moved = pickerY - 1;
                        pickerY = moved;
                        if (moved < 0) {
                            pickerY = 0;
                        } else {
                            idleTicks = 0;
                            submitted = false;
                        }
                    }
                    if (canvas.isHeld(256)) {
                        int moved = pickerY + 1;
                        pickerY = moved;
                        if (moved >= 60) {
                            pickerY = 59;
                            break;
                        } else {
                            idleTicks = 0;
                            submitted = false;
                            break;
                        }
                    }
                    break;
                }
                case MODE_CHOICE_LIST: {
                    // Two entries, cursor 0 or 1; refreshMenu replaces the label to match the new
                    // cursor.
                    if (canvas.isRepeatPressed(512)) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        refreshMenu();
                        break;
                    }
                    if (canvas.isRepeatPressed(1024)) {
                        cursor++;
                        if (cursor >= 2) {
                            cursor = 1;
                        }
                        refreshMenu();
                        break;
                    }
                    break;
                }
                case MODE_MENU_LIST: {
                    // Same two-entry clamp as the choice list. handleFire later reads the label
                    // text refreshMenu puts here, not the cursor.
                    if (canvas.isRepeatPressed(512)) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        refreshMenu();
                        break;
                    }
                    if (canvas.isRepeatPressed(1024)) {
                        cursor++;
                        if (cursor >= 2) {
                            cursor = 1;
                        }
                        refreshMenu();
                        break;
                    }
                    break;
                }
                case MODE_TOGGLE_MENU:
                case MODE_CHOICE_MENU: {
                    // The confirm menus step with keys 128 and 256 and wrap around: up from the
                    // first entry goes to the last, and down from the last goes to the first.
                    // menuItems is always filled by refreshMenu for these two modes, so its length
                    // is available.
                    if (canvas.isRepeatPressed(128)) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = menuItems.length - 1;
                            break;
                        }
                    } else if (canvas.isRepeatPressed(256)) {
                        cursor++;
                        if (cursor >= menuItems.length) {
                            cursor = 0;
                            break;
                        }
                    }
                    break;
                }
                case MODE_BOARD_EDITOR: {
                    // Key 2048 flips the cell under the cursor between -16777216 and -1. keyHeld
                    // limits a held key to one flip per press. Because setState opens the editor
                    // with keyHeld true, a key still down on entry flips nothing.
                    if (canvas.isHeld(2048)) {
                        if (!keyHeld) {
                            if (boardGrid[levelIndex][getCellIndex()] == -16777216) {
                                boardGrid[levelIndex][getCellIndex()] = -1;
                            } else {
                                boardGrid[levelIndex][getCellIndex()] = -16777216;
                            }
                            keyHeld = true;
                        }
                    } else {
                        keyHeld = false;
                    }
                    // Arrow keys move the cell cursor within the level's width and height from
                    // Res.levelSizes. Any press hides the help text by clearing menuItems. A real
                    // move clears keyHeld, so holding 2048 while moving flips each newly reached
                    // cell once on the following frame; dragging right across three cells flips
                    // all three.
                    if (canvas.isRepeatPressed(512)) {
                        menuItems = null;
                        cursorCol--;
                        if (cursorCol < 0) {
                            cursorCol = 0;
                        } else {
                            keyHeld = false;
                        }
                    }
                    if (canvas.isRepeatPressed(1024)) {
                        menuItems = null;
                        cursorCol++;
                        if (cursorCol >= Res.levelSizes[levelIndex][0]) {
                            cursorCol = Res.levelSizes[levelIndex][0] - 1;
                        } else {
                            keyHeld = false;
                        }
                    }
                    if (canvas.isRepeatPressed(128)) {
                        menuItems = null;
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 0;
                        } else {
                            keyHeld = false;
                        }
                    }
                    if (canvas.isRepeatPressed(256)) {
                        menuItems = null;
                        cursorRow++;
                        if (cursorRow >= Res.levelSizes[levelIndex][1]) {
                            cursorRow = Res.levelSizes[levelIndex][1] - 1;
                            break;
                        } else {
                            keyHeld = false;
                            break;
                        }
                    }
                    break;
                }
                case MODE_OPTION_LIST: {
                    if (canvas.isRepeatPressed(512)) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        refreshMenu();
                        break;
                    }
                    if (canvas.isRepeatPressed(1024)) {
                        cursor++;
                        if (cursor >= 2) {
                            cursor = 1;
                        }
                        refreshMenu();
                        break;
                    }
                    break;
                }
            }
        }
        // Per-mode animation, which runs even while the phase is below 5.
        switch (mode) {
            case MODE_LOADING: {
                // Loading bar: previousProgress climbs by one per frame toward progress and is
                // capped there, so a jump from 30 to 80 animates over 50 frames.
                if (++previousProgress > progress) {
                    previousProgress = progress;
                    break;
                }
                break;
            }
            case MODE_MAIN_MENU:
            case MODE_SUB_MENU:
            case MODE_CHOICE_LIST:
            case MODE_MENU_LIST:
            case MODE_TOGGLE_MENU:
            case MODE_CHOICE_MENU:
            case MODE_OPTION_LIST:
            case MODE_VINYL_PREVIEW: {
                // Advances the opening phases. Once phase 5 is reached, the model is rotated every
                // frame with fixed arguments.
                updatePhase(elapsed);
                if (phase == 5) {
                    manager3D.rotateNode(0, 20480, 0, 4096, 0);
                    break;
                }
                break;
            }
            case MODE_COLOR_PICKER: {
                updatePhase(elapsed);
                if (phase == 5) {
                    manager3D.rotateNode(0, 20480, 0, 4096, 0);
                }
                // skipTick drops the elapsed time of the frame right after an apply, so the time
                // the apply took does not count toward the next idle period.
                if (skipTick) {
                    skipTick = false;
                } else {
                    idleTicks += elapsed;
                }
                // Auto-apply: once the crosshair has rested longer than applyDelay, the verifying
                // banner is painted synchronously through repaint2 and flushRepaints before the
                // colour work starts, so it stays on screen while the texture is rebuilt.
                // submitted blocks another apply until the crosshair moves again.
                if (!submitted && idleTicks > applyDelay) {
                    verifying = true;
                    repaint2();
                    flushRepaints();
                    submitted = true;
                    // selectedIndex 0 is the whole-paint entry. With paintScope 0, every colour
                    // becomes the picked one. With paintScope 1, the committed colours are copied
                    // in, then entry 0 and every other entry that shared its colour are
                    // recoloured; for example, {A,B,A} with pick C gives {C,B,C}. Entry 0 is
                    // compared before being overwritten, which is why it is assigned last. Any
                    // other selectedIndex recolours just that entry.
                    if (selectedIndex == 0) {
                        if (paintScope == 0) {
                            for (int i = 0; i < currentColors.length; i++) {
                                currentColors[i] = pickColor();
                            }
                        } else if (paintScope == 1) {
                            System.arraycopy(targetColors, 0, currentColors, 0, targetColors.length);
                            for (int i = 0; i < currentColors.length; i++) {
                                if (i != 0 && currentColors[i] == currentColors[0]) {
                                    currentColors[i] = pickColor();
                                }
                            }
                            currentColors[selectedIndex] = pickColor();
                        }
                    } else {
                        currentColors[selectedIndex] = pickColor();
                    }
                    // The model texture is rebuilt from the working colours and the committed
                    // grid, and the idle timer restarts.
                    manager3D.setCarTexture(0, midlet.difficulty, currentColors, levelGrid);
                    idleTicks = 0;
                    skipTick = true;
                    verifying = false;
                    break;
                }
                break;
            }
            case MODE_BOARD_EDITOR: {
                // Counts frames spent in the editor. Past 100 the help text is cleared and stays
                // hidden until setState re-enters the editor and rebuilds it.
                int ticks = menuTicks + 1;
                menuTicks = ticks;
                if (ticks > 100) {
                    menuItems = null;
                    break;
                }
                break;
            }
        }
        // Each frame ends with repaint followed by serviceRepaints, so the pending paint completes
        // before updateFrame returns.
        repaint2();
        flushRepaints();
    }

    /**
     * While inactive, draws nothing except a loading message, and that only after the screen was
     * closed from the main menu. Otherwise the mode selects the renderer and the soft-key labels
     * are drawn over it. Any exception during drawing is swallowed, leaving that frame partly
     * drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            if (!active) {
                if (finished && canvas != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    Res.drawText(graphics, Res.getString(Res.STR_LOADING), getWidth() / 2, getHeight() / 2, 3);
                }
                return;
            }
            graphics.setClip(0, 0, getWidth(), getHeight());
            switch (mode) {
                case MODE_LOADING: {
                    drawLoading(graphics);
                    break;
                }
                case MODE_MAIN_MENU:
                case MODE_SUB_MENU:
                case MODE_COLOR_PICKER:
                case MODE_CHOICE_LIST:
                case MODE_MENU_LIST:
                case MODE_OPTION_LIST:
                case MODE_VINYL_PREVIEW: {
                    drawShop(graphics);
                    break;
                }
                case MODE_TOGGLE_MENU:
                case MODE_CHOICE_MENU: {
                    drawConfirm(graphics);
                    break;
                }
                case MODE_BOARD_EDITOR: {
                    // Editor layout: a solid background, the bottom panel starting at panelRatio
                    // of the height, the grid, and the help lines stacked just above the panel.
                    // The help lines show only on blink-on frames of menuTicks until they are
                    // cleared.
                    graphics.setColor(-8470816);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    int panelTop = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(getHeight()), panelRatio));
                    graphics.setColor(0);
                    graphics.fillRect(0, panelTop, getWidth(), getHeight() - panelTop);
                    drawBoard(graphics);
                    if (menuItems != null) {
                        int textY = panelTop - (Res.fontHeight() * menuItems.length) - 1;
                        if (Res.isBlinkOn(menuTicks)) {
                            for (int line = 0; line < menuItems.length; line++) {
                                Res.drawText(graphics, menuItems[line], getWidth() / 2, textY, 17);
                                textY += Res.fontHeight();
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            drawButtons(graphics);
        } catch (Exception e) {
        }
    }

    public final int getWidth() {
        return canvas.width;
    }

    public final int getHeight() {
        return canvas.height;
    }

    public final void repaint2() {
        canvas.repaint();
    }

    public final void flushRepaints() {
        canvas.serviceRepaints();
    }

    /**
     * Unloads scene 0 and drops every reference so the arrays can be collected. Because canvas,
     * midlet and manager3D become null, the screen must not be updated or painted as active
     * afterwards.
     */
    public final void dispose() {
        manager3D.unloadScene(0);
        manager3D = null;
        this.midlet = null;
        this.canvas = null;
        this.thread = null;
        this.title = null;
        this.infoText = null;
        this.hintText = null;
        this.previewPixels = null;
        this.targetColors = null;
        this.currentColors = null;
        this.levelGrid = null;
        this.boardGrid = null;
        this.menuItems = null;
        this.wrappedLines = null;
        System.gc();
    }

    /**
     * Reads the two-bit field for category index from a packed value, giving 0..3. Example: packed
     * 36 (binary 100100) with index 1 masks 3<<2 = 12 to get 4, then shifts back to 1; with index
     * 2 it masks 48 to get 32, giving 2.
     */
    public static final int getChoice(int packed, int index) {
        return (packed & (3 << (index * 2))) >> (index * 2);
    }

    /**
     * While active is false, updateFrame returns at once and paint draws no mode content.
     */
    public final void pause() {
        this.active = false;
    }

    public final void resume() {
        this.active = true;
    }

    /**
     * Returns the active flag, which both pause and closing from the main menu clear.
     */
    public final boolean isDone() {
        return active;
    }

    /**
     * Rebuilds text for the current mode from cursor and category. Shop modes use a two-entry
     * menuItems array drawn in the band (entry 0 the title, entry 1 the detail line). The confirm
     * modes fill wrappedLines with a prompt wrapped to the width minus 10 and fill menuItems with
     * the answers. The editor puts its wrapped help into menuItems. Both arrays are cleared first,
     * so a mode with no case shows no text.
     */
    private void refreshMenu() {
        menuItems = null;
        wrappedLines = null;
        switch (mode) {
            case MODE_MAIN_MENU: {
                menuItems = new String[2];
                menuItems[0] = Res.categoryName(cursor);
                menuItems[1] = describeCategory(cursor);
                if (category == 6 || category == 5) {
                    hintText = "";
                }
                // The price shown is for the next level, indexed by the owned level: owning level
                // 1 of 3 shows the cost at index 1. When every level is owned, the hint is empty.
                if (getChoice(savedChoices, category) < midlet.gameData.levelCountOf(category)) {
                    hintText = Res.formatNumber(midlet.gameData.costOf(category, getChoice(savedChoices, category)));
                    return;
                } else {
                    hintText = "";
                    return;
                }
            }
            // Each of the four entries shows a single label; entry 1 is left empty so drawShop
            // prints one line.
            case MODE_SUB_MENU: {
                menuItems = new String[2];
                menuItems[1] = "";
                switch (cursor) {
                    case 0:
                        menuItems[0] = Res.getString(Res.STR_OPTION_0);
                        return;
                    case 1:
                        menuItems[0] = Res.getString(Res.STR_OPTION_1);
                        return;
                    case 2:
                        menuItems[0] = Res.getString(Res.STR_OPTION_2);
                        return;
                    case 3:
                        menuItems[0] = Res.getString(Res.STR_OPTION_3);
                        return;
                    default:
                        return;
                }
            }
            case MODE_CHOICE_LIST: {
                menuItems = new String[2];
                menuItems[1] = "";
                switch (cursor) {
                    case 0:
                        menuItems[0] = Res.getString(Res.STR_CHOICE_0);
                        return;
                    case 1:
                        menuItems[0] = Res.getString(Res.STR_CHOICE_1);
                        return;
                    default:
                        return;
                }
            }
            case MODE_MENU_LIST: {
                menuItems = new String[2];
                menuItems[1] = "";
                switch (cursor) {
                    case 0:
                        menuItems[0] = Res.getString(Res.STR_MENU_A);
                        return;
                    case 1:
                        menuItems[0] = Res.getString(Res.STR_MENU_B);
                        return;
                    default:
                        return;
                }
            }
            case MODE_TOGGLE_MENU: {
                // Toggle confirmation: a fixed prompt and two answers, which handleFire tells
                // apart by label text.
                wrappedLines = Res.wrapText(Res.getString(Res.STR_CONFIRM_PROMPT), getWidth() - 10);
                menuItems = new String[]{Res.getString(Res.STR_YES), Res.getString(Res.STR_NO)};
                return;
            }
            case MODE_BOARD_EDITOR: {
                // The help lines go into menuItems, which the editor's paint case stacks above the
                // panel and updateFrame clears on movement or timeout.
                menuItems = Res.wrapText(Res.getString(Res.STR_GAME_HELP), getWidth() - 10);
                return;
            }
            case MODE_CHOICE_MENU: {
                // Price in the prompt: categories 5 and 6 use their single price at index 0. Part
                // categories use the previewed level minus one, which equals the owned level used
                // by canAfford and the main-menu hint, so the prompt matches the amount handleFire
                // charges.
                if (category == 5 || category == 6) {
                    Res.formatArgs[0] = Integer.toString(midlet.gameData.costOf(category, 0));
                } else {
                    Res.formatArgs[0] = Integer.toString(midlet.gameData.costOf(category, getChoice(packedChoices, category) - 1));
                }
                menuItems = new String[]{Res.getString(Res.STR_YES), Res.getString(Res.STR_NO)};
                wrappedLines = Res.wrapText(Res.formatString(Res.getString(Res.STR_SCORE_FORMAT), Res.formatArgs), getWidth() - 10);
                return;
            }
            case MODE_OPTION_LIST: {
                menuItems = new String[2];
                menuItems[1] = "";
                switch (cursor) {
                    case 0:
                        menuItems[0] = Res.getString(Res.STR_MODE_FIXED);
                        return;
                    case 1:
                        menuItems[0] = Res.getString(Res.STR_MODE_RANDOM);
                        return;
                    default:
                        return;
                }
            }
            case MODE_VINYL_PREVIEW: {
                // The preview offers a single continue label; handleFire moves from here to the
                // purchase confirmation.
                menuItems = new String[2];
                menuItems[0] = Res.getString(Res.STR_CONTINUE);
                menuItems[1] = "";
                return;
            }
            default:
                return;
        }
    }

    /**
     * setState resets cursor to 0, so this restores the requested cursor afterwards. For the main
     * menu it also sets category from that cursor and rebuilds the text so the price and
     * description match. Both handlers use it to return to the main menu on the category the
     * player came from.
     */
    private void transitionTo(int newMode, int newCursor) {
        setState(newMode);
        cursor = newCursor;
        if (newMode == MODE_MAIN_MENU) {
            category = cursor;
        }
        refreshMenu();
    }

    /**
     * Switches mode and resets per-mode state; inside the switch, cursor still holds the previous
     * mode's value. Afterwards cursor becomes 0, refreshMenu rebuilds the text, and the phase
     * animation restarts. Confirm menus open at phase 3, the editor opens directly at phase 5, and
     * every other mode starts at 0.
     */
    private void setState(int newMode) {
        try {
            switch (newMode) {
                case MODE_MAIN_MENU:
                    // Re-entering the main menu with cursor 0..4 previews the next level of the
                    // current category, the same way cursor movement does. Any exception in this
                    // block is swallowed, so the rest of the mode change still runs.
                    switch (cursor) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            packedChoices = savedChoices;
                            if (getChoice(packedChoices, category) < midlet.gameData.levelCountOf(category)) {
                                setChoice(category, getChoice(packedChoices, category) + 1);
                            }
                            manager3D.updatePartVisibility(packedChoices);
                            break;
                        default:
                            break;
                    }
                    break;
                case MODE_COLOR_PICKER:
                    // The picker starts at the palette centre, (50,30) of 100x60, which is pixel
                    // index 3050.
                    pickerX = 50;
                    pickerY = 30;
                    submitted = false;
                    verifying = false;
                    idleTicks = 0;
                    break;
                case MODE_BOARD_EDITOR:
                    menuTicks = 0;
                    // The cell cursor starts mid-grid; a 10x8 level starts at column 5, row 4.
                    cursorCol = Res.levelSizes[levelIndex][0] / 2;
                    cursorRow = Res.levelSizes[levelIndex][1] / 2;
                    keyHeld = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        cursor = 0;
        if (newMode == MODE_MAIN_MENU) {
            category = cursor;
        }
        mode = newMode;
        refreshMenu();
        phaseTicks = 0;
        // Confirm menus skip the band animation and start at the box opening (phase 3). The editor
        // has no opening animation, so it accepts keys immediately.
        if (mode == MODE_CHOICE_MENU || mode == MODE_TOGGLE_MENU) {
            phase = 3;
        } else if (mode == MODE_BOARD_EDITOR) {
            phase = 5;
        } else {
            phase = 0;
        }
        frameCounter = 0;
    }

    /**
     * Draws left and right labels from string ids, where -1 means no label. When
     * midlet.reverseKeys is set, the two ids are swapped before drawing.
     */
    private void drawSoftKeys(Graphics graphics, int left, int right) {
        if (midlet.reverseKeys) {
            int tmp = left;
            left = right;
            right = tmp;
        }
        if (left != -1) {
            Res.drawText(graphics, Res.getString(left), 2, getHeight() - 1, 36);
        }
        if (right != -1) {
            Res.drawText(graphics, Res.getString(right), getWidth() - 2, getHeight() - 1, 40);
        }
    }

    /**
     * Compares coins with the price at the owned level of the current category. drawShop,
     * drawButtons and handleFire use it to decide whether buying is offered.
     */
    private boolean canAfford() {
        return midlet.gameData.coins >= midlet.gameData.costOf(category, getChoice(savedChoices, category));
    }

    /**
     * In the main menu and the colour picker, the left label is hidden under the same coin and
     * level checks that handleFire applies, so a hidden label there means fire does nothing.
     */
    private void drawButtons(Graphics graphics) {
        switch (mode) {
            case MODE_MAIN_MENU: {
                switch (cursor) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (getChoice(savedChoices, category) < midlet.gameData.levelCountOf(category)
                                && midlet.gameData.coins >= midlet.gameData.costOf(category, getChoice(savedChoices, category))) {
                            drawSoftKeys(graphics, Res.STR_SELECT, Res.STR_BACK);
                            return;
                        } else {
                            drawSoftKeys(graphics, -1, Res.STR_BACK);
                            return;
                        }
                    case 5:
                    case 6:
                        if (canAfford()) {
                            drawSoftKeys(graphics, Res.STR_OK, Res.STR_BACK);
                            return;
                        } else {
                            drawSoftKeys(graphics, -1, Res.STR_BACK);
                            return;
                        }
                    default:
                        return;
                }
            }
            case MODE_SUB_MENU:
            case MODE_CHOICE_LIST:
            case MODE_MENU_LIST:
            case MODE_TOGGLE_MENU:
            case MODE_CHOICE_MENU:
            case MODE_OPTION_LIST: {
                drawSoftKeys(graphics, Res.STR_OK, Res.STR_BACK);
                return;
            }
            case MODE_COLOR_PICKER: {
                if (midlet.gameData.coins >= midlet.gameData.costOf(category, 0)) {
                    drawSoftKeys(graphics, Res.STR_SELECT, Res.STR_BACK);
                    return;
                } else {
                    drawSoftKeys(graphics, -1, Res.STR_BACK);
                    return;
                }
            }
            case MODE_BOARD_EDITOR: {
                drawSoftKeys(graphics, Res.STR_APPLY, Res.STR_BACK);
                return;
            }
            case MODE_VINYL_PREVIEW: {
                drawSoftKeys(graphics, Res.STR_SELECT, Res.STR_BACK);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Draws the level grid centred horizontally in the area above the bottom panel. Each cell is
     * an 8x8 square on a 9-pixel pitch over a grey fill, so a one-pixel line shows between cells.
     * Example: a 10-column level is 10*9+1 = 91 pixels wide, so on a 176-pixel screen it starts at
     * x = 42. Colours come from boardGrid at col + row*width, the layout getCellIndex uses.
     */
    private void drawBoard(Graphics graphics) {
        int boardW = (Res.levelSizes[levelIndex][0] * 9) + 1;
        int boardH = (Res.levelSizes[levelIndex][1] * 9) + 1;
        int offX = (getWidth() - boardW) / 2;
        int panelTop = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(getHeight()), panelRatio));
        int panelH = getHeight() - panelTop;
        int startY = (getHeight() - panelH - boardH) / 2;
        // draw grid background
        graphics.setColor(10066329);
        graphics.fillRect(offX, startY, boardW, boardH);
        int col = 0;
        while (col < Res.levelSizes[levelIndex][0]) {
            int row = 0;
            while (row < Res.levelSizes[levelIndex][1]) {
                graphics.setColor(boardGrid[levelIndex][col + (row * Res.levelSizes[levelIndex][0])]);
                graphics.fillRect(offX + 1 + (col * 9), startY + 1 + (row * 9), 8, 8);
                row++;
            }
            col++;
        }
        // In the editor, a blinking 9x9 outline frames the cursor cell together with its
        // surrounding grid lines.
        if (mode == MODE_BOARD_EDITOR) {
            if (Res.isBlinkOn(frameCounter)) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(5592405);
            }
            graphics.drawRect(offX + (cursorCol * 9), startY + (cursorRow * 9), 9, 9);
        }
    }

    /**
     * Picker layout: the 100x60 palette sits at the left edge just above the panel. A framed box
     * at the right holds the hint label and a 20x20 swatch of the colour under the crosshair.
     */
    private void drawPreview(Graphics graphics) {
        int panelTop = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(getHeight()), panelRatio));
        int panelH = getHeight() - panelTop;
        int previewY = (getHeight() - 60 - panelH) - 1;
        String hintStr = Res.getString(Res.STR_HINT);
        int labelW = Res.wrapWidth(hintStr) + 20 + 6;
        // draw preview image and border
        graphics.drawRGB(previewPixels, 0, 100, 0, previewY, 100, 60, false);
        graphics.setColor(0);
        graphics.drawRect(-1, previewY - 1, 100, 61);
        // draw cursor on the palette
        drawPickerCursor(graphics);
        graphics.setColor(3355426);
        graphics.fillRect(getWidth() - labelW, (getHeight() - panelH - 24) - 1, labelW, 24);
        graphics.setColor(0);
        graphics.drawRect(getWidth() - labelW, (getHeight() - panelH - 24) - 1, labelW, 24);
        // draw picked color swatch
        graphics.setColor(pickColor());
        graphics.fillRect(getWidth() - 20 - 2, ((getHeight() - panelH) - 20) - 2 - 1, 20, 20);
        graphics.setColor(0);
        graphics.drawRect(getWidth() - 20 - 2, ((getHeight() - panelH) - 20) - 2 - 1, 20, 20);
        Res.drawText(graphics, Res.getString(Res.STR_HINT), (getWidth() - labelW) + 2, (getHeight() - panelH) - 2 - 1, 36);
    }

    /**
     * Draws four three-pixel arms around (pickerX, pickerY) and leaves the centre pixel clear, so
     * the sampled colour stays visible. The arm colour alternates with the blink state.
     */
    private void drawPickerCursor(Graphics graphics) {
        int panelTop = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(getHeight()), panelRatio));
        int panelH = getHeight() - panelTop;
        int baseY = (getHeight() - panelH) - 60;
        if (Res.isBlinkOn(frameCounter)) {
            graphics.setColor(0xDDDDDD);
        } else {
            graphics.setColor(0x222222);
        }
        graphics.drawLine((0 + pickerX - 2) - 1, baseY + pickerY, (0 + pickerX) - 1, baseY + pickerY);
        graphics.drawLine(0 + pickerX + 1, baseY + pickerY, (0 + pickerX + 1) + 2, baseY + pickerY);
        graphics.drawLine(0 + pickerX, (baseY + pickerY - 1) - 2, 0 + pickerX, (baseY + pickerY) - 1);
        graphics.drawLine(0 + pickerX, baseY + pickerY + 1, 0 + pickerX, baseY + pickerY + 1 + 2);
    }

    /**
     * Builds a width x height ARGB palette. Across x, six bands each ramp one channel between 0
     * and 255 while the others stay fixed. Down each column the colour fades from near white at
     * the top, through the full hue in the middle, to near black at the bottom. drawPreview draws
     * it with a scan length of 100 and pickColor indexes it with stride 100, so the 100x60 call in
     * loadAssets is tied to those constants.
     */
    private int[] createPreviewPixels(int width, int height) {
        int[] pixels = new int[width * height];
        // band is width/6 in fixed point, and step is how much a channel rises per column so that
        // it reaches 255 across one band. For width 100, a band is about 16.7 columns and step
        // about 15.3.
        int band = FixedMath.div(FixedMath.fromInt(width), FixedMath.fromInt(6));
        int step = FixedMath.div(FixedMath.fromInt(255), band);
        int red = 0;
        int green = 0;
        int blue = 0;
        int argb = 0;
        int x = 0;
        while (x < width) {
            // select color segment
            int seg = x / FixedMath.toInt(band);
            int within = x % FixedMath.toInt(band);
            switch (seg) {
                case 0: {
                    argb = 0xFF0000 | (clampColor(FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(within)))) << 8);
                    break;
                }
                case 1: {
                    argb = 0xFF00 | (clampColor(255 - FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(within)))) << 16);
                    break;
                }
                case 2: {
                    argb = 0xFF00 | clampColor(FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(within))));
                    break;
                }
                case 3: {
                    argb = 0xFF | (clampColor(255 - FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(within)))) << 8);
                    break;
                }
                case 4: {
                    argb = 0xFF | (clampColor(FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(within)))) << 16);
                    break;
                }
                case 5: {
                    argb = 0xFF00FF | (clampColor(FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(within)))) << 8);
                    break;
                }
                default: {
                    argb = 0xFF00FF | (clampColor(FixedMath.toInt(FixedMath.mul(step, band - 4096))) << 8);
                    break;
                }
            }
            red = (0xFF0000 & argb) >> 16;
            green = (0xFF00 & argb) >> 8;
            blue = 0xFF & argb;
            int rAcc = FixedMath.fromInt(255);
            int gAcc = FixedMath.fromInt(255);
            int bAcc = FixedMath.fromInt(255);
            // build vertical gradient column
            int y = 0;
            while (y < height) {
                int rDec;
                int gDec;
                int bDec;
                if (y < height / 2) {
                    rDec = FixedMath.div(FixedMath.fromInt(255 - red), FixedMath.fromInt(height / 2));
                    gDec = FixedMath.div(FixedMath.fromInt(255 - green), FixedMath.fromInt(height / 2));
                    bDec = FixedMath.div(FixedMath.fromInt(255 - blue), FixedMath.fromInt(height / 2));
                } else {
                    rDec = FixedMath.div(FixedMath.fromInt(red), FixedMath.fromInt(height / 2));
                    gDec = FixedMath.div(FixedMath.fromInt(green), FixedMath.fromInt(height / 2));
                    bDec = FixedMath.div(FixedMath.fromInt(blue), FixedMath.fromInt(height / 2));
                }
                rAcc -= rDec;
                gAcc -= gDec;
                bAcc -= bDec;
                pixels[x + (y * width)] = (0xFF000000 | (clampColor(FixedMath.toInt(rAcc)) << 16)
                        | (clampColor(FixedMath.toInt(gAcc)) << 8) | clampColor(FixedMath.toInt(bAcc)));
                y++;
            }
            x++;
        }
        return pixels;
    }

    /**
     * Keeps each channel in 0..255 before it is shifted into place, so an accumulated value past
     * either end cannot spill into a neighbouring channel's bits.
     */
    private int clampColor(int c) {
        if (c < 0) {
            return 0;
        }
        if (c > 255) {
            return 255;
        }
        return c;
    }

    /**
     * Samples the palette at the crosshair, using row stride 100; pickerX and pickerY are clamped
     * to 0..99 and 0..59, so the index stays within the 6000 pixels.
     */
    private int pickColor() {
        return previewPixels[pickerX + (pickerY * 100)];
    }

    /**
     * Applies the fire key to the current mode. result carries handleCancel's answer when a
     * confirm-menu answer backs out, and a true value tells updateFrame to stop the frame.
     */
    private boolean handleFire() {
        boolean result = false;
        switch (mode) {
            // Categories 0..4 go to the purchase confirmation when a further level exists and is
            // affordable. Category 5 opens the grid-level choice list and category 6 the paint
            // sub-menu, each only when canAfford holds. When a check fails, the mode stays
            // unchanged.
            case MODE_MAIN_MENU: {
                switch (cursor) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (getChoice(savedChoices, category) < midlet.gameData.levelCountOf(category)
                                && midlet.gameData.coins >= midlet.gameData.costOf(category, getChoice(savedChoices, category))) {
                            setState(MODE_CHOICE_MENU);
                        }
                        return result;
                    case 5: {
                        if (canAfford()) {
                            setState(MODE_CHOICE_LIST);
                        }
                        return result;
                    }
                    case 6: {
                        if (canAfford()) {
                            setState(MODE_SUB_MENU);
                        }
                        return result;
                    }
                    default:
                        return result;
                }
            }
            case MODE_SUB_MENU: {
                // The sub-menu entry becomes selectedIndex, the colour slot to paint. Entry 0
                // first asks for the paint scope; the other entries go straight to the picker.
                selectedIndex = cursor;
                if (selectedIndex == 0) {
                    setState(MODE_OPTION_LIST);
                } else {
                    setState(MODE_COLOR_PICKER);
                }
                break;
            }
            case MODE_COLOR_PICKER: {
                // Requires enough coins for the price at index 0. If the auto-apply has not yet
                // run for the current crosshair position, the colour is applied here in the same
                // way before moving to the purchase confirmation, so the model shows what is being
                // bought.
                if (midlet.gameData.coins >= midlet.gameData.costOf(category, 0)) {
                    if (!submitted) {
                        submitted = true;
                        if (selectedIndex == 0) {
                            if (paintScope == 0) {
                                for (int i = 0; i < currentColors.length; i++) {
                                    currentColors[i] = pickColor();
                                }
                            } else if (paintScope == 1) {
                                System.arraycopy(targetColors, 0, currentColors, 0, targetColors.length);
                                for (int i = 0; i < currentColors.length; i++) {
                                    if (i != 0 && currentColors[i] == currentColors[0]) {
                                        currentColors[i] = pickColor();
                                    }
                                }
                                currentColors[selectedIndex] = pickColor();
                            }
                        } else {
                            currentColors[selectedIndex] = pickColor();
                        }
                        manager3D.setCarTexture(0, midlet.difficulty, currentColors, levelGrid);
                    }
                    setState(MODE_CHOICE_MENU);
                }
                break;
            }
            case MODE_CHOICE_LIST: {
                // The chosen entry becomes levelIndex, the row of boardGrid and Res.levelSizes
                // that the editor and the toggle confirmation work on.
                levelIndex = cursor;
                setState(MODE_MENU_LIST);
                break;
            }
            case MODE_MENU_LIST: {
                // The action depends on the displayed label text rather than on cursor, so it
                // relies on refreshMenu having filled menuItems[0] for the current cursor:
                // STR_MENU_A opens the editor and STR_MENU_B the toggle confirmation.
                if (menuItems[0].equals(Res.getString(Res.STR_MENU_A))) {
                    setState(MODE_BOARD_EDITOR);
                } else if (menuItems[0].equals(Res.getString(Res.STR_MENU_B))) {
                    setState(MODE_TOGGLE_MENU);
                }
                break;
            }
            case MODE_TOGGLE_MENU: {
                // Choosing the STR_NO entry clears both the working and the committed grid of
                // levelIndex to -1, re-textures the model with the committed colours, and returns
                // to the choice list. No coins are charged and saveProgress is not called on this
                // path; the other entry backs out through handleCancel.
                if (menuItems[cursor].equals(Res.getString(Res.STR_NO))) {
                    for (int i = 0; i < boardGrid[levelIndex].length; i++) {
                        boardGrid[levelIndex][i] = -1;
                        levelGrid[levelIndex][i] = -1;
                    }
                    manager3D.setCarTexture(0, midlet.difficulty, targetColors, levelGrid);
                    setState(MODE_CHOICE_LIST);
                } else {
                    result = handleCancel();
                }
                break;
            }
            case MODE_BOARD_EDITOR: {
                // With enough coins, the edited working grid is shown on the model and the preview
                // opens. Nothing is committed until the choice menu accepts.
                if (midlet.gameData.coins >= midlet.gameData.costOf(category, 0)) {
                    manager3D.setCarTexture(0, midlet.difficulty, targetColors, boardGrid);
                    setState(MODE_VINYL_PREVIEW);
                }
                break;
            }
            case MODE_CHOICE_MENU: {
                // Selecting the STR_NO entry commits the purchase. Category 6 copies the working
                // colours into targetColors, category 5 copies the edited grid row into levelGrid,
                // and part categories store packedChoices as both the saved and the gameData
                // state. Each path charges the price refreshMenu showed, refreshes the coin text,
                // returns to the main menu on the same category, and then saves progress.
                if (menuItems[cursor].equals(Res.getString(Res.STR_NO))) {
                    if (category == 6) {
                        midlet.gameData.coins -= midlet.gameData.costOf(category, 0);
                        this.infoText = Res.formatNumber(midlet.gameData.coins);
                        // targetColors is the same array as gameData.baseColors (assigned in
                        // loadAssets), so this copy writes the new colours into the game data
                        // before saveProgress runs.
                        System.arraycopy(currentColors, 0, targetColors, 0, targetColors.length);
                        transitionTo(MODE_MAIN_MENU, category);
                    } else if (category == 5) {
                        this.midlet.gameData.coins -= this.midlet.gameData.costOf(this.category, 0);
                        this.infoText = Res.formatNumber(this.midlet.gameData.coins);
                        // levelGrid is gameData.overlayColors itself, so the committed row changes
                        // in the game data as well.
                        System.arraycopy(this.boardGrid[this.levelIndex], 0, this.levelGrid[this.levelIndex], 0, this.levelGrid[this.levelIndex].length);
                        transitionTo(MODE_MAIN_MENU, this.category);
                    } else {
                        this.midlet.gameData.partState = this.packedChoices;
                        this.savedChoices = this.packedChoices;
                        // packedChoices holds owned level + 1 at this point, so subtracting one
                        // charges the price of the level that was previewed and shown in the
                        // prompt.
                        this.midlet.gameData.coins -= this.midlet.gameData.costOf(this.category, getChoice(this.packedChoices, this.category) - 1);
                        this.infoText = Res.formatNumber(this.midlet.gameData.coins);
                        transitionTo(MODE_MAIN_MENU, this.category);
                    }
                    this.midlet.saveProgress();
                } else if (this.menuItems[this.cursor].equals(Res.getString(Res.STR_YES))) {
                    result = handleCancel();
                }
                break;
            }
            case MODE_OPTION_LIST: {
                // The option-list cursor becomes paintScope, which the apply code reads: 0
                // recolours everything, 1 recolours entry 0 and the entries that share its colour.
                this.paintScope = this.cursor;
                setState(MODE_COLOR_PICKER);
                break;
            }
            case MODE_VINYL_PREVIEW: {
                setState(MODE_CHOICE_MENU);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    /**
     * Returns true when every working colour equals its committed one. The loop runs over
     * currentColors and indexes targetColors with the same index, so both arrays must have the
     * same length, which loadAssets sets up.
     */
    private boolean paintUnchanged() {
        for (int i = 0; i < this.currentColors.length; i++) {
            if (this.currentColors[i] != this.targetColors[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Backs out one step and returns true only when leaving from the main menu; after that the
     * midlet has been told the screen closed, and the caller must not continue the frame.
     */
    private boolean handleCancel() {
        boolean result = false;
        switch (this.mode) {
            case MODE_MAIN_MENU: {
                // Leaving discards any previewed level: the model returns to the owned parts
                // before finished and active are cleared, the final frame is painted, and the
                // midlet is notified.
                this.packedChoices = this.savedChoices;
                this.manager3D.updatePartVisibility(this.packedChoices);
                this.finished = true;
                this.active = false;
                repaint2();
                flushRepaints();
                this.midlet.onGarageClosed();
                result = true;
                break;
            }
            case MODE_SUB_MENU: {
                transitionTo(MODE_MAIN_MENU, this.category);
                result = false;
                break;
            }
            case MODE_COLOR_PICKER: {
                // Restores the committed colours and re-textures the model only when something
                // differs, then returns to whichever menu led to the picker.
                if (!paintUnchanged()) {
                    System.arraycopy(this.targetColors, 0, this.currentColors, 0, this.currentColors.length);
                    this.manager3D.setCarTexture(0, this.midlet.difficulty, this.currentColors, this.levelGrid);
                }
                if (this.selectedIndex == 0) {
                    setState(MODE_OPTION_LIST);
                } else {
                    setState(MODE_SUB_MENU);
                }
                result = false;
                break;
            }
            case MODE_CHOICE_LIST: {
                transitionTo(MODE_MAIN_MENU, this.category);
                result = false;
                break;
            }
            case MODE_TOGGLE_MENU: {
                setState(MODE_MENU_LIST);
                result = false;
                break;
            }
            case MODE_BOARD_EDITOR: {
                // Discards edits by copying the committed row back into the working grid.
                System.arraycopy(this.levelGrid[this.levelIndex], 0, this.boardGrid[this.levelIndex], 0, this.boardGrid[this.levelIndex].length);
                setState(MODE_MENU_LIST);
                result = false;
                break;
            }
            case MODE_MENU_LIST: {
                setState(MODE_CHOICE_LIST);
                result = false;
                break;
            }
            case MODE_CHOICE_MENU: {
                // From the purchase confirmation, paint and grid purchases return to their picker
                // or preview with the edit still in place. Part purchases restore
                // gameData.partState on the model and go back to the main menu.
                if (this.category == 6) {
                    setState(MODE_COLOR_PICKER);
                } else if (this.category == 5) {
                    setState(MODE_VINYL_PREVIEW);
                } else {
                    this.packedChoices = this.midlet.gameData.partState;
                    this.manager3D.updatePartVisibility(this.packedChoices);
                    transitionTo(MODE_MAIN_MENU, this.category);
                }
                result = false;
                break;
            }
            case MODE_OPTION_LIST: {
                setState(MODE_SUB_MENU);
                result = false;
                break;
            }
            case MODE_VINYL_PREVIEW: {
                // Puts the committed colours and grid back on the model and reopens the editor.
                // The working grid is kept, so editing continues, though setState re-centres the
                // cell cursor.
                this.manager3D.setCarTexture(0, this.midlet.difficulty, this.targetColors, this.levelGrid);
                setState(MODE_BOARD_EDITOR);
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Row-major index into the grid row: with width 10, column 3 and row 2 give 23.
     */
    private int getCellIndex() {
        return this.cursorCol + (this.cursorRow * Res.levelSizes[this.levelIndex][0]);
    }

    /**
     * Writes into packedChoices only: clears the two bits for index, then stores value masked to
     * 0..3, so a value of 4 would store 0. Example: index 1 with value 3 clears bits 2-3 and ORs
     * in 12.
     */
    private void setChoice(int index, int value) {
        this.packedChoices &= ~(3 << (index * 2));
        this.packedChoices |= (value & 3) << (index * 2);
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, getHeight() - 15, getWidth(), 15);
        graphics.setColor(0);
        graphics.drawLine(0, getHeight() - 15, getWidth(), getHeight() - 15);
        graphics.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
        // The bar width grows in proportion to previousProgress, which updateFrame animates toward
        // the latest target.
        int barWidth = FixedMath.toInt(FixedMath.mul(FixedMath.div(FixedMath.fromInt(getWidth()), 409600), FixedMath.fromInt(this.previousProgress)));
        graphics.setColor(16724787);
        graphics.fillRect(0, getHeight() - 14, barWidth, 13);
        Res.drawText(graphics, Res.getString(Res.STR_LOADING), getWidth() / 2, getHeight() / 2, 3);
    }

    /**
     * Runs on the loader thread. The old target becomes the animation start, and updateFrame then
     * moves previousProgress toward the new value one step per frame.
     */
    private void setProgress(int value) {
        this.previousProgress = this.progress;
        this.progress = value;
        repaint2();
        flushRepaints();
    }

    /**
     * Runs on the thread from start. currentColors becomes a copy of the shared baseColors array,
     * and boardGrid a per-row deep copy of overlayColors, so edits can be thrown away; both choice
     * fields start from partState. The 3D scene is then loaded at full screen size and the 100x60
     * palette built. Only after that does the screen switch to the main menu; until then keys are
     * ignored because the loading mode never advances the phase to 5.
     */
    private void loadAssets() {
        setProgress(30);
        this.targetColors = this.midlet.gameData.baseColors;
        this.currentColors = new int[this.targetColors.length];
        System.arraycopy(this.targetColors, 0, this.currentColors, 0, this.currentColors.length);
        this.levelGrid = this.midlet.gameData.overlayColors;
        this.boardGrid = new int[this.levelGrid.length][];
        for (int i = 0; i < this.boardGrid.length; i++) {
            this.boardGrid[i] = new int[this.levelGrid[i].length];
            System.arraycopy(this.levelGrid[i], 0, this.boardGrid[i], 0, this.boardGrid[i].length);
        }
        this.savedChoices = this.midlet.gameData.partState;
        this.packedChoices = this.savedChoices;
        setProgress(80);
        this.manager3D.loadScene(0, 0, 0, getWidth(), getHeight(), 0);
        this.previewPixels = createPreviewPixels(100, 60);
        setProgress(100);
        // The coin text is set once here and refreshed after each purchase in handleFire.
        this.infoText = Res.formatNumber(this.midlet.gameData.coins);
        setState(MODE_MAIN_MENU);
        // The thread reference is dropped when loading ends; the running thread finishes as this
        // method returns.
        this.thread = null;
    }

    /**
     * Advances the opening animation by dt: 0→1→2→5 for shop screens and 3→4→5 for confirm
     * screens, each step waiting its delay. phaseTicks restarts at every step, so drawShop and
     * drawConfirm can scale shapes by phaseTicks divided by the current delay. In phase 5 each
     * call forwards dt to Res.updateBusy with the text area geometry.
     */
    private void updatePhase(int dt) {
        phaseTicks += dt;
        switch (phase) {
            case 0: {
                if (phaseTicks > phase0Delay) {
                    phase = 1;
                    phaseTicks = 0;
                    break;
                }
                break;
            }
            case 1: {
                if (phaseTicks > phase1Delay) {
                    phase = 2;
                    phaseTicks = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (phaseTicks > phase2Delay) {
                    phase = 5;
                    phaseTicks = 0;
                    break;
                }
                break;
            }
            case 3: {
                if (phaseTicks > phase3Delay) {
                    phase = 4;
                    phaseTicks = 0;
                    break;
                }
                break;
            }
            case 4: {
                if (phaseTicks > phase4Delay) {
                    phase = 5;
                    phaseTicks = 0;
                    break;
                }
                break;
            }
            case 5: {
                Res.updateBusy(dt, getWidth(), this.textTopY, this.textAreaHeight);
                break;
            }
        }
    }

    /**
     * Draws the 3D scene, then the bottom panel and a band three text lines tall above it, with an
     * opening animation. Phase 1 grows the band, phase 2 opens the view area from its centre, and
     * phase 5 adds the arrows, menu text, price, coin count and any not-enough-coins notice. In
     * the colour picker, phase 5 shows the palette and the optional verifying banner instead.
     */
    private void drawShop(Graphics graphics) {
        int dy = getHeight() / 60;
        int panelTop = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(getHeight()), panelRatio));
        int fontH = Res.fontHeight() + 0;
        int bandH = fontH * 3;
        int bandY = panelTop - bandH;
        int ringH = bandH;
        int ringY = bandY + ((bandH / 2) - (ringH / 2));
        int topY = 0;
        int bottomY = bandY - dy;
        int midX = 0;
        int viewH = bottomY - 0;
        int openH = viewH;
        this.manager3D.paint(graphics);
        if (this.phase < 2) {
            graphics.setColor(3355426);
            graphics.fillRect(0, 0, getWidth(), panelTop);
        }
        graphics.setColor(0);
        graphics.fillRect(0, panelTop, getWidth(), getHeight() - panelTop);
        if (this.phase == 1) {
            // ringH scales with phaseTicks / phase1Delay. While it is below a quarter of the band
            // it is drawn white; with a 36-pixel band, heights 0..8 are white.
            ringH = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(bandH), FixedMath.div(phaseTicks, phase1Delay)));
        }
        graphics.setColor(5588036);
        if (ringH < bandH / 4) {
            graphics.setColor(16777215);
        }
        graphics.fillRect(0, ringY, getWidth(), ringH);
        graphics.setColor(14540270);
        graphics.drawLine(0, ringY, getWidth(), ringY);
        graphics.drawLine(0, ringY + ringH, getWidth(), ringY + ringH);
        if (this.phase == 2) {
            // Same scaling for the view height. Until it passes one seventh of viewH, a white bar
            // stands in for the banner frame.
            int ratio = FixedMath.div(phaseTicks, phase2Delay);
            openH = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(viewH), ratio));
        }
        int trackY = 0 + (viewH / 2) - (openH / 2);
        int trackBottom = bottomY - (viewH / 2) + (openH / 2);
        if (this.phase >= 2) {
            if (openH < viewH / 7) {
                graphics.setColor(3355426);
                graphics.fillRect(0, 0, getWidth(), panelTop);
                graphics.setColor(16777215);
                graphics.fillRect(0, trackY, getWidth(), trackBottom - trackY);
            } else {
                drawBanner(graphics, trackY, trackBottom, 3);
            }
        }
        if (this.phase == 5) {
            if (this.mode == MODE_COLOR_PICKER) {
                if (this.verifying) {
                    graphics.setColor(0);
                    graphics.fillRect(0, getHeight() / 3, getWidth(), Res.fontHeight());
                    Res.drawText(graphics, Res.getString(Res.STR_VERIFYING), getWidth() / 2, getHeight() / 3, 17);
                }
                drawPreview(graphics);
                return;
            }
            graphics.setColor(16777215);
            int textY = panelTop - fontH - (fontH / 2);
            boolean showLeft = false;
            // The left arrow shows when a lower cursor exists and the right arrow when a higher
            // one exists. The main menu measures this by category 0..6; other modes use their last
            // index, with two entries for the lists and four for the sub-menu, and modes not
            // listed get no right arrow.
            if (this.mode == MODE_MAIN_MENU && this.category > 0) {
                showLeft = true;
            } else if (this.mode != MODE_MAIN_MENU && this.cursor > 0) {
                showLeft = true;
            }
            if (showLeft) {
                graphics.fillTriangle(1, textY, 6, textY + 5, 6, textY - 5);
            }
            boolean showRight = false;
            if (this.mode == MODE_MAIN_MENU && this.category < 6) {
                showRight = true;
            } else if (this.mode != MODE_MAIN_MENU) {
                int last = 0;
                if (this.mode == MODE_CHOICE_LIST) {
                    last = 2;
                } else if (this.mode == MODE_MENU_LIST) {
                    last = 2;
                } else if (this.mode == MODE_OPTION_LIST) {
                    last = 2;
                } else if (this.mode == MODE_SUB_MENU) {
                    last = 4;
                }
                if (this.cursor < last - 1) {
                    showRight = true;
                }
            }
            if (showRight) {
                int x = getWidth() - 1;
                graphics.fillTriangle(x, textY, x - 5, textY - 5, x - 5, textY + 5);
            }
            if (this.menuItems != null) {
                if (this.menuItems[0] != null) {
                    Res.drawText(graphics, this.menuItems[0], getWidth() / 2, panelTop - (fontH * 2) - (fontH / 2), 17);
                }
                if (this.menuItems[1] != null) {
                    Res.drawText(graphics, this.menuItems[1], getWidth() / 2, panelTop - fontH - (fontH / 2), 17);
                }
            }
            // The price is drawn steadily when affordable and on blink-on frames otherwise.
            if (canAfford() || (!canAfford() && Res.isBlinkOn(this.frameCounter))) {
                if (this.hintText != null) {
                    Res.drawText(graphics, this.hintText, getWidth(), (bandY - fontH) - (fontH / 2), 24);
                }
            }
            // The notice is centred in the open view area and appears only while a further level
            // exists that the coins do not cover.
            if (!canAfford() && getChoice(this.savedChoices, this.category) < this.midlet.gameData.levelCountOf(this.category)) {
                int msgY = trackY + ((trackBottom - trackY) / 2);
                Res.drawText(graphics, Res.getString(Res.STR_NOT_ENOUGH), getWidth() / 2, msgY, 17);
            }
            if (this.infoText != null) {
                Res.drawText(graphics, this.infoText, 0, 0, 20);
            }
        }
    }

    /**
     * Draws a frame around the open area between top and bottom, using a width unit of one ninth
     * of the screen. It has a diagonal notch that ends at column segment along the top, and a
     * matching notch at the bottom right. For the two confirm modes, the fills that mask the 3D
     * scene outside the frame are skipped, since those modes draw on a black background, and only
     * the outline is drawn.
     */
    private void drawBanner(Graphics graphics, int top, int bottom, int segment) {
        int h = getHeight() / 60;
        int w = getWidth() / 9;
        if (this.mode != MODE_CHOICE_MENU && this.mode != MODE_TOGGLE_MENU) {
            graphics.setColor(3355426);
            graphics.fillRect(0, 0, getWidth(), top + h);
            graphics.fillRect(0, 0, w * segment, top + h + w);
            graphics.fillTriangle(w * segment, top + h, w * segment, top + h + w, w * (segment + 1), top + h);
        }
        graphics.setColor(12294400);
        graphics.drawLine(w * (segment + 1), top + h, getWidth(), top + h);
        graphics.drawLine(0, top + h + w, w * segment, top + h + w);
        graphics.drawLine(w * segment, top + h + w, w * (segment + 1), top + h);
        if (this.mode != MODE_CHOICE_MENU && this.mode != MODE_TOGGLE_MENU) {
            graphics.setColor(3355426);
            int bandTop = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(getHeight()), panelRatio)) - ((Res.fontHeight() + 0) * 3);
            graphics.fillRect(0, bottom - h, getWidth(), bandTop - (bottom - h));
            graphics.fillRect(getWidth() - (w * 2), (bottom - h) - w, getWidth(), bandTop - ((bottom - h) - w));
            graphics.fillTriangle(getWidth() - (w * 3), bottom - h, getWidth() - (w * 2), bottom - h, getWidth() - (w * 2), (bottom - h) - w);
        }
        graphics.setColor(12294400);
        graphics.drawLine(0, bottom - h, getWidth() - (w * 3), bottom - h);
        graphics.drawLine(getWidth() - (w * 2), (bottom - h) - w, getWidth(), (bottom - h) - w);
        graphics.drawLine(getWidth() - (w * 3), bottom - h, getWidth() - (w * 2), (bottom - h) - w);
    }

    /**
     * For part categories 0..4, returns the owned level and level count formatted through
     * STR_LEVEL_FORMAT; any other index gets an empty line. It writes the shared Res.formatArgs,
     * so those values hold only until the next format call.
     */
    private String describeCategory(int index) {
        String description = "";
        int current = getChoice(savedChoices, index);
        int total = midlet.gameData.levelCountOf(index);
        switch (index) {
            case 4:
            case 3:
            case 2:
            case 1:
            case 0:
                Res.formatArgs[0] = Integer.toString(current);
                Res.formatArgs[1] = Integer.toString(total);
                description = Res.formatString(Res.getString(Res.STR_LEVEL_FORMAT), Res.formatArgs);
                break;
        }
        return description;
    }

    /**
     * Draws the confirm popup on black. Phase 4 grows a box from the middle of the text area in
     * proportion to phaseTicks / phase4Delay, and phase 5 shows it at full height with the busy
     * animation, the wrapped prompt and the answers. Once the box is taller than one eighth of
     * textAreaHeight, it switches to its darker colour and gets the banner frame.
     */
    private void drawConfirm(Graphics graphics) {
        int lineH = Res.fontHeight() + 3;
        int openH = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (title != null) {
            Res.drawText(graphics, title, getWidth() / 2, 1, 17);
        }
        int bottom = 1 + Res.fontHeight() + 2;
        if (phase == 4) {
            openH = FixedMath.toInt(FixedMath.mul(FixedMath.div(phaseTicks, phase4Delay), FixedMath.fromInt(textAreaHeight)));
        } else if (phase == 5) {
            openH = textAreaHeight;
        }
        int centerY = bottom + (openH / 2);
        int bgColor = 15645440;
        boolean highlight = false;
        if (openH > textAreaHeight / 8) {
            highlight = true;
        }
        if (highlight) {
            bgColor = 7816192;
        }
        if (phase != 3) {
            int top = bottom + (textAreaHeight / 2) - (openH / 2);
            int btm = top + openH;
            graphics.setColor(bgColor);
            graphics.fillRect(0, top, getWidth(), openH);
            if (phase == 5) {
                Res.drawBusy(graphics);
            }
            if (highlight) {
                graphics.setColor(15645440);
                graphics.drawLine(0, top, getWidth(), top);
                graphics.drawLine(0, btm, getWidth(), btm);
                graphics.setColor(11167266);
                drawBanner(graphics, top, btm, 2);
            }
            switch (mode) {
                case MODE_TOGGLE_MENU:
                case MODE_CHOICE_MENU: {
                    if (phase == 5 && menuItems != null && menuItems.length > 0) {
                        // ph is the height of the whole text block: prompt lines, one blank line,
                        // and lineH per answer. drawY starts half of it above centerY, so the
                        // block is centred. Example: two prompt lines and two answers with a
                        // 12-pixel font give 12*3 + 15*2 = 66, starting 33 above the centre.
                        int ph = 0;
                        if (menuItems == null || menuItems.length <= 0) {
                            ph = 0;
                        } else if (wrappedLines == null || wrappedLines.length <= 0) {
                            ph = lineH * menuItems.length;
                        } else {
                            ph = ((Res.fontHeight() * (wrappedLines.length + 1)) + (lineH * menuItems.length));
                        }
                        int drawY = centerY - ph / 2;
                        if (wrappedLines != null && wrappedLines.length > 0) {
                            int l = 0;
                            while (l < wrappedLines.length) {
                                Res.drawText(graphics, wrappedLines[l], getWidth() / 2, drawY, 17);
                                drawY += Res.fontHeight();
                                l++;
                            }
                            drawY += Res.fontHeight();
                        }
                        int k = 0;
                        while (k < menuItems.length) {
                            int idx = k;
                            String lbl = menuItems[idx];
                            // Entries equal to the sound, music, hints or vibration labels are
                            // replaced by the text the midlet returns for that option.
                            if (menuItems[idx].equals(Res.getString(Res.STR_SOUND))
                                    || menuItems[idx].equals(Res.getString(Res.STR_MUSIC))
                                    || menuItems[idx].equals(Res.getString(Res.STR_SHOW_HINTS))
                                    || menuItems[idx].equals(Res.getString(Res.STR_VIBRATION))) {
                                lbl = midlet.getOptionLabel(menuItems[idx]);
                            }
                            // Once fully open, the selected answer gets a filled highlight one
                            // pixel taller than the font behind its text.
                            if (k == cursor && phase == 5) {
                                graphics.setColor(11176004);
                                graphics.fillRect(0, drawY, getWidth(), Res.fontHeight() + 1);
                            }
                            Res.drawText(graphics, lbl, getWidth() / 2, drawY, 17);
                            drawY += lineH;
                            k++;
                        }
                    }
                    break;
                }
            }
        }
    }
}
