/*
 * Runs the game's menu pages as one state machine keyed by the integer `state`, drawn over a 3D
 * backdrop from `M3G3DManager`. The constructor picks the first page, and `setState` loads that
 * page's images, sizes the list area and rebuilds its title and items. `updateFrame` clamps the
 * frame time, handles idle timeouts and key combos, and reads keys only once the page's reveal
 * animation has reached subState 3; it then advances timed states and repaints. `activateSelected`
 * and `goBack` map a choice either to another state or to a handoff through the midlet
 * (`showScreen`, `startRace`, `quit`). `start()` runs `runLoader` on its own thread, which calls
 * `midlet.startGame` and then switches to the first splash state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Generic menu screen with a 3D backdrop. It builds menu pages from Res,
 * animates transitions and forwards actions back to GameMidlet.
 */
public final class MenuScreen implements GameScreen2, Runnable {

    /**
     * Upper bound on the fixed-point frame time that `updateFrame` passes on, so one long frame
     * cannot push the idle timers or the transition timers far ahead.
     */
    private static final int MAX_STEP = FixedMath.parseFixed("0.5");
    /**
     * Length of reveal subState 0, during which `drawMenuScreen` paints only black.
     */
    private static final int FADE_TIME = FixedMath.parseFixed("0.05");
    /**
     * Length of reveal subState 1. Over this time the coloured band in `drawMenuScreen`, or the
     * header strip in `drawRaceScreen`, grows from zero to full size.
     */
    private static final int SLIDE_TIME = FixedMath.parseFixed("0.3");
    /**
     * Time per row in reveal subState 2. `updateTransition` shows one more row each time this much
     * time has passed.
     */
    private static final int ROW_REVEAL_TIME = FixedMath.parseFixed("0.05");
    /**
     * Idle time on the main menu (state 6) after which the screen stops and hands over to
     * `gameData.getMenuScreen()`. Any key press resets the idle count.
     */
    private static final int IDLE_TIMEOUT = FixedMath.fromInt(40);
    /**
     * Idle time on the intro prompt (state 21) after which `goBack` answers the prompt with false.
     */
    private static final int PROMPT_TIMEOUT = FixedMath.fromInt(10);

    private GameMidlet midlet;
    private GameScreen canvas;
    /**
     * Set only by `attachRenderer`, so it stays null until then. `updateFrame`, `drawMenuScreen`,
     * `release` and the scene-switching branches all call it.
     */
    private M3G3DManager renderer;

    private Image logoImage;
    private Image raceImage;
    private Image tickImage;
    private Image carImage;
    private Image girlImage;

    /**
     * Wrapped text lines for the pages read through `menuItemList` (states 8, 15, 24, 50, 51).
     * `activateSelected` builds it before entering those states, because `buildMenuItems` does
     * not.
     */
    private Vector menuItemList;

    private String title;
    private String subtitle;
    private String infoText;
    private Thread loaderThread;
    /**
     * Rebuilt by every `setState`. Depending on the state it holds selectable choices, wrapped
     * text lines, or label/value pairs (state 20). It stays null for the pages that use
     * `menuItemList`.
     */
    private String[] menuItems;
    /**
     * Text drawn above the choices on dialog and result pages. Its presence also makes the reveal
     * skip the row-by-row stage.
     */
    private String[] descriptionLines;
    /**
     * Help-text lines from the canvas, shown as `menuItems` in state 14. They are rebuilt after a
     * language change so the help text follows the new language.
     */
    private String[] savedLines;

    /**
     * Current page id. It holds -1 until the constructor's first `setState`, so the first
     * `previousState` is -1.
     */
    private int state;
    /**
     * Page to return to from the text pages and the stats page. It also tells `setState` whether
     * state 52 is being re-entered from itself.
     */
    private int previousState;
    private int frameCounter;
    /**
     * On scrolled lists this is the highlighted row within the visible window, with `scrollOffset`
     * giving the window start. On text pages it is the index of the first line shown.
     */
    private int selectedIndex;
    private int scrollOffset;
    /**
     * Rows that fit on screen for the current page. It is the smaller of `maxVisibleRows` and the
     * item count, or the pair count on the stats page.
     */
    private int visibleCount;
    private int maxVisibleRows;
    /**
     * Percent drawn by the loading bar. It trails `loadProgress` by one step per frame.
     */
    private int shownProgress;
    private int loadProgress;
    private int lineHeight;
    private int idleTime;
    private int selectedRace;
    private int titleHeight;
    private int rowsPerPage;
    private int selectedMode;
    /**
     * Time spent in the current reveal subState. It is reset on every subState change and by
     * `setState`.
     */
    private int stateTimer;
    /**
     * Reveal stage of a page. 0 is blank, 1 slides the band open, 2 reveals rows one at a time,
     * and 3 means fully shown, with keys accepted only in 3.
     */
    private int subState;
    /**
     * Number of list rows drawn so far during the reveal. Painting loops over this count rather
     * than `visibleCount`.
     */
    private int drawCount;
    /**
     * Height of the area between the header and the footer used for lists. A zero value means no
     * `setState` has sized it yet, and `attachRenderer` checks for that.
     */
    private int listHeight;
    private int listTop;
    private int raceImageWidth;
    private int raceTrack;
    /**
     * Which of the five combos `consumeCombo` matched. It selects the cheat text in state 48 and
     * the toggle in `activateSelected`.
     */
    private int cheatIndex;
    private int selectedTrack;
    /**
     * Scene id passed to the renderer. It is 2 for the small backdrop viewport and 3 while the
     * car-choice page is shown, and `getView*` size the view from it.
     */
    private int layerMode;
    /**
     * Tab shown on the race-list page, wrapped within 0..3.
     */
    private int tabIndex;
    private int raceTime;
    private int raceReward;
    private int raceScore;
    private boolean running;
    private boolean showHints;
    private boolean highlightVisible;
    /**
     * Set together with `running = false` when the screen hands over, so `paint` clears to black
     * instead of leaving the last menu frame.
     */
    private boolean exiting;
    /**
     * True while the car scene is reloaded, so the paint forced just before the load shows a
     * loading strip.
     */
    private boolean rebuilding;
    /**
     * Set before `launchLink` so `paint` shows only a loading message.
     */
    private boolean showLoading;

    /**
     * `mainMenu` true starts at the language page (0) when there are no saved settings, and
     * otherwise at the welcome text (1). Either way the loader thread later prepares resources.
     * `mainMenu` false jumps straight to the main menu (6), so the constructor prepares what
     * `runLoader` would have prepared.
     */
    public MenuScreen(GameMidlet midlet, GameScreen canvas, boolean mainMenu) {
        this.midlet = midlet;
        this.canvas = canvas;
        shownProgress = 0;
        loadProgress = 0;
        idleTime = 0;
        state = -1;
        // Small backdrop layer, used by `attachRenderer` for its first `loadScene`.
        layerMode = 2;
        if (mainMenu) {
            if (this.midlet.savedSettings == null) {
                setState(0);
            } else {
                setState(1);
            }
        } else {
            // `computeLineHeight` must run before `loadRaceImages`, because `rowsPerPage` divides
            // by `lineHeight` and would divide by zero otherwise.
            savedLines = this.canvas.buildHelpLines(getWidth() - 10);
            computeLineHeight();
            loadRaceImages();
            setState(6);
        }
        // Set after `setState`, which never touches these flags, so the screen starts running with
        // no loading overlay.
        showLoading = false;
        running = true;
    }

    /**
     * Starts the background loader. The welcome page calls this on any key, after it has switched
     * to the loading bar.
     */
    public final void start() {
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    /**
     * Keeps the renderer and loads the backdrop scene for the current `layerMode`. A failure in
     * `loadScene` is printed and the menu runs on without a scene.
     */
    public final void attachRenderer(M3G3DManager r) {
        renderer = r;
        // Used when no `setState` has sized the list yet (states 0 to 4 skip sizing). The fallback
        // allows 40 pixels of header, and it reads `logoImage`, so a logo must be loaded by then.
        if (listHeight == 0) {
            listHeight = getHeight2() - 40 - Res.fontHeight() - 1 - 1 - 4;
            listTop = 1 + logoImage.getHeight();
        }
        try {
            renderer.loadScene(layerMode, getViewX(layerMode), getViewY(layerMode), getViewWidth(layerMode), getViewHeight(layerMode), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loader thread entry. It does the heavy start-up off the frame loop.
     */
    public final void run() {
        runLoader();
    }

    /**
     * Per-frame step. A stopped screen does nothing. Otherwise it runs timeouts, combos, key
     * handling (only in subState 3), then the per-state animation, and always ends with a
     * synchronous repaint.
     */
    public final void updateFrame(int deltaTime) {
        if (!running) {
            return;
        }
        // Example: a 0.8 frame becomes 0.5 under `MAX_STEP`, so the idle count and the reveal
        // advance by 0.5.
        int dt = Math.min(deltaTime, MAX_STEP);
        frameCounter++;
        idleTime += dt;
        if (canvas.isAnyJustPressed()) {
            idleTime = 0;
        }
        // Idle exit from the main menu. `exiting` makes the forced repaint draw black before
        // `showScreen` switches screens.
        if (state == 6 && idleTime > IDLE_TIMEOUT) {
            running = false;
            exiting = true;
            repaint3();
            flushRepaint();
            midlet.showScreen(midlet.gameData.getMenuScreen(), false);
            return;
        }
        // An unanswered intro prompt is declined by timeout through `goBack`, which answers false
        // and opens the main menu.
        if (state == 21 && idleTime > PROMPT_TIMEOUT) {
            goBack();
            return;
        }
        if (state == 6) {
            // Combos are checked only on the main menu. The first index whose combo is consumed
            // wins and opens the cheat page showing that toggle.
            for (int i = 0; i < 5; i++) {
                if (canvas.consumeCombo(i)) {
                    cheatIndex = i;
                    setState(48);
                    return;
                }
            }
        }
        // `break keys` leaves the block after each state's own navigation. Only states 0 and 52
        // end with a plain `break`, which falls into the wrap-around step below.
        keys:
        if (subState == 3) {
            // The 4096 bit activates in every state, and the 2048 bit activates except on the
            // intro prompt. If `activateSelected` returns false, handling continues below with the
            // state it may just have set.
            if (canvas.isJustPressed(4096)) {
                if (activateSelected()) {
                    return;
                }
            } else if (canvas.isJustPressed(2048) && state != 21) {
                if (activateSelected()) {
                    return;
                }
            } else if (canvas.isJustPressed(8192) && goBack()) {
                return;
            }
            switch (state) {
                case 0:
                    break;

                // Any key on the welcome page moves to the loading bar. The bar is painted before
                // the loader thread starts, so it is visible while `startGame` runs.
                case 1:
                    if (canvas.isAnyJustPressed()) {
                        setState(2);
                        repaint3();
                        flushRepaint();
                        start();
                    }
                    break keys;

                // Scrolled menus use a highlight inside a window. The 256 bit calls `scrollDown`
                // and the 128 bit calls `scrollUp`.
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 16:
                case 17:
                case 18:
                case 22:
                case 23:
                case 53:
                    if (canvas.isRepeatPressed(256)) {
                        scrollDown();
                    } else if (canvas.isRepeatPressed(128)) {
                        scrollUp();
                    }
                    break keys;

                // Text pages from `menuItemList` scroll by first line, clamped to size minus
                // `visibleCount`. Example: 12 lines with 5 visible stop at index 7. A list that
                // fits does not move down.
                case 8:
                case 15:
                case 24:
                case 50:
                case 51:
                    if (canvas.isRepeatPressed(128)) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (canvas.isRepeatPressed(256)) {
                        if (visibleCount < menuItemList.size() && ++selectedIndex >= menuItemList.size() - visibleCount) {
                            selectedIndex = menuItemList.size() - visibleCount;
                        }
                    }
                    break keys;

                // The race description is scrolled against `rowsPerPage`, because `drawRaceScreen`
                // draws at most that many lines from `selectedIndex`.
                case 13:
                    if (canvas.isRepeatPressed(128)) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (canvas.isRepeatPressed(256)) {
                        if (rowsPerPage < menuItems.length && ++selectedIndex >= menuItems.length - rowsPerPage) {
                            selectedIndex = menuItems.length - rowsPerPage;
                        }
                    }
                    break keys;

                // Same first-line scrolling as above, for pages whose text lines are in
                // `menuItems`.
                case 14:
                case 19:
                case 48:
                    if (canvas.isRepeatPressed(128)) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (canvas.isRepeatPressed(256)) {
                        if (visibleCount < menuItems.length && ++selectedIndex >= menuItems.length - visibleCount) {
                            selectedIndex = menuItems.length - visibleCount;
                        }
                    }
                    break keys;

                // The stats page holds label/value pairs, so positions are counted as
                // `menuItems.length / 2`.
                case 20:
                    if (canvas.isRepeatPressed(128)) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (canvas.isRepeatPressed(256)) {
                        if (visibleCount < menuItems.length / 2 && selectedIndex++ >= menuItems.length / 2 - visibleCount) {
                            selectedIndex = menuItems.length / 2 - visibleCount;
                        }
                    }
                    break keys;

                // Steps `selectedCar` within 0..`menuItems.length - 1`. The flag and forced paint
                // come before the blocking scene reload so the loading strip shows during it, and
                // the flag is cleared after.
                case 49:
                    if (canvas.isRepeatPressed(512)) {
                        if (midlet.selectedCar > 0) {
                            rebuilding = true;
                            repaint3();
                            flushRepaint();
                            midlet.selectedCar--;
                            renderer.unloadScene(3);
                            renderer.loadScene(layerMode, getViewX(layerMode), getViewY(layerMode), getViewWidth(layerMode), getViewHeight(layerMode), 0);
                            rebuilding = false;
                        }
                    } else if (canvas.isRepeatPressed(1024) && midlet.selectedCar < menuItems.length - 1) {
                        rebuilding = true;
                        repaint3();
                        flushRepaint();
                        midlet.selectedCar++;
                        renderer.unloadScene(3);
                        renderer.loadScene(layerMode, getViewX(layerMode), getViewY(layerMode), getViewWidth(layerMode), getViewHeight(layerMode), 0);
                        rebuilding = false;
                    }
                    break keys;

                // The two bits cycle the tab 0..3 and rebuild the page. `setState` sees
                // `previousState == 52` and shows it at once, and the early return skips the
                // selection wrap.
                case 52:
                    if (canvas.isJustPressed(512)) {
                        if (--tabIndex < 0) {
                            tabIndex = 3;
                        }
                        setState(state);
                        return;
                    }
                    if (canvas.isJustPressed(1024)) {
                        if (++tabIndex >= 4) {
                            tabIndex = 0;
                        }
                        setState(state);
                        return;
                    }
                    break;

                default:
                    break keys;
            }
            // States 0 and 52 wrap the selection around
            if (canvas.isRepeatPressed(256)) {
                if (++selectedIndex >= menuItems.length) {
                    selectedIndex = 0;
                }
            } else if (canvas.isRepeatPressed(128) && --selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
        }
        switch (state) {
            case 2:
                // The displayed progress climbs by one per frame and stops at the loader's latest
                // value.
                if (++shownProgress > loadProgress) {
                    shownProgress = loadProgress;
                    break;
                }
                break;

            case 3:
                // `frameCounter` is zeroed by `setState`, so each splash stays 30 frames. Help
                // lines are built here once if the constructor did not build them.
                if (frameCounter >= 30) {
                    if (savedLines == null) {
                        savedLines = canvas.buildHelpLines(getWidth() - 10);
                    }
                    setState(4);
                }
                break;

            case 4:
                if (frameCounter >= 30) {
                    setState(5);
                }
                break;

            case 5:
                if (frameCounter >= 30) {
                    setState(21);
                }
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                // All list pages advance their reveal. Only the main menu and the car choice spin
                // the 3D node, since those are the pages that paint the renderer.
                updateTransition(dt);
                if (isMenuState() || state == 49) {
                    renderer.rotateNode(0, 40960, 0, 4096, 0);
                }
                break;

            default:
                break;
        }
        // Repaint and wait for the paint every running frame, whether or not anything changed.
        repaint3();
        flushRepaint();
    }

    /**
     * Entry point for callers returning to the career page.
     */
    public final void openCareerMenu() {
        setState(11);
    }

    /**
     * Entry point for callers opening the challenges list.
     */
    public final void openChallenges() {
        setState(23);
    }

    /**
     * Clears the screen to black, then draws the page for the current state and the footer. Any
     * exception while painting is swallowed, so that frame is simply incomplete.
     */
    public final void paint(Graphics g) {
        try {
            if (!running) {
                // A paused screen draws nothing. A screen that has handed over paints black once.
                if (exiting && canvas != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight2());
                }
                return;
            }
            if (showLoading) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight2());
                Res.drawText(g, Res.getString(Res.STR_LOADING), getWidth() / 2, getHeight2() / 2, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight2());
            switch (state) {
                // Language list on white, with the selected row drawn white on a black bar.
                // Example: 5 items of height 13 on a 160 pixel screen start at (160 - 65) / 2 =
                // 47.
                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight2());
                    g.setFont(Res.font);
                    int itemHeight = g.getFont().getHeight() + 1;
                    int textY = (getHeight2() - menuItems.length * itemHeight) / 2;
                    g.setColor(0);
                    g.fillRect(0, textY + selectedIndex * itemHeight, getWidth(), itemHeight);
                    for (int i = 0; i < menuItems.length; i++) {
                        if (i == selectedIndex) {
                            g.setColor(0xffffff);
                        } else {
                            g.setColor(0);
                        }
                        g.drawString(menuItems[i], getWidth() / 2, textY + 1, Graphics.TOP | Graphics.HCENTER);
                        textY += itemHeight;
                    }

                    break;

                // Welcome text on white, centred vertically, with no highlight since any key
                // continues.
                case 1:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight2());
                    g.setFont(Res.font);
                    g.setColor(0);
                    int textTop = (getHeight2() - menuItems.length * g.getFont().getHeight()) / 2;
                    for (int i = 0; i < menuItems.length; i++) {
                        g.drawString(menuItems[i], getWidth() / 2, textTop + g.getFont().getHeight() * i, Graphics.TOP | Graphics.HCENTER);
                    }

                    break;

                case 2:
                    drawLoadingBar(g);
                    break;

                case 3:
                case 4:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight2());
                    if (logoImage != null) {
                        g.drawImage(logoImage, getWidth() / 2, getHeight2() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;

                // Title art over the black clear: logo at the top, car and figure centred on each
                // other.
                case 5:
                    g.drawImage(logoImage, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(carImage, getWidth() / 2, getHeight2() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(girlImage, getWidth() / 2, getHeight2() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    break;

                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                    drawMenuScreen(g);
                    break;

                case 13:
                    drawRaceScreen(g);
                    break;

                default:
                    break;
            }
            // The footer is drawn last so its labels sit over the page.
            drawFooter(g);
        } catch (Exception e) {
        }
    }

    /**
     * The previous target becomes the shown value, so the bar jumps to the old target and then
     * creeps one step per frame toward the new one. Example: the values 20 then 50 show 20 and
     * then count up to 50.
     */
    public final void setProgress(int percent) {
        shownProgress = loadProgress;
        loadProgress = percent;
        repaint3();
        flushRepaint();
    }

    /**
     * Stores race results for the results page (16). With hints on, the tutorial text (19) is
     * shown first, and activating it leads to 16.
     */
    public final void startRace(int raceId, int time, int reward, int score, int track, int position, boolean hints) {
        selectedRace = raceId;
        showHints = hints;
        raceTrack = track;
        raceTime = time;
        raceReward = reward;
        raceScore = score;
        if (showHints) {
            setState(19);
        } else {
            setState(16);
        }
    }

    public final int getWidth() {
        return canvas.width;
    }

    public final int getHeight2() {
        return canvas.height;
    }

    public final void repaint3() {
        canvas.repaint();
    }

    /**
     * `serviceRepaints` blocks until pending paints finish. It is called after `repaint3` before
     * long work so the current frame is on screen.
     */
    public final void flushRepaint() {
        canvas.serviceRepaints();
    }

    /**
     * Unloads the current scene and drops all references. It uses `renderer`, so `attachRenderer`
     * must have run, and after this the screen can no longer measure or paint itself.
     */
    public final void release() {
        midlet = null;
        canvas = null;
        renderer.unloadScene(layerMode);
        renderer = null;
        logoImage = null;
        raceImage = null;
        tickImage = null;
        carImage = null;
        girlImage = null;
        menuItemList = null;
        title = null;
        subtitle = null;
        infoText = null;
        loaderThread = null;
        menuItems = null;
        descriptionLines = null;
        savedLines = null;
        System.gc();
    }

    /**
     * Freezes `updateFrame` and makes `paint` draw nothing, since `exiting` stays unset.
     */
    public final void pause() {
        running = false;
    }

    public final void resume() {
        running = true;
    }

    /**
     * Returns `running`: true while the screen is active, false after a handoff, a quit or a
     * pause.
     */
    public final boolean isDone() {
        return running;
    }

    /**
     * `racecharacter.png` holds four frames side by side, so one frame is a quarter of the width.
     * `rowsPerPage` is the number of text lines that fit below the title, image and margins.
     * Example: height 208 and font 14 with no image give (208 - 15 - 8) / 16 = 11.
     */
    private void loadRaceImages() {
        titleHeight = Res.fontHeight() + 1;
        raceImage = Res.loadImage("/racecharacter.png");
        if (raceImage == null) {
            raceImageWidth = 0;
            rowsPerPage = (getHeight2() - titleHeight - 4 - 4) / lineHeight;
        } else {
            raceImageWidth = raceImage.getWidth() / 4;
            rowsPerPage = (getHeight2() - titleHeight - 4 - raceImage.getHeight() - 4) / lineHeight;
        }
    }

    /**
     * Switches pages. It loads that page's images, sizes the list area, resets selection and
     * scroll, rebuilds title and items, and chooses whether to play the reveal.
     */
    private void setState(int newState) {
        try {
            // Image load failures are swallowed and leave the previous image in place. Later code
            // that reads the logo height therefore relies on an earlier successful load.
            switch (newState) {
                case 2:
                    logoImage = Image.createImage("/splash1.png");
                    break;

                case 4:
                    logoImage = Image.createImage("/splash2.png");
                    break;

                case 5:
                    logoImage = Image.createImage("/ff3logo.png");
                    carImage = Image.createImage("/menucar.png");
                    girlImage = Image.createImage("/menugirl.png");
                    break;

                case 6:
                    logoImage = Image.createImage("/ff3logo.png");
                    tickImage = Image.createImage("/greentick.png");
                    if (carImage == null) {
                        carImage = Image.createImage("/menucar.png");
                        girlImage = Image.createImage("/menugirl.png");
                    }
                    break;

                case 21:
                    logoImage = Image.createImage("/ff3logo.png");
                    idleTime = 0;
                    titleHeight = Res.fontHeight() + 1;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
        // List geometry is computed only for states above 4. The main menu leaves room for the
        // logo and the other pages for one text line. `buildMenuItems` below reads `listHeight`.
        if (newState != 0 && newState != 1 && newState != 2 && newState != 3 && newState != 4) {
            if (newState == 6 || newState == 0) {
                listHeight = getHeight2() - logoImage.getHeight() - Res.fontHeight() - 1 - 1 - 4;
                listTop = 1 + logoImage.getHeight();
            } else {
                listHeight = getHeight2() - Res.fontHeight() - Res.fontHeight() - 1 - 1 - 4;
                listTop = 1 + Res.fontHeight();
            }
        }
        // Remembering the old state lets text pages return through `setState(previousState)`.
        previousState = state;
        state = newState;
        drawCount = 0;
        highlightVisible = false;
        selectedIndex = 0;
        scrollOffset = 0;
        buildTitle();
        buildMenuItems();
        stateTimer = 0;
        // `&&` binds tighter than `||`, so only state 52 needs `previousState == 52`. The start-up
        // pages and a re-entered tab page skip the reveal and accept keys at once.
        if (state == 0 || state == 2 || state == 3 || state == 4 || state == 5 || state == 1 || state == 52 && previousState == 52) {
            subState = 3;
            drawCount = visibleCount;
            highlightVisible = true;
        } else {
            subState = 0;
        }
        // Restarts the 30-frame count used by the splash states.
        frameCounter = 0;
    }

    /**
     * Sets the header text for the new state and leaves null for pages without one. Each formatted
     * title fills `Res.formatArgs[0]` right before `formatString`, because that array is shared
     * scratch space.
     */
    private void buildTitle() {
        title = null;
        switch (state) {
            case 6:
                title = Res.getString(Res.STR_GAME_TITLE);
                break;

            case 7:
                title = Res.getString(Res.STR_MORE);
                break;

            case 8:
                title = Res.getString(Res.STR_ABOUT);
                break;

            case 9:
                title = Res.getString(Res.STR_OPTIONS);
                break;

            case 10:
                title = Res.getString(Res.STR_EXIT);
                break;

            case 11:
                title = Res.getString(Res.STR_CAREER);
                break;

            case 12:
                title = Res.getString(Res.STR_SINGLE_RACE);
                break;

            case 13:
                title = midlet.gameData.getRaceTitle(selectedRace);
                break;

            case 14:
                title = Res.getString(Res.STR_HELP);
                break;

            case 15:
                title = Res.getString(Res.STR_SCORING);
                break;

            case 16:
                // Track 7 gets a fixed heading. Otherwise a race whose status is 2 shows its time
                // in the heading.
                if (raceTrack == 7) {
                    title = Res.getString(Res.STR_RACE_OVER);
                } else if (midlet.gameData.getRaceStatus(selectedRace) == 2) {
                    Res.formatArgs[0] = Res.formatTime(raceTime);
                    title = Res.formatString(Res.getString(Res.STR_RACE_TIME), Res.formatArgs);
                } else {
                    title = Res.getString(Res.STR_RACE_RESULT);
                }
                break;

            case 17:
                title = Res.getString(Res.STR_LANGUAGE);
                break;

            case 18:
                title = Res.getString(Res.STR_NEW_CAREER);
                break;

            case 19:
                title = Res.getString(Res.STR_TUTORIAL);
                break;

            case 20:
                title = Res.getString(Res.STR_STATS);
                break;

            case 21:
                title = Res.getString(Res.STR_INTRO);
                break;

            case 22:
                title = Res.getString(Res.STR_TRACKS);
                break;

            case 23:
                title = Res.getString(Res.STR_CHALLENGES);
                break;

            case 24:
                title = Res.getString(Res.STR_CONTROLS);
                break;

            case 48:
                title = Res.getString(Res.STR_CHEATS);
                break;

            case 49:
                title = Res.getString(Res.STR_CARS);
                break;

            case 50:
                title = Res.getString(Res.STR_TIPS);
                break;

            case 51:
                title = Res.getString(Res.STR_CREDITS);
                break;

            case 52:
                // The tab page puts the tab name on the left and a one-based page number on the
                // right. Example: `tabIndex` 0 shows page 1.
                title = Res.tabTitle(tabIndex);
                Res.formatArgs[0] = Integer.toString(tabIndex + 1);
                subtitle = Res.formatString(Res.getString(Res.STR_PAGE), Res.formatArgs);
                break;

            case 53:
                title = Res.getString(Res.STR_EXTRAS);
                break;

            default:
                break;
        }
    }

    /**
     * Fills `menuItems` (and `descriptionLines` for dialogs and results) for the new state. It
     * then derives `maxVisibleRows` and `visibleCount` from `listHeight`.
     */
    private void buildMenuItems() {
        menuItems = null;
        descriptionLines = null;
        switch (state) {
            case 0:
            case 17:
                // Five languages, each shown by field 0. Other code passes field 1 to
                // `setLanguage` and shows fields 2 and 3 in the footer.
                menuItems = new String[5];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = Res.languageField(i, 0);
                }
                break;

            case 1:
                menuItems = Res.wrapTextWithFont(Res.getString(Res.STR_WELCOME), Res.font, getWidth() - 10);
                break;

            case 6:
                // Seven entries are always present: play, challenges, new career, single race,
                // options, more and exit. Continue, extras and bonus are added when available.
                // Example: a saved game plus an extras link gives 9.
                int count = 7;
                if (midlet.hasBonusItem()) {
                    count++;
                }
                if (midlet.gameData.hasSavedGame) {
                    count++;
                }
                if (midlet.extrasLink != null) {
                    count++;
                }
                menuItems = new String[count];
                int idx = 0;
                menuItems[idx++] = Res.getString(Res.STR_PLAY);
                menuItems[idx++] = Res.getString(Res.STR_CHALLENGES);
                if (midlet.gameData.hasSavedGame) {
                    menuItems[idx++] = Res.getString(Res.STR_CONTINUE_CAREER);
                    menuItems[idx++] = Res.getString(Res.STR_NEW_CAREER);
                } else {
                    menuItems[idx++] = Res.getString(Res.STR_NEW_CAREER);
                }
                menuItems[idx++] = Res.getString(Res.STR_SINGLE_RACE);
                if (midlet.extrasLink != null) {
                    menuItems[idx++] = Res.getString(Res.STR_EXTRAS);
                }
                if (midlet.hasBonusItem()) {
                    menuItems[idx++] = Res.getString(Res.STR_BONUS);
                }
                menuItems[idx++] = Res.getString(Res.STR_OPTIONS);
                menuItems[idx++] = Res.getString(Res.STR_MORE);
                // The last slot is filled without incrementing, since `count` was sized to end
                // exactly here.
                menuItems[idx] = Res.getString(Res.STR_EXIT);
                break;

            case 7:
                menuItems = new String[]{Res.getString(Res.STR_SCORING), Res.getString(Res.STR_HELP), Res.getString(Res.STR_CONTROLS), Res.getString(Res.STR_ABOUT), Res.getString(Res.STR_TIPS), Res.getString(Res.STR_CREDITS)};
                break;

            case 9:
                // Four options are always present. Sound is added first when `fullVersion` is set,
                // and language last when the tutorial is not done, matching the counted size.
                int optionCount = 4;
                if (!midlet.tutorialDone) {
                    optionCount++;
                }
                if (midlet.fullVersion) {
                    optionCount++;
                }
                menuItems = new String[optionCount];
                int j = 0;
                if (midlet.fullVersion) {
                    menuItems[j++] = Res.getString(Res.STR_SOUND);
                }
                menuItems[j++] = Res.getString(Res.STR_VIBRATION);
                menuItems[j++] = Res.getString(Res.STR_SHOW_HINTS);
                menuItems[j++] = Res.getString(Res.STR_DIFFICULTY);
                menuItems[j++] = Res.getString(Res.STR_UNITS);
                if (!midlet.tutorialDone) {
                    menuItems[j] = Res.getString(Res.STR_LANGUAGE);
                }
                break;

            case 10:
                // No comes first, so the default selection 0 is the safe answer.
                menuItems = new String[]{Res.getString(Res.STR_NO), Res.getString(Res.STR_YES)};
                descriptionLines = Res.wrapText(Res.getString(Res.STR_EXIT_CONFIRM), getWidth() - 10);
                break;

            case 11:
                menuItems = new String[]{Res.getString(Res.STR_RACES), Res.getString(Res.STR_CONTINUE), Res.getString(Res.STR_STATS)};
                break;

            case 12:
                menuItems = midlet.gameData.getModeNames();
                break;

            case 13:
                menuItems = Res.wrapText(midlet.gameData.getRaceDescription(selectedRace), getWidth() - 10);
                break;

            case 14:
                menuItems = savedLines;
                break;

            // Results text is joined with " \n " and wrapped. A doubled separator leaves a blank
            // line before the total. Status selects position, time or score lines, and track 7
            // selects the track-7 variants.
            case 16:
                infoText = Res.carName(midlet.gameData.carId);
                int status = midlet.gameData.getRaceStatus(selectedRace);
                StringBuffer sb = new StringBuffer();
                switch (status) {
                    case 0:
                        if (raceTrack == 7) {
                            Res.formatArgs[0] = Res.formatTime(raceTime);
                            sb.append(Res.formatString(Res.getString(Res.STR_RACE_TIME), Res.formatArgs));
                            sb.append(" \n ");
                            Res.formatArgs[0] = Integer.toString(raceReward);
                            sb.append(Res.formatString(Res.getString(Res.STR_REWARD_LINE), Res.formatArgs));
                            sb.append(" \n ");
                            sb.append(" \n ");
                            Res.formatArgs[0] = Integer.toString(midlet.gameData.totalScore);
                            sb.append(Res.formatString(Res.getString(Res.STR_TOTAL_LINE), Res.formatArgs));
                            descriptionLines = Res.wrapText(sb.toString(), getWidth() - 10);
                        } else {
                            Res.formatArgs[0] = Res.formatTime(raceTime);
                            sb.append(Res.formatString(Res.getString(Res.STR_RACE_TIME), Res.formatArgs));
                            sb.append(" \n ");
                            sb.append(Res.getString(Res.STR_NOT_QUALIFIED));
                            sb.append(" \n ");
                            sb.append(" \n ");
                            Res.formatArgs[0] = Integer.toString(midlet.gameData.totalScore);
                            sb.append(Res.formatString(Res.getString(Res.STR_TOTAL_LINE), Res.formatArgs));
                            descriptionLines = Res.wrapText(sb.toString(), getWidth() - 10);
                        }
                        break;

                    case 1:
                        Res.formatArgs[0] = Integer.toString(midlet.gameData.getPosition(selectedRace));
                        sb.append(Res.formatString(Res.getString(Res.STR_POSITION_LINE), Res.formatArgs));
                        sb.append(" \n ");
                        Res.formatArgs[0] = Integer.toString(raceReward);
                        sb.append(Res.formatString(Res.getString(Res.STR_REWARD_LINE), Res.formatArgs));
                        sb.append(" \n ");
                        sb.append(" \n ");
                        Res.formatArgs[0] = Integer.toString(midlet.gameData.totalScore);
                        sb.append(Res.formatString(Res.getString(Res.STR_TOTAL_LINE), Res.formatArgs));
                        descriptionLines = Res.wrapText(sb.toString(), getWidth() - 10);
                        break;

                    case 2:
                        if (raceTrack == 7) {
                            // Race 11 gets its own completion text on track 7.
                            if (selectedRace == 11) {
                                sb.append(Res.getString(Res.STR_GAME_COMPLETED));
                            } else {
                                sb.append(Res.getString(Res.STR_COMPLETED));
                            }
                            sb.append(" \n ");
                            Res.formatArgs[0] = Integer.toString(raceScore);
                            sb.append(Res.formatString(Res.getString(Res.STR_SCORE_LINE), Res.formatArgs));
                            sb.append(" \n ");
                            Res.formatArgs[0] = Integer.toString(raceReward);
                            sb.append(Res.formatString(Res.getString(Res.STR_REWARD_LINE), Res.formatArgs));
                            sb.append(" \n ");
                            Res.formatArgs[0] = Integer.toString(midlet.gameData.totalScore);
                            sb.append(Res.formatString(Res.getString(Res.STR_TOTAL_LINE), Res.formatArgs));
                            descriptionLines = Res.wrapText(sb.toString(), getWidth() - 10);
                        } else {
                            Res.formatArgs[0] = Integer.toString(raceScore);
                            sb.append(Res.formatString(Res.getString(Res.STR_SCORE_LINE), Res.formatArgs));
                            sb.append(" \n ");
                            Res.formatArgs[0] = Integer.toString(raceReward);
                            sb.append(Res.formatString(Res.getString(Res.STR_REWARD_LINE), Res.formatArgs));
                            sb.append(" \n ");
                            sb.append(" \n ");
                            Res.formatArgs[0] = Integer.toString(midlet.gameData.totalScore);
                            sb.append(Res.formatString(Res.getString(Res.STR_TOTAL_LINE), Res.formatArgs));
                            descriptionLines = Res.wrapText(sb.toString(), getWidth() - 10);
                        }
                        break;

                    default:
                        break;
                }
                if (raceTrack == 7) {
                    menuItems = new String[]{Res.getString(Res.STR_RACE_LIST), Res.getString(Res.STR_CONTINUE)};
                } else {
                    menuItems = new String[]{Res.getString(Res.STR_RACE_LIST), Res.getString(Res.STR_CONTINUE)};
                }
                break;

            case 18:
                menuItems = new String[]{Res.getString(Res.STR_NO), Res.getString(Res.STR_YES)};
                descriptionLines = Res.wrapText(Res.getString(Res.STR_OVERWRITE_CONFIRM), getWidth() - 10);
                break;

            case 19:
                menuItems = Res.wrapText(Res.getString(Res.STR_TUTORIAL_TEXT), getWidth() - 10);
                break;

            case 20:
                String speedText;
                // Top speed is scaled by the km/h or mph factor to match `useKmh`, then labelled
                // with the matching unit string.
                Res.formatArgs[0] = Integer.toString(midlet.useKmh ? FixedMath.toInt(FixedMath.mul(midlet.gameData.topSpeed, Res.KMH_FACTOR)) : FixedMath.toInt(FixedMath.mul(midlet.gameData.topSpeed, Res.MPH_FACTOR)));
                speedText = Res.formatString(Res.getString(midlet.useKmh ? Res.STR_SPEED_KMH : Res.STR_SPEED_MPH), Res.formatArgs);
                // Six label/value pairs, read two at a time by the stats scrolling and drawing
                // code.
                menuItems = new String[]{Res.getString(Res.STR_STAT_POINTS), Integer.toString(midlet.gameData.totalScore), Res.getString(Res.STR_STAT_CAR), Res.carName(midlet.gameData.carId),
                    Res.getString(Res.STR_STAT_RACES), Integer.toString(midlet.gameData.racesRun), Res.getString(Res.STR_STAT_TIME), Res.formatTime(midlet.gameData.getBestTime()), Res.getString(Res.STR_STAT_SPEED), speedText, Res.getString(Res.STR_STAT_LEVEL), Integer.toString(midlet.gameData.playerLevel)};
                break;

            case 21:
                menuItems = Res.wrapText(Res.getString(Res.STR_INTRO_TEXT), getWidth() - 10);
                break;

            case 22:
                menuItems = new String[midlet.gameData.getTrackCount()];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = midlet.gameData.getTrackName(i);
                }
                break;

            case 23:
                menuItems = midlet.gameData.getGarageItems();
                break;

            // The cheat text names the value the toggle will switch to, which is the negation of
            // the current setting.
            case 48:
                switch (cheatIndex) {
                    case 0:
                        boolean fastOn = !midlet.fastMode;
                        Res.formatArgs[0] = Res.getString(fastOn ? Res.STR_ON : Res.STR_OFF);
                        menuItems = Res.wrapText(Res.formatString(Res.getString(Res.STR_FAST_MODE_INFO), Res.formatArgs), getWidth() - 10);
                        break;

                    case 1:
                        menuItems = Res.wrapText(Res.getString(Res.STR_HUD_INFO), getWidth() - 10);
                        break;

                    case 2:
                        boolean invertOn = !midlet.invertY;
                        Res.formatArgs[0] = Res.getString(invertOn ? Res.STR_ON : Res.STR_OFF);
                        menuItems = Res.wrapText(Res.formatString(Res.getString(Res.STR_INVERT_INFO), Res.formatArgs), getWidth() - 10);
                        break;

                    case 3:
                        menuItems = Res.wrapText(Res.getString(Res.STR_AUTO_SAVE_INFO), getWidth() - 10);
                        break;

                    case 4:
                        boolean tiltOn = !midlet.tiltControl;
                        Res.formatArgs[0] = Res.getString(tiltOn ? Res.STR_ON : Res.STR_OFF);
                        menuItems = Res.wrapText(Res.formatString(Res.getString(Res.STR_TILT_INFO), Res.formatArgs), getWidth() - 10);
                        break;

                    default:
                        break;
                }
                break;

            case 49:
                menuItems = midlet.gameData.getCarNames();
                break;

            case 52:
                menuItems = midlet.gameData.getTabItems(tabIndex);
                // Runs after `setState` has zeroed `selectedIndex`, so unless `unlockedRace` is -3
                // the last entry stays preselected.
                if (midlet.gameData.unlockedRace != -3) {
                    selectedIndex = menuItems.length - 1;
                }
                break;

            case 53:
                menuItems = new String[]{Res.getString(Res.STR_NO), Res.getString(Res.STR_YES)};
                descriptionLines = Res.wrapText(Res.getString(Res.STR_EXTRAS_CONFIRM), getWidth() - 10);
                break;

            default:
                break;
        }
        // The subtracted bar height matches `drawRaceBar`'s inset plus notch. Rows are font height
        // plus 3 (plus 0 on the More page), minus two spare rows. Example: list 150 on a 176x208
        // screen with font 14 gives (150 - 22) / 17 - 2 = 5.
        int barHeight = getHeight2() / 60;
        int notchWidth = getWidth() / 9;
        maxVisibleRows = (listHeight - (barHeight + notchWidth)) / (Res.fontHeight() + (state == 7 ? 0 : 3)) - 2;
        if (menuItems != null) {
            // When `menuItems` is null, `visibleCount` keeps its value. That is why text pages set
            // it before calling `setState`.
            if (state == 20) {
                visibleCount = Math.min(maxVisibleRows, menuItems.length / 2);
            } else {
                visibleCount = Math.min(maxVisibleRows, menuItems.length);
            }
        }
    }

    /**
     * Draws localized soft-key labels by string id in the bottom corners. -1 leaves a corner
     * empty, and `reverseKeys` swaps the two sides.
     */
    private void drawSideButtons(Graphics g, int leftKey, int rightKey) {
        if (midlet.reverseKeys) {
            int tmp = leftKey;
            leftKey = rightKey;
            rightKey = tmp;
        }
        if (leftKey != -1) {
            Res.drawText(g, Res.getString(leftKey), 2, getHeight2() - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightKey != -1) {
            Res.drawText(g, Res.getString(rightKey), getWidth() - 2, getHeight2() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Same corner placement and side swap as `drawSideButtons`, but with ready strings, where null
     * leaves a corner empty.
     */
    private void drawSideLabels(Graphics g, String leftText, String rightText) {
        if (midlet.reverseKeys) {
            String tmp = leftText;
            leftText = rightText;
            rightText = tmp;
        }
        if (leftText != null) {
            Res.drawText(g, leftText, 2, getHeight2() - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightText != null) {
            Res.drawText(g, rightText, getWidth() - 2, getHeight2() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Uses the plain font in black, for the white language page, instead of `Res.drawText`.
     */
    private void drawSideTexts(Graphics g, String leftText, String rightText) {
        if (midlet.reverseKeys) {
            String tmp = leftText;
            leftText = rightText;
            rightText = tmp;
        }
        g.setFont(Res.font);
        g.setColor(0);
        if (leftText != null) {
            g.drawString(leftText, 2, getHeight2() - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightText != null) {
            g.drawString(rightText, getWidth() - 2, getHeight2() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Chooses the soft-key labels for each page. States not listed, such as the splashes and
     * loading, get none.
     */
    private void drawFooter(Graphics g) {
        switch (state) {
            case 0:
                // The language page shows the highlighted language's own field-2 text, so the hint
                // appears in that language.
                drawSideTexts(g, Res.languageField(selectedIndex, 2), null);
                break;

            case 6:
                drawSideButtons(g, Res.STR_SELECT, Res.STR_EXIT);
                break;

            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 18:
            case 22:
            case 23:
            case 49:
            case 53:
                drawSideButtons(g, Res.STR_SELECT, Res.STR_BACK);
                break;

            case 8:
            case 14:
            case 15:
            case 24:
            case 50:
            case 51:
                drawSideButtons(g, Res.STR_SELECT, -1);
                break;

            case 16:
                drawSideButtons(g, Res.STR_SELECT, -1);
                break;

            case 17:
                drawSideLabels(g, Res.languageField(selectedIndex, 2), Res.languageField(selectedIndex, 3));
                break;

            case 19:
            case 48:
                drawSideButtons(g, Res.STR_SELECT, -1);
                break;

            case 20:
                drawSideButtons(g, Res.STR_SELECT, -1);
                break;

            case 21:
                drawSideButtons(g, Res.STR_YES, Res.STR_NO);
                break;

            // Select is offered only when the tab is available, matching the check in
            // `activateSelected`.
            case 52:
                if (midlet.gameData.isTabAvailable(tabIndex)) {
                    drawSideButtons(g, Res.STR_SELECT, Res.STR_BACK);
                } else {
                    drawSideButtons(g, -1, Res.STR_BACK);
                }
                break;

            default:
                break;
        }
    }

    /**
     * White screen with a black strip 15 pixels high at the bottom, a red fill inside it, and the
     * splash logo centred.
     */
    private void drawLoadingBar(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight2());
        g.setColor(0);
        g.fillRect(0, getHeight2() - 15, getWidth(), 15);
        g.setColor(0);
        g.drawLine(0, getHeight2() - 15, getWidth(), getHeight2() - 15);
        g.drawLine(0, getHeight2() - 1, getWidth(), getHeight2() - 1);
        // progress is shownProgress percent of the screen width
        int barWidth = FixedMath.toInt(FixedMath.mul(FixedMath.div(FixedMath.fromInt(getWidth()), 409600), FixedMath.fromInt(shownProgress)));
        g.setColor(0xFF3333);
        // The fill starts one pixel inside the strip. Example: width 176 at 50 percent gives an 88
        // pixel bar.
        g.fillRect(0, getHeight2() - 14, barWidth, 13);
        if (logoImage != null) {
            g.drawImage(logoImage, getWidth() / 2, getHeight2() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Advances the reveal: 0 (blank) becomes 1 after `FADE_TIME`, 1 (band opening) becomes 2 or 3
     * after `SLIDE_TIME`, and 2 shows rows until all are visible. The busy animation keeps running
     * in 2 and 3.
     */
    private void updateTransition(int deltaTime) {
        stateTimer += deltaTime;
        // The busy animation area matches the main menu list area and reads the logo height, so
        // these pages rely on a logo loaded earlier.
        int busyHeight = getHeight2() - logoImage.getHeight() - Res.fontHeight() - 1 - 1 - 4;
        int busyTop = 1 + logoImage.getHeight();
        switch (subState) {
            case 0:
                if (stateTimer > FADE_TIME) {
                    subState = 1;
                    stateTimer = 0;
                }
                break;

            case 1:
                if (stateTimer > SLIDE_TIME) {
                    // Dialogs and results, which have description text, show all rows at once
                    // instead of one by one.
                    if (descriptionLines != null && descriptionLines.length > 0) {
                        drawCount = visibleCount;
                        highlightVisible = true;
                        subState = 3;
                    } else {
                        subState = 2;
                    }
                    stateTimer = 0;
                }
                break;

            case 2:
                // Rows shown is the elapsed time divided by the per-row time. Example: 2.5 row
                // intervals show 2 rows, and the count is capped at `visibleCount` when the reveal
                // ends.
                drawCount = FixedMath.toInt(FixedMath.div(stateTimer, ROW_REVEAL_TIME));
                if (drawCount >= visibleCount) {
                    drawCount = visibleCount;
                    highlightVisible = true;
                    subState = 3;
                }
                Res.updateBusy(deltaTime, getWidth(), busyTop, busyHeight);
                break;

            case 3:
                Res.updateBusy(deltaTime, getWidth(), busyTop, busyHeight);
                break;

            default:
                break;
        }
    }

    /**
     * Paints list pages in this order: header or logo, the band growing from the list centre, the
     * 3D view where used, black masks above and below, decorations, and finally the page content.
     */
    private void drawMenuScreen(Graphics g) {
        int rowStep = Res.fontHeight() + 3;
        int bandHeight = 0;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight2());
        // The car-choice page paints the 3D scene first, full screen, so the black masks below
        // leave it visible only inside the band.
        if (state == 49) {
            renderer.paint(g);
        }
        int top;
        if (state != 6 && state != 0) {
            if (title != null) {
                if (state == 52) {
                    Res.drawText(g, title, 1, 1, Graphics.TOP | Graphics.LEFT);
                    Res.drawText(g, subtitle, getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
                } else {
                    Res.drawText(g, title, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
                }
                top = 1 + (Res.fontHeight() + 2);
            } else {
                top = 1 + (Res.fontHeight() + 2);
            }
        } else {
            g.drawImage(logoImage, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            top = 1 + (logoImage.getHeight() + 2);
        }
        // The band height scales with slide progress. Example: halfway through `SLIDE_TIME` with
        // `listHeight` 150 gives a band of 75.
        if (subState == 1) {
            bandHeight = FixedMath.toInt(FixedMath.mul(FixedMath.div(stateTimer, SLIDE_TIME), FixedMath.fromInt(listHeight)));
        } else if (subState == 2 || subState == 3) {
            bandHeight = listHeight;
        }
        int bandCenter = top + bandHeight / 2;
        int bandColor = 0xEEBB00;
        // Once the band is taller than an eighth of the list it turns darker and gains edge lines
        // and the bar decoration.
        boolean wideBand = bandHeight > listHeight / 8;
        if (wideBand) {
            bandColor = 0x774400;
        }
        if (subState == 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight2());
            return;
        }
        // The band is centred on the middle of the list area and opens outward in both directions.
        int bandTop = top + listHeight / 2 - bandHeight / 2;
        int bandBottom = bandTop + bandHeight;
        if (state == 49) {
            g.fillRect(0, 0, getWidth(), bandTop);
            if (state == 6) {
                g.drawImage(logoImage, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            } else if (title != null) {
                Res.drawText(g, title, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            }
            g.fillRect(0, bandBottom, getWidth(), getHeight2() - bandBottom);
        } else if (isMenuState()) {
            g.setColor(bandColor);
            g.fillRect(0, bandTop, getWidth(), bandHeight);
            if (subState >= 2) {
                Res.drawBusy(g);
            }
            renderer.paint(g);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), bandTop);
            if (state == 6) {
                g.drawImage(logoImage, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            } else if (title != null) {
                Res.drawText(g, title, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            }
            g.fillRect(0, bandBottom, getWidth(), getHeight2() - bandBottom);
        } else {
            g.setColor(bandColor);
            g.fillRect(0, bandTop, getWidth(), bandHeight);
        }
        if (subState >= 2 && state != 49 && !isMenuState()) {
            Res.drawBusy(g);
        }
        if (wideBand) {
            g.setColor(0xEEBB00);
            g.drawLine(0, bandTop, getWidth(), bandTop);
            g.drawLine(0, bandBottom, getWidth(), bandBottom);
            g.setColor(0xAA6622);
            drawRaceBar(g, bandTop, bandBottom, 2);
        }
        // The car and figure art is overlaid on the intro prompt, the language page and the career
        // page.
        if (state == 21 || state == 0 || state == 11) {
            g.drawImage(carImage, getWidth() / 2, getHeight2() / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(girlImage, getWidth() / 2, getHeight2() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (state == 49) {
            if (rebuilding) {
                g.setColor(0);
                int stripY = getHeight2() / 2 - Res.fontHeight() / 2;
                g.fillRect(0, stripY, getWidth(), Res.fontHeight());
                Res.drawText(g, Res.getString(Res.STR_LOADING), getWidth() / 2, stripY, Graphics.HCENTER | Graphics.TOP);
            }
            if (subState == 3) {
                // The car name sits just above the lower bar decoration, offset by the same inset
                // and notch that `drawRaceBar` uses.
                int labelY = bandBottom - getHeight2() / 60 - getWidth() / 9;
                Res.drawText(g, midlet.gameData.getCarLabel(midlet.selectedCar), getWidth() / 2, labelY, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        switch (state) {
            case 0:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 22:
            case 23:
            case 52:
            case 53:
                if (menuItems != null && drawCount > 0) {
                    // A tab whose first item is the locked text gets no highlight, so nothing
                    // looks selectable.
                    if (state == 52 && menuItems[0].equals(Res.getString(Res.STR_LOCKED))) {
                        highlightVisible = false;
                    }
                    if (state == 16 && infoText != null) {
                        Res.drawText(g, infoText, getWidth() - 1, top + 6, Graphics.TOP | Graphics.RIGHT);
                    }
                    // Centres the rows (plus description lines) on the band. Example with no
                    // description: `bandCenter` 100, 5 rows of 17 gives top = 100 - 42 = 58.
                    if (menuItems != null && drawCount > 0) {
                        if (state == 16) {
                            top = bandCenter - (descriptionLines.length * Res.fontHeight() + visibleCount * rowStep) / 2;
                        } else if (descriptionLines != null && descriptionLines.length > 0) {
                            top = bandCenter - ((descriptionLines.length + 1) * Res.fontHeight() + visibleCount * rowStep) / 2;
                        } else {
                            top = bandCenter - visibleCount * rowStep / 2;
                        }
                    }
                    if (descriptionLines != null && descriptionLines.length > 0) {
                        for (int line = 0; line < descriptionLines.length; line++) {
                            Res.drawText(g, descriptionLines[line], getWidth() / 2, top, Graphics.HCENTER | Graphics.TOP);
                            top += Res.fontHeight();
                        }
                        // The results page puts a 2 pixel gap after its text. Other pages leave a
                        // blank line.
                        if (state == 16) {
                            top += 2;
                        } else {
                            top += Res.fontHeight();
                        }
                    }
                    for (int row = 0; row < drawCount; row++) {
                        // The absolute item is the window start plus the row. The modulo keeps the
                        // index inside the array.
                        int item = (scrollOffset + row) % menuItems.length;
                        String text = menuItems[item];
                        // Option rows show the label from `midlet.getOptionLabel` instead of the
                        // bare name. The language page is excluded.
                        if (state != 0 && (menuItems[item].equals(Res.getString(Res.STR_SOUND)) || menuItems[item].equals(Res.getString(Res.STR_MUSIC)) || menuItems[item].equals(Res.getString(Res.STR_SHOW_HINTS)) || menuItems[item].equals(Res.getString(Res.STR_DIFFICULTY)) || menuItems[item].equals(Res.getString(Res.STR_UNITS)) || menuItems[item].equals(Res.getString(Res.STR_VIBRATION)))) {
                            text = midlet.getOptionLabel(menuItems[item]);
                        }
                        int tickX = 0;
                        int highlightWidth = getWidth();
                        int textX;
                        // Main-menu rows are left-aligned at x 5 with a highlight fitted to the
                        // text. Other pages centre the text, and their highlight starts at x 0 and
                        // uses `highlightWidth`.
                        if (!isMenuState()) {
                            textX = (getWidth() - Res.wrapWidth(text)) / 2;
                        } else {
                            textX = 5;
                            highlightWidth = Res.wrapWidth(text) + 8;
                        }

                        int highlightX = textX - 4;
                        // Unlocked challenges get a tick before the text, which shifts the text
                        // and widens the highlight.
                        if (state == 23 && midlet.gameData.isUnlocked(item)) {
                            tickX = textX;
                            textX += tickImage.getWidth() + 4;
                            highlightWidth += tickImage.getWidth() + 4;
                        }
                        // The highlight compares the window-relative row with `selectedIndex`, and
                        // only after the reveal has set `highlightVisible`.
                        if (row == selectedIndex && highlightVisible) {
                            g.setColor(0xAA8844);
                            if (isMenuState()) {
                                g.fillRect(highlightX, top, highlightWidth, Res.fontHeight());
                            } else {
                                g.fillRect(0, top, highlightWidth, Res.fontHeight());
                            }
                        }
                        if (state == 23 && midlet.gameData.isUnlocked(item)) {
                            g.drawImage(tickImage, tickX, top, Graphics.TOP | Graphics.LEFT);
                        }
                        Res.drawText(g, text, textX, top, Graphics.TOP | Graphics.LEFT);
                        top += rowStep;
                    }
                    int arrowX = getWidth() / 2;
                    // On the main menu the scroll arrows are centred over the widest left-aligned
                    // item. Other pages use the screen centre.
                    if (isMenuState()) {
                        int widest = 0;
                        for (int i = 0; i < menuItems.length; i++) {
                            int itemWidth;
                            if ((itemWidth = Res.wrapWidth(menuItems[i]) + 8) > widest) {
                                widest = itemWidth;
                            }
                        }
                        arrowX = widest / 2;
                    }
                    if (state == 52) {
                        drawLeftArrow(g);
                        drawRightArrow(g);
                    }
                    // Arrows appear only when the list is longer than the window: up once
                    // scrolled, down while items remain below.
                    if (visibleCount < menuItems.length) {
                        if (scrollOffset > 0) {
                            Res.drawUpArrow(g, arrowX, listTop + 6);
                        }
                        if (menuItems.length - scrollOffset > visibleCount) {
                            Res.drawDownArrow(g, arrowX, listTop + listHeight - 2);
                        }
                    }
                    return;
                }
                break;

            case 8:
            case 15:
            case 24:
            case 50:
            case 51:
                // Text pages draw `drawCount` lines starting at `selectedIndex`, centred on the
                // band. The page indicator has size minus visible plus one positions. Example: 12
                // lines with 5 visible give 8.
                if (menuItemList != null && drawCount > 0) {
                    int lineY = bandCenter - visibleCount * Res.fontHeight() / 2;
                    for (int row = 0; row < drawCount; row++) {
                        Res.drawText(g, (String) menuItemList.elementAt(selectedIndex + row), 5, lineY, Graphics.TOP | Graphics.LEFT);
                        lineY += Res.fontHeight();
                    }
                    if (menuItemList.size() > visibleCount) {
                        Res.drawPageIndicator(g, menuItemList.size() - visibleCount + 1, selectedIndex, getWidth() / 2, listTop + 6, listTop + listHeight - 2);
                        return;
                    }
                }
                break;

            case 14:
            case 19:
            case 21:
            case 48:
                int anchorX = Graphics.LEFT;
                int textLeft = 5;
                // The intro prompt centres its lines. The other text pages left-align at x 5.
                if (state == 21) {
                    anchorX = Graphics.HCENTER;
                    textLeft = getWidth() / 2;
                }
                if (menuItems != null && drawCount > 0) {
                    int lineY = bandCenter - visibleCount * Res.fontHeight() / 2;
                    for (int row = 0; row < drawCount; row++) {
                        Res.drawText(g, menuItems[selectedIndex + row], textLeft, lineY, Graphics.TOP | anchorX);
                        lineY += Res.fontHeight();
                    }
                    if (menuItems.length > visibleCount) {
                        Res.drawPageIndicator(g, menuItems.length - visibleCount + 1, selectedIndex, getWidth() / 2, listTop + 6, listTop + listHeight - 2);
                        return;
                    }
                }
                break;

            case 20:
                if (menuItems != null && drawCount > 0) {
                    int lineY = bandCenter - visibleCount * Res.fontHeight() / 2;
                    for (int row = 0; row < drawCount; row++) {
                        // Each row reads one pair: the label goes at the left edge and the value
                        // at the right. Example: `selectedIndex` 1, row 0 reads items 2 and 3.
                        int pair = selectedIndex * 2 + row * 2;
                        Res.drawText(g, menuItems[pair], 2, lineY, Graphics.TOP | Graphics.LEFT);
                        Res.drawText(g, menuItems[pair + 1], getWidth() - 2, lineY, Graphics.TOP | Graphics.RIGHT);
                        lineY += Res.fontHeight();
                    }
                    if (menuItems.length / 2 > visibleCount) {
                        Res.drawPageIndicator(g, menuItems.length / 2 - visibleCount + 1, selectedIndex, getWidth() / 2, listTop + 6, listTop + listHeight - 2);
                        return;
                    }
                }
                break;

            case 49:
                // Car arrows appear only after the reveal: left when a previous car exists, right
                // when `getCarCount` has more.
                int arrowY = getHeight2() / 2;
                if (subState == 3) {
                    g.setColor(0xffffff);
                    if (midlet.selectedCar > 0) {
                        g.fillTriangle(1, arrowY, 6, arrowY + 5, 6, arrowY - 5);
                    }
                    if (midlet.selectedCar + 1 < midlet.gameData.getCarCount()) {
                        g.fillTriangle(getWidth() - 1, arrowY, getWidth() - 1 - 5, arrowY + 5, getWidth() - 1 - 5, arrowY - 5);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the angled frame lines inside a band. The top line steps down between notches `x` and
     * `x + 1`, and the bottom line steps up near the right edge. Example: width 176 gives notch
     * 19, so with x 2 the top step runs from 38 to 57. The car-choice page fills these areas
     * solid, and the main menu keeps the bottom line straight.
     */
    private void drawRaceBar(Graphics g, int top, int bottom, int x) {
        int inset = getHeight2() / 60;
        int notch = getWidth() / 9;
        if (state == 49) {
            g.setColor(0x774400);
            g.fillRect(0, top + 1, notch * x, inset + notch - 1);
            g.fillRect(0, top + 1, getWidth(), inset - 1);
            g.fillTriangle(notch * x, top + inset, notch * x, top + inset + notch, notch * (x + 1), top + inset);
        }
        g.setColor(0xAA6622);
        g.drawLine(notch * (x + 1), top + inset, getWidth(), top + inset);
        g.drawLine(0, top + inset + notch, notch * x, top + inset + notch);
        g.drawLine(notch * x, top + inset + notch, notch * (x + 1), top + inset);
        if (state == 49) {
            g.setColor(0x774400);
            g.fillRect(0, bottom - inset, getWidth(), inset);
            g.fillRect(getWidth() - notch * 2, bottom - inset - notch, notch * 2, inset + notch);
            g.fillTriangle(getWidth() - notch * 3, bottom - inset, getWidth() - notch * 2, bottom - inset, getWidth() - notch * 2, bottom - inset - notch);
        }
        g.setColor(0xAA6622);
        if (state == 6) {
            g.drawLine(0, bottom - inset, getWidth(), bottom - inset);
        } else {
            g.drawLine(0, bottom - inset, getWidth() - notch * 3, bottom - inset);
            g.drawLine(getWidth() - notch * 2, bottom - inset - notch, getWidth(), bottom - inset - notch);
            g.drawLine(getWidth() - notch * 3, bottom - inset, getWidth() - notch * 2, bottom - inset - notch);
        }
    }

    /**
     * Marks that the tab page can be cycled to the left.
     */
    private void drawLeftArrow(Graphics g) {
        int centerY = getHeight2() / 2;
        g.setColor(0xEEBB00);
        g.fillTriangle(1, centerY, 6, centerY - 5, 6, centerY + 5);
    }

    /**
     * Marks that the tab page can be cycled to the right.
     */
    private void drawRightArrow(Graphics g) {
        int centerY = getHeight2() / 2;
        int right = getWidth() - 1;
        g.setColor(0xEEBB00);
        g.fillTriangle(right, centerY, right - 5, centerY - 5, right - 5, centerY + 5);
    }

    /**
     * Race description page: a dark panel framed by `drawRaceBar`, a header strip sliding in from
     * the right with the race title, then the race's portrait frame and wrapped description lines.
     */
    private void drawRaceScreen(Graphics g) {
        int panelHeight = getHeight2() - Res.fontHeight() - 1;
        int slideWidth = 0;
        int fh = Res.fontHeight();
        int rowStep = Res.fontHeight() + 3;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight2());
        g.setColor(0x333322);
        g.fillRect(0, 0, getWidth(), panelHeight);
        g.setColor(0xBB9900);
        drawRaceBar(g, 0, panelHeight, 2);
        // Content starts below the bar decoration (inset plus notch) plus a 4 pixel margin.
        int top = 0 + (getHeight2() / 60 + getWidth() / 9 + 4);
        if (subState == 1) {
            slideWidth = FixedMath.toInt(FixedMath.mul(FixedMath.div(stateTimer, SLIDE_TIME), FixedMath.fromInt(getWidth())));
        } else if (subState == 2 || subState == 3) {
            slideWidth = getWidth();
        }
        int headerCenter;
        if (raceImage == null) {
            headerCenter = top + 16;
        } else {
            headerCenter = top + raceImage.getHeight() / 2;
        }
        if (subState >= 1) {
            g.setColor(0x667777);
            // The strip is a 1 pixel line, a 2 pixel gap, a font-high band holding the title, and
            // another line, all as wide as the slide so far.
            int lineY = headerCenter - fh / 2 - 2 - 1;
            g.fillRect(getWidth() - slideWidth, lineY, slideWidth, 1);
            lineY += 3;
            g.fillRect(getWidth() - slideWidth, lineY, slideWidth, fh);
            // The title appears only once the strip has fully slid in.
            if (subState > 1) {
                int textX = 4 + raceImageWidth + 4;
                Res.drawHeader(g, title, textX, lineY);
            }
            g.fillRect(getWidth() - slideWidth, lineY + (fh + 2), slideWidth, 1);
        }
        if (subState > 1) {
            switch (state) {
                case 13:
                    if (raceImage != null) {
                        // raceImage is a strip of frames, clip to the race's frame
                        g.setClip(4, top, raceImageWidth, raceImage.getHeight());
                        // Shifting the strip left by frame times width puts the chosen frame at x
                        // 4 inside the clip. Example: frame 2 with width 40 draws at x -76.
                        g.drawImage(raceImage, 4 - midlet.gameData.getRaceFrame(selectedRace) * raceImageWidth, top, Graphics.TOP | Graphics.LEFT);
                        // Restores the full-screen clip so later drawing is not cut off.
                        g.setClip(0, 0, getWidth(), getHeight2());
                        top += raceImage.getHeight() + 4;
                    } else {
                        top += 32;
                    }
                    // Draws up to `rowsPerPage` lines starting at `selectedIndex`. The scroll
                    // clamp in `updateFrame` keeps `selectedIndex` plus row inside the array.
                    for (int row = 0; row < Math.min(menuItems.length, rowsPerPage); row++) {
                        int item = selectedIndex + row;
                        Res.drawText(g, menuItems[item], 4, top, Graphics.TOP | Graphics.LEFT);
                        top += rowStep;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only the main menu counts, which enables the left-aligned list, the spinning 3D node and the
     * small viewport masking.
     */
    private boolean isMenuState() {
        switch (state) {
            case 6:
                return true;

            default:
                return false;
        }
    }

    /**
     * Layer 2 sits at the right edge and ends 6 pixels plus a font height above the bottom, clear
     * of the footer. Example on 176x208 with font 14: 79x69 at (97, 119).
     */
    private int getViewX(int layer) {
        if (layer == 2) {
            return getWidth() - getViewWidth(layer);
        }
        return 0;
    }

    private int getViewY(int layer) {
        if (layer == 2) {
            return getHeight2() - Res.fontHeight() - 1 - 1 - 4 - getViewHeight(layer);
        }
        return 0;
    }

    private int getViewWidth(int layer) {
        if (layer == 2) {
            return getWidth() * 45 / 100;
        }
        // Any layer other than 2 fills the whole screen.
        return getWidth();
    }

    private int getViewHeight(int layer) {
        if (layer == 2) {
            return getHeight2() / 3;
        }
        return getHeight2();
    }

    /**
     * Text line pitch for the race description layout: font height plus 2.
     */
    private void computeLineHeight() {
        lineHeight = Res.fontHeight() + 2;
    }

    /**
     * Runs on the loader thread. `startGame` may report progress through `setProgress`. The state
     * switch holds the canvas's monitor, so code synchronizing on the same canvas cannot
     * interleave with it.
     */
    private void runLoader() {
        midlet.startGame();
        computeLineHeight();
        loadRaceImages();
        loaderThread = null;
        synchronized (canvas) {
            setState(3);
        }
    }

    /**
     * For lists longer than the window, the highlight moves up first and the window then scrolls,
     * stopping at the top. Shorter lists wrap to the last row.
     */
    private void scrollUp() {
        if (menuItems.length > visibleCount) {
            if (--selectedIndex < 0) {
                selectedIndex = 0;
                if (--scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        } else if (--selectedIndex < 0) {
            selectedIndex = visibleCount - 1;
        }
    }

    /**
     * Example: 9 items with 5 visible. The highlight stops at row 4 and the window then scrolls up
     * to offset 4, showing items 4 to 8. Shorter lists wrap back to row 0.
     */
    private void scrollDown() {
        if (menuItems.length > visibleCount) {
            if (++selectedIndex >= visibleCount) {
                selectedIndex = visibleCount - 1;
                if (++scrollOffset > menuItems.length - visibleCount) {
                    scrollOffset = menuItems.length - visibleCount;
                }
            }
        } else if (++selectedIndex >= visibleCount) {
            selectedIndex = 0;
        }
    }

    /**
     * Acts on the highlighted item of the current page. It returns true for actions after which
     * `updateFrame` must stop handling this frame: handoffs, quitting, and the language and intro
     * answers.
     */
    private boolean activateSelected() {
        int idx = 0;
        if (menuItems != null) {
            // The absolute item combines the window start and the highlighted row, the same way
            // the rows are drawn.
            idx = (scrollOffset + selectedIndex) % menuItems.length;
        }
        boolean switched = false;
        switch (state) {
            case 0:
                midlet.setLanguage(Res.languageField(selectedIndex, 1));
                switched = true;
                setState(1);
                break;

            case 6:
                // Items are matched by comparing against the same localized strings they were
                // built from, so the order of entries does not matter.
                if (menuItems[idx].equals(Res.getString(Res.STR_SINGLE_RACE))) {
                    setState(12);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_CHALLENGES))) {
                    setState(23);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_PLAY))) {
                    // Play hands the whole screen over to the race given by
                    // `gameData.getRaceId()`.
                    running = false;
                    exiting = true;
                    repaint3();
                    flushRepaint();
                    midlet.showScreen(midlet.gameData.getRaceId(), true);
                    switched = true;
                } else if (menuItems[idx].equals(Res.getString(Res.STR_CONTINUE_CAREER))) {
                    setState(11);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_NEW_CAREER))) {
                    // Starting a new career asks for confirmation only when a saved game would be
                    // overwritten.
                    if (midlet.gameData.hasSavedGame) {
                        setState(18);
                    } else {
                        midlet.gameData.hasSavedGame = true;
                        setState(11);
                    }
                } else if (menuItems[idx].equals(Res.getString(Res.STR_EXIT))) {
                    setState(10);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_OPTIONS))) {
                    setState(9);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_MORE))) {
                    setState(7);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_EXTRAS))) {
                    setState(53);
                }
                break;

            case 7:
                if (menuItems[idx].equals(Res.getString(Res.STR_HELP))) {
                    setState(14);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_CONTROLS))) {
                    // Each text page builds its wrapped lines and `visibleCount` before
                    // `setState`, because `buildMenuItems` leaves both untouched for these states.
                    menuItemList = Res.buildList(getWidth() - 10, Res.getString(Res.STR_CONTROLS_TEXT));
                    visibleCount = Math.min(maxVisibleRows, menuItemList.size());
                    setState(24);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_SCORING))) {
                    Res.formatArgs[0] = Integer.toString(25000);
                    String formatted = Res.formatString(Res.getString(Res.STR_SCORING_TEXT), Res.formatArgs);
                    menuItemList = Res.buildList(getWidth() - 10, formatted);
                    visibleCount = Math.min(maxVisibleRows, menuItemList.size());
                    setState(15);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_ABOUT))) {
                    menuItemList = Res.buildList(getWidth() - 10, Res.getString(Res.STR_ABOUT_TEXT));
                    // Inserting at index 0 in reverse gives the order: wrapped game title lines,
                    // then the language text, then a blank line, then the about text.
                    menuItemList.insertElementAt("", 0);
                    menuItemList.insertElementAt(midlet.getLanguage(), 0);
                    String[] wrapped = Res.wrapText(Res.getString(Res.STR_GAME_TITLE), getWidth() - 10);
                    for (int j = wrapped.length - 1; j >= 0; j--) {
                        menuItemList.insertElementAt(wrapped[j], 0);
                    }
                    visibleCount = Math.min(maxVisibleRows, menuItemList.size());
                    setState(8);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_TIPS))) {
                    menuItemList = Res.buildList(getWidth() - 10, Res.getString(Res.STR_TIPS_TEXT));
                    visibleCount = Math.min(maxVisibleRows, menuItemList.size());
                    setState(50);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_CREDITS))) {
                    menuItemList = Res.buildList(getWidth() - 10, Res.getString(Res.STR_CREDITS_TEXT));
                    visibleCount = Math.min(maxVisibleRows, menuItemList.size());
                    setState(51);
                }
                break;

            case 8:
            case 14:
            case 15:
            case 24:
            case 50:
            case 51:
                // Text pages return to the page they came from, which is whatever `previousState`
                // `setState` recorded on entry.
                setState(previousState);
                break;

            case 9:
                if (menuItems[idx].equals(Res.getString(Res.STR_SOUND))) {
                    // The sound option flips sound and music together.
                    midlet.setSoundOn(!midlet.soundOn);
                    midlet.setMusicOn(!midlet.musicOn);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_VIBRATION))) {
                    midlet.setVibration(!midlet.vibration);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_SHOW_HINTS))) {
                    midlet.gameData.showHints = !midlet.gameData.showHints;
                } else if (menuItems[idx].equals(Res.getString(Res.STR_UNITS))) {
                    midlet.useKmh = !midlet.useKmh;
                } else if (menuItems[idx].equals(Res.getString(Res.STR_DIFFICULTY))) {
                    // Difficulty alternates between 2 and 3. Any other value becomes 2.
                    if (midlet.skillLevel == 2) {
                        midlet.skillLevel = 3;
                    } else {
                        midlet.skillLevel = 2;
                    }
                } else if (menuItems[idx].equals(Res.getString(Res.STR_LANGUAGE))) {
                    setState(17);
                }
                break;

            case 10:
                if (menuItems[idx].equals(Res.getString(Res.STR_YES))) {
                    midlet.quit();
                    switched = true;
                    running = false;
                } else if (menuItems[idx].equals(Res.getString(Res.STR_NO))) {
                    goBack();
                }
                break;

            case 11:
                if (menuItems[idx].equals(Res.getString(Res.STR_CONTINUE))) {
                    running = false;
                    midlet.startRace(showHints);
                    switched = true;
                } else if (menuItems[idx].equals(Res.getString(Res.STR_STATS))) {
                    setState(20);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_RACES))) {
                    tabIndex = midlet.gameData.getCurrentTab();
                    setState(52);
                }
                break;

            case 12:
                if (menuItems[idx].equals(Res.getString(Res.STR_MODE_FIRST))) {
                    selectedMode = 0;
                    setState(22);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_MODE_THIRD))) {
                    selectedMode = 2;
                    setState(22);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_MODE_SECOND))) {
                    selectedMode = 1;
                    setState(22);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_MODE_FOURTH))) {
                    selectedMode = 3;
                    setState(22);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_MODE_FIFTH))) {
                    selectedMode = 4;
                    setState(22);
                }
                break;

            case 13:
                running = false;
                exiting = true;
                repaint3();
                flushRepaint();
                midlet.showScreen(selectedRace, false);
                switched = true;
                break;

            case 16:
                if (menuItems[idx].equals(Res.getString(Res.STR_RACE_LIST))) {
                    tabIndex = midlet.gameData.getCurrentTab();
                    setState(52);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_NEXT_RACE))) {
                    tabIndex = midlet.gameData.getCurrentTab();
                    setState(52);
                } else if (menuItems[idx].equals(Res.getString(Res.STR_CONTINUE))) {
                    running = false;
                    midlet.startRace(showHints);
                    switched = true;
                }
                break;

            case 17:
                // Applies the chosen language, rebuilds the help text in it, and returns to
                // options. `setState` rebuilds all strings there.
                midlet.setLanguage(Res.languageField(idx, 1));
                savedLines = canvas.buildHelpLines(getWidth() - 10);
                setState(9);
                break;

            case 18:
                if (menuItems[idx].equals(Res.getString(Res.STR_YES))) {
                    // Resets the career and refreshes the renderer's car parts and colours before
                    // opening the career page.
                    midlet.gameData.resetProgress();
                    renderer.updatePartVisibility(midlet.gameData.partState);
                    renderer.setCarTexture(0, midlet.selectedCar, midlet.gameData.baseColors, midlet.gameData.overlayColors);
                    midlet.gameData.hasSavedGame = true;
                    setState(11);
                } else {
                    setState(6);
                }
                break;

            case 19:
                setState(16);
                break;

            case 20:
                setState(previousState);
                break;

            case 21:
                midlet.answerSoundPrompt(true);
                switched = true;
                setState(6);
                break;

            case 22:
                // With more than one car, the backdrop switches to the full-screen layer for the
                // car choice. Otherwise the race starts directly with the first car.
                if (midlet.gameData.getCarCount() > 1) {
                    selectedTrack = idx;
                    renderer.unloadScene(layerMode);
                    layerMode = 3;
                    renderer.loadScene(layerMode, getViewX(layerMode), getViewY(layerMode), getViewWidth(layerMode), getViewHeight(layerMode), 0);
                    setState(49);
                } else {
                    selectedTrack = idx;
                    running = false;
                    exiting = true;
                    repaint3();
                    flushRepaint();
                    midlet.showScreen(midlet.gameData.getDetailId(selectedMode, selectedTrack), false);
                    switched = true;
                }
                break;

            case 23:
                running = false;
                exiting = true;
                repaint3();
                flushRepaint();
                midlet.showScreen(midlet.gameData.getDetailScreen(idx), false);
                switched = true;
                break;

            case 48:
                switch (cheatIndex) {
                    case 0:
                        midlet.setFastMode(!midlet.fastMode);
                        break;

                    case 1:
                        midlet.setShowHud(!midlet.showHud);
                        break;

                    case 2:
                        midlet.invertY = !midlet.invertY;
                        break;

                    case 3:
                        midlet.setAutoSave(!midlet.autoSave);
                        break;

                    case 4:
                        midlet.setTiltControl(!midlet.tiltControl);
                        break;

                    default:
                        break;
                }
                // After any cheat toggle the main menu is rebuilt, so combos can be entered again.
                setState(6);
                break;

            case 49:
                running = false;
                exiting = true;
                repaint3();
                flushRepaint();
                midlet.showScreen(midlet.gameData.getDetailId(selectedMode, selectedTrack), false);
                switched = true;
                break;

            case 52:
                // Nothing happens on an unavailable tab, matching the footer that hides Select
                // there.
                if (midlet.gameData.isTabAvailable(tabIndex)) {
                    selectedRace = midlet.gameData.getSelectionId(tabIndex, idx);
                    setState(13);
                }
                break;

            case 53:
                if (menuItems[idx].equals(Res.getString(Res.STR_YES))) {
                    // The loading overlay is painted before `launchLink`. The screen keeps running
                    // afterwards.
                    showLoading = true;
                    repaint3();
                    flushRepaint();
                    midlet.launchLink();
                } else if (menuItems[idx].equals(Res.getString(Res.STR_NO))) {
                    goBack();
                }
                break;

            default:
                break;
        }
        return switched;
    }

    /**
     * Moves to the parent page of the current state. Only the language page and the intro prompt
     * return true. For other states `updateFrame` goes on to run navigation for the new state.
     */
    private boolean goBack() {
        boolean switched = false;
        switch (state) {
            case 6:
                setState(10);
                break;

            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 53:
                setState(6);
                break;

            case 13:
                setState(52);
                break;

            case 17:
                switched = true;
                setState(9);
                break;

            case 18:
                setState(6);
                break;

            case 21:
                midlet.answerSoundPrompt(false);
                switched = true;
                setState(6);
                break;

            case 22:
                setState(12);
                break;

            case 23:
                setState(6);
                break;

            case 49:
                // Leaving the car choice resets the car and restores the small backdrop layer
                // before returning to the track list.
                midlet.selectedCar = 0;
                renderer.unloadScene(layerMode);
                layerMode = 2;
                renderer.loadScene(layerMode, getViewX(layerMode), getViewY(layerMode), getViewWidth(layerMode), getViewHeight(layerMode), 0);
                setState(22);
                break;

            case 52:
                setState(11);
                break;

            default:
                break;
        }
        return switched;
    }
}
