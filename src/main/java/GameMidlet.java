import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: starts the game, runs the frame loop, keeps the settings
 * and routes between the menu, the garage and the races
 */
public final class GameMidlet extends MIDlet implements Runnable
{
    // application property holding the Extras link
    public static final String LINK_PROPERTY = "Extras-Link";

    /**
     * Record name shared by saveSettings and loadSettings.
     */
    private static final String STORE_NAME = "settings";

    // shortest frame, milliseconds
    private static final int FRAME_TIME = 50;

    public GameScreen gameScreen;

    public M3G3DManager manager;

    public SoundManager soundManager;

    public GameData gameData;

    // the saved settings record, null on the first run
    public byte[] savedSettings;

    // frames per second in fixed point, shown by the frame-rate cheat
    public int frameRate;

    // the race being run, its track and the car chosen for a single race
    public int slot;

    public int selectedTrack;

    public int selectedCar;

    public int difficulty;

    // link of the Extras item, from the application property
    public String extrasLink;

    // purchase state: only a completed purchase sets it
    public boolean fullVersion;

    public boolean tutorialDone;

    public boolean soundOn;

    public boolean musicOn;

    public boolean vibration;

    public boolean useKmh;

    public int skillLevel;

    public boolean reverseKeys;

    public boolean fastMode;

    public boolean showHud;

    public boolean invertY;

    public boolean autoSave;

    public boolean tiltControl;

    private String language;

    private GameScreen2 currentScene;

    private Thread loop;

    private volatile boolean running;

    private volatile boolean paused;

    /**
     * First-run defaults. loadSettings overwrites each field it reads from a stored record.
     */
    public GameMidlet()
    {
        language = "en";
        vibration = true;
        useKmh = true;
        skillLevel = 2;
        showHud = true;
    }

    //===========================================
    // MIDlet life cycle
    //===========================================

    public final void startApp()
    {
        // Cleared on every start, including a resume after pauseApp.
        paused = false;
        if(gameScreen != null)
        {
            // resumed: the canvas is still current; setting it again hides it, and its hideNotify pauses the game
            return;
        }
        extrasLink = getAppProperty(LINK_PROPERTY);
        // Strings are loaded after the settings, because the stored language decides which file is
        // read.
        loadSettings();
        Res.loadStrings(language);
        gameData = new GameData();
        gameData.load();
        gameScreen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(gameScreen);
        MenuScreen menu = new MenuScreen(this, gameScreen, true);
        currentScene = menu;
        gameScreen.setScene(menu);
        // Set before the thread starts so that run does not fall straight out of its loop.
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public final void pauseApp()
    {
        // The frame loop keeps running while paused but skips scene updates.
        paused = true;
        saveChoices();
    }

    public final void destroyApp(boolean unconditional)
    {
        // The loop ends after its current sleep. Settings are saved before the canvas and renderer
        // are released.
        running = false;
        saveChoices();
        if(gameScreen != null)
        {
            gameScreen.release();
        }
        if(manager != null)
        {
            manager.release();
        }
    }

    // keeps the settings and the progress (nothing is chosen yet on a first run)
    private void saveChoices()
    {
        // savedSettings is non-null only once a settings record has been read or written. Until
        // saveSettings has run once, nothing is stored here.
        if(savedSettings != null)
        {
            saveSettings();
            saveProgress();
        }
    }

    /**
     * The frame loop: hands the frame time to the canvas in fixed-point seconds
     */
    public final void run()
    {
        long last = System.currentTimeMillis();
        while(running)
        {
            long now = System.currentTimeMillis();
            // last advances even while paused, so the first frame after a resume gets one loop's
            // time rather than the whole pause.
            int millis = (int) (now - last);
            last = now;
            // Two reads in the same millisecond give 0, which the division cannot take. A 50 ms
            // frame gives a rate of 20.
            if(millis > 0)
            {
                frameRate = FixedMath.div(FixedMath.fromInt(1000), FixedMath.fromInt(millis));
            }
            if(!paused && gameScreen != null)
            {
                gameScreen.update(seconds(millis));
            }
            long spent = System.currentTimeMillis() - now;
            try
            {
                // Sleeps out the rest of the 50 ms frame, but never less than 5 ms. An update of
                // 30 ms sleeps 20; one of 60 ms sleeps 5.
                Thread.sleep(Math.max(5, FRAME_TIME - spent));
            } catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * Frame time handed to a scene's first update
     */
    public final int getInitialDelta()
    {
        return seconds(FRAME_TIME);
    }

    // milliseconds as fixed-point seconds
    private static int seconds(int millis)
    {
        // 50 ms gives 0.05 seconds.
        return FixedMath.div(FixedMath.fromInt(millis), FixedMath.fromInt(1000));
    }

    /**
     * Loads what the game needs, on the menu's loader thread
     */
    public final void startGame()
    {
        // Only valid while the start-up menu is the current scene.
        MenuScreen menu = (MenuScreen) currentScene;
        menu.setProgress(10);
        soundManager = new SoundManager(this);
        // playSound also needs soundOn, so the music starts only when both are on.
        if(musicOn)
        {
            playSound(0);
        }
        menu.setProgress(40);
        manager = new M3G3DManager();
        manager.init(this, gameScreen.getWidth(), gameScreen.getHeight());
        menu.setProgress(90);
        menu.attachRenderer(manager);
        menu.setProgress(100);
    }

    //===========================================
    // Screens
    //===========================================

    /**
     * Opens the main menu, the garage or a race
     */
    public final void showScreen(int id, boolean fromPlay)
    {
        // showMenu does its own leaveScene.
        if(id == GameData.MENU)
        {
            showMenu();
            return;
        }
        // The old scene is released before the new one loads into the shared manager.
        leaveScene();
        if(id == GameData.GARAGE)
        {
            PuzzleScreen garage = new PuzzleScreen(this, gameScreen, manager);
            currentScene = garage;
            gameScreen.setScene(garage);
            garage.start();
            return;
        }
        // Any id other than MENU and GARAGE is a race slot. RaceScreen reads it in its
        // constructor, so it is set first.
        slot = id;
        RaceScreen race = new RaceScreen(this, gameScreen, manager);
        currentScene = race;
        gameScreen.setScene(race);
    }

    /**
     * Opens the main menu with the renderer attached
     */
    public final MenuScreen showMenu()
    {
        leaveScene();
        // Menus use the menu key mapping; a race turns race keys on again.
        gameScreen.setRaceKeys(false);
        MenuScreen menu = new MenuScreen(this, gameScreen, false);
        menu.attachRenderer(manager);
        currentScene = menu;
        gameScreen.setScene(menu);
        return menu;
    }

    // releases the scene being left
    private void leaveScene()
    {
        if(currentScene instanceof MenuScreen)
        {
            ((MenuScreen) currentScene).release();
        } else if(currentScene instanceof PuzzleScreen)
        {
            ((PuzzleScreen) currentScene).dispose();
        } else if(currentScene instanceof RaceScreen)
        {
            ((RaceScreen) currentScene).release();
        }
        // Cleared so that a second call releases nothing twice.
        currentScene = null;
    }

    /**
     * Starts the next career race
     */
    public final void startRace(boolean fromPlay)
    {
        // The race id goes through showScreen, so it must differ from GameData.MENU and
        // GameData.GARAGE.
        showScreen(gameData.getRaceId(), fromPlay);
    }

    /**
     * The garage is left: back to the challenges list
     */
    public final void onGarageClosed()
    {
        // Progress is stored before the garage scene is released.
        saveProgress();
        showMenu().openChallenges();
    }

    public final void quit()
    {
        // notifyDestroyed does not call destroyApp, so the clean-up runs here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Hands the Extras link to the platform, then ends the game
     */
    public final void launchLink()
    {
        try
        {
            platformRequest(extrasLink);
        } catch(Exception e)
        {
            logError("GameMidlet.launchLink(): " + e.toString());
        }
        // The game ends whether or not the request was accepted.
        quit();
    }

    public final void showError(String text)
    {
        gameScreen.showMessage(text);
    }

    public final void finishMessage()
    {
        quit();
    }

    public final void logError(String text)
    {
        System.err.println(text);
    }

    /**
     * True once every career race is won
     */
    public final boolean hasBonusItem()
    {
        return gameData.unlockedRace == -3;
    }

    //===========================================
    // Settings
    //===========================================

    /**
     * Sets the language by its code and loads its strings
     */
    public final void setLanguage(String code)
    {
        language = code;
        Res.loadStrings(code);
        // Writes the new code so that the next start loads the same strings.
        saveSettings();
    }

    public final String getLanguage()
    {
        return language;
    }

    /**
     * Answer of the sound prompt
     */
    public final void answerSoundPrompt(boolean on)
    {
        // soundOn is set first, because setMusicOn starts music through playSound, which needs it.
        soundOn = on;
        setMusicOn(on);
    }

    public final void setSoundOn(boolean on)
    {
        soundOn = on;
        // Turning sound off stops the music too. Turning it on does not restart it.
        if(!on)
        {
            stopSound();
        }
    }

    /**
     * Sound, music and vibration changes do not write the record themselves. pauseApp and
     * destroyApp save them once a record exists.
     */
    public final void setMusicOn(boolean on)
    {
        musicOn = on;
        if(on)
        {
            playSound(0);
        } else
        {
            stopSound();
        }
    }

    public final void setVibration(boolean on)
    {
        vibration = on;
        if(on)
        {
            // vibrate checks the flag, so it fires only when vibration is switched on.
            vibrate();
        }
    }

    public final void setFastMode(boolean on)
    {
        fastMode = on;
        saveSettings();
    }

    public final void setShowHud(boolean on)
    {
        showHud = on;
        saveSettings();
    }

    public final void setAutoSave(boolean on)
    {
        autoSave = on;
        saveSettings();
    }

    public final void setTiltControl(boolean on)
    {
        tiltControl = on;
        saveSettings();
    }

    /**
     * An option item with its current value
     */
    public final String getOptionLabel(String item)
    {
        // Items are matched by their text in the current language; an unmatched item reads as Off.
        // Difficulty shows Normal only for skill level 2 and Hard for any other. A result looks
        // like "Sound: On".
        boolean on = false;
        String value = null;
        if(item.equals(Res.getString(Res.STR_SOUND)))
        {
            on = soundOn;
        } else if(item.equals(Res.getString(Res.STR_MUSIC)))
        {
            on = musicOn;
        } else if(item.equals(Res.getString(Res.STR_SHOW_HINTS)))
        {
            on = gameData.showHints;
        } else if(item.equals(Res.getString(Res.STR_VIBRATION)))
        {
            on = vibration;
        } else if(item.equals(Res.getString(Res.STR_DIFFICULTY)))
        {
            value = Res.getString(skillLevel == 2 ? Res.STR_DIFFICULTY_NORMAL : Res.STR_DIFFICULTY_HARD);
        } else if(item.equals(Res.getString(Res.STR_UNITS)))
        {
            value = Res.getString(useKmh ? Res.STR_HUD_KMH : Res.STR_HUD_MPH);
        }
        if(value == null)
        {
            value = Res.getString(on ? Res.STR_ON : Res.STR_OFF);
        }
        return item + ": " + value;
    }

    public final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order must match loadSettings exactly; new fields go at the end.
            out.writeUTF(language);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibration);
            out.writeBoolean(useKmh);
            out.writeInt(skillLevel);
            out.writeBoolean(reverseKeys);
            out.writeBoolean(fastMode);
            out.writeBoolean(showHud);
            out.writeBoolean(invertY);
            out.writeBoolean(autoSave);
            out.writeBoolean(tiltControl);
            byte[] data = bytes.toByteArray();
            GameData.writeRecord(STORE_NAME, data);
            // Kept only after the record is written, so a failed write leaves the previous value.
            savedSettings = data;
        } catch(Exception e)
        {
        }
    }

    // reads the settings record into savedSettings and the settings
    private void loadSettings()
    {
        try
        {
            // No record leaves the constructor defaults in place.
            savedSettings = GameData.readRecord(STORE_NAME);
            if(savedSettings == null)
            {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedSettings));
            // A shorter record stops with an end-of-stream exception partway. Fields read so far
            // keep their stored values, the rest keep their defaults, and savedSettings stays set.
            language = in.readUTF();
            soundOn = in.readBoolean();
            musicOn = in.readBoolean();
            vibration = in.readBoolean();
            useKmh = in.readBoolean();
            skillLevel = in.readInt();
            reverseKeys = in.readBoolean();
            fastMode = in.readBoolean();
            showHud = in.readBoolean();
            invertY = in.readBoolean();
            autoSave = in.readBoolean();
            tiltControl = in.readBoolean();
        } catch(Exception e)
        {
        }
    }

    public final void saveProgress()
    {
        gameData.save();
    }

    //===========================================
    // Sound
    //===========================================

    /**
     * Plays a sound when sound is on
     */
    public final void playSound(int id)
    {
        // soundManager exists only after startGame, so sounds requested earlier are dropped.
        if(soundOn && soundManager != null)
        {
            soundManager.playSound(id);
        }
    }

    public final void stopSound()
    {
        if(soundManager != null)
        {
            soundManager.stopSound();
        }
    }

    public final void vibrate()
    {
        if(vibration && soundManager != null)
        {
            soundManager.vibrate();
        }
    }
}
