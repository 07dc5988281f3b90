import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that turns raw key events into a per-frame state of action bits (bits 0-13), an
 * any-key bit (0x8000) and a hold count (bits 16-20), tracks cheat and combo sequences, and draws
 * the current scene or a message.
 */
public final class GameScreen extends GameCanvas implements CommandListener {
  // last command chosen by the user
  private Command command;

  // wrapped lines of the message shown by showMessage
  private String[] messageLines;      
  
  // output graphics used for all drawing
  private Graphics graphics;
  
  // used to show frame rate
  private StringBuffer fpsText;
  
  // which keys were pressed by the user, the previous key, the key handling mode and the cheat code progress
  private int pressedKey, previousKey, layoutMode, cheatIndex;  

  // current state of the action bits, with the hold count in bits 16-20
  public int keyState;
  
  // screen size, may be overridden by setSize
  public int width, height;

  // key code used while no key is pressed
  private static final int KEY_NULL = -99999;

  // cheat mode keys
  private static final int[] cheatCode = { KEY_POUND, KEY_NUM2, KEY_NUM0, KEY_NUM0, KEY_NUM5 };
  /**
   * Sequences matched by updateCheatCodes; comboProgress and comboTriggered are sized 5 to match
   * these five rows.
   */
  private static final int[][] comboSequences = {
    { KEY_NUM1, KEY_NUM1, KEY_NUM2, KEY_NUM2, KEY_NUM3, KEY_NUM3, KEY_NUM2, KEY_NUM2, KEY_NUM1, KEY_NUM1 },
    { KEY_NUM3, KEY_NUM2, KEY_NUM1, KEY_NUM3, KEY_NUM2, KEY_NUM1, KEY_NUM3, KEY_NUM2, KEY_NUM1 },
    { KEY_NUM2, KEY_NUM2, KEY_NUM8, KEY_NUM8, KEY_NUM2, KEY_NUM8, KEY_NUM2, KEY_NUM8 },
    { KEY_NUM8, KEY_NUM8, KEY_NUM2, KEY_NUM2, KEY_NUM8, KEY_NUM2, KEY_NUM8, KEY_NUM2 },
    { KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM1, KEY_NUM2, KEY_NUM3 }
  };
  private int[] comboProgress;
  private boolean[] comboTriggered;

  // bit set in the key state while any key is pressed
  private final static int ANYKEY = 0x8000;  
  
  // true while the frame rate is shown
  private boolean showFps;
  
  // true if 0 is pressed
  public boolean zeroHeld;

  // key bindings per action: key codes, game actions and key state bits
  private int[][][] keyBindings;

  // system variables
  private GameScreen2 currentScene;
  private boolean widthSet, heightSet;
  private boolean showingMessage;
  private int[] menuOrder;
  
  // for performance testing
  private int frameCount;
  private long frameTimeTotal;
  
  private GameMidlet midlet;

  //===========================================
  // Constructors
  //===========================================

  // initialize system and basic graphics
  public GameScreen(GameMidlet midlet) {
    // false keeps key events flowing to keyPressed, keyReleased and keyRepeated, which this class
    // relies on.
    super(false);
    this.midlet = midlet;
    setFullScreenMode(true);
    
    // select the key handling mode and defaults
    pressedKey = KEY_NULL;
    layoutMode = 0;
    showFps = false;
    cheatIndex = 0;
    
    // prepare the frame rate text
    fpsText = new StringBuffer("fps: ");
  
    // reset data
    currentScene = null;
        
    // order of the action indexes shown in the controls help
    menuOrder = new int[] { 0, 2, 3, 1, 4, 6, 5, 12 };
    
    // show empty screen (white) until first frame is rendered
    repaint();
    // Forces the first paint now; with no scene set it fills the screen white.
    serviceRepaints();
    
    // read the actual screen size
    width = super.getWidth();
    widthSet = false;
    height = super.getHeight();
    heightSet = false;
    
    // fetch key bindings from file
    loadKeyBindings();
    
    // init cheating vars
    comboProgress = new int[5];
    for (int i = 0; i < comboProgress.length; i++) {
      comboProgress[i] = 0;
    }
    comboTriggered = new boolean[5];
    for (int i = 0; i < comboTriggered.length; i++) {
      comboTriggered[i] = false;
    }
  }
  
  /**
   * Drops references for the garbage collector; call only once the screen is no longer used.
   */
  public final void release() {
    currentScene = null;
    midlet = null;
    graphics = null;
    fpsText = null;
    keyBindings = null;
    command = null;
    messageLines = null;
    System.gc();
  }
  
  //===========================================
  // Drawing
  //===========================================
  
  // draw a centered message to the screen
  public final void drawMessage(Graphics graphics) {
    // clear screen
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, width, height);
    graphics.setFont(Res.font);

    // draw the message lines centered vertically
    graphics.setColor(0x000000);
    if (messageLines != null) {
      // Lines are spaced one pixel past the font height. With height 320, three lines and a
      // 15-pixel font: (320 - 3 * 16) / 2 = 136 for the first line.
      int y = (height - (messageLines.length * (Res.font.getHeight() + 1))) / 2;
      for (int i = 0; i < messageLines.length; i++) {
        graphics.drawString(messageLines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += Res.font.getHeight() + 1;
      }
    }
    
    graphics.drawString(Res.getString(Res.STR_PRESS_KEY), width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
  }

  // draw the current scene, or the message if one is shown
  public final void paint(Graphics graphics) {
    // Any failure while drawing is swallowed, leaving a partly drawn frame.
    try {
      // save device graphics
      this.graphics = graphics;

      // make sure using whole screen
      this.graphics.setClip(0, 0, width, height);

      // if showing a message, draw only that
      if (showingMessage) {
        drawMessage(this.graphics);
        return;
      }

      // fill background
      if (currentScene != null) {
        currentScene.paint(this.graphics);
      } else {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
      }
      
      // small debug info in corner of screen
      if (showFps) {
        this.graphics.setFont(Res.font);

        // frame rate
        this.graphics.setColor(0xffffff);
        this.graphics.fillRect(0, height - Res.font.getHeight(), width, Res.font.getHeight());
        this.graphics.setColor(0x000000);
        this.graphics.drawString(fpsText.toString(), 0, height, Graphics.BOTTOM | Graphics.LEFT);
      }
    } catch (Throwable e) {
    }
  }
  
  //===========================================
  // Notifiers
  //===========================================

  // clear key states and resume the current scene when the canvas is shown
  public final void showNotify() {
    try {
      // game system
      keyState = 0;
      // Cleared so a key held when the canvas was hidden does not stay pressed afterwards.
      pressedKey = KEY_NULL;
      previousKey = KEY_NULL;
      if (!showingMessage) {
        // resume the scene if it is not done
        if (currentScene != null && !currentScene.isDone()) {
          currentScene.resume();
        }
      }
    } catch (Throwable e) {
    }
  }

  // clear key states, save and pause when the canvas is hidden
  public final void hideNotify() {
    try {
      // game system
      keyState = 0;
      pressedKey = KEY_NULL;
      previousKey = KEY_NULL;
      if (!showingMessage) {
        // auto-save
        try {
          // Failures here are ignored so the scene and the app are still paused.
          midlet.saveSettings();
          midlet.stopSound();
        } catch (Exception e) {
        }
  
        // pause the game
        if (currentScene != null) {
          currentScene.pause();
        }
  
        // stop listening for commands
        setCommandListener(null);
  
        midlet.pauseApp();
      }
    } catch (Throwable e) {
    }
  }
  
  //===========================================
  // Game / Misc. Utilities
  //===========================================

  // per-frame update: reads the input, then updates the current scene
  public final synchronized void update(int delta) {
    try {
      // start frame timer for debugging performance
      long frameStart = 0;
      if (Res.debugTiming) {
        frameStart = System.currentTimeMillis();
      }

      // update cheat code and key state
      updateCheatCodes();
      updateKeyState();

      // if showing a message, finish it on keypress
      if (showingMessage) {
        // A key press or a chosen command ends the message and skips the scene update for this
        // frame.
        if (isAnyJustPressed()) {
          midlet.finishMessage();
          return;
        } else {
          // make sure the screen repaints properly
          repaint();
          serviceRepaints();
          return;
        }
      }

      // show FPS
      if (showFps) {
        fpsText.delete(0, fpsText.length());
        fpsText.append("fps: ");
        fpsText.append(FixedMath.fixedToString(midlet.frameRate));
      }

      if (currentScene != null) {
        currentScene.updateFrame(delta);
      }

      if (Res.debugTiming) {
        // Frames only count when timing was on at the start of this frame.
        if (frameStart != 0) {
          ++frameCount;
          frameTimeTotal += (System.currentTimeMillis() - frameStart);
        }
      }
    } catch (Throwable e) {
      // Any failure in a frame is shown as an error through the midlet instead of leaving the
      // loop.
      midlet.showError(e.toString());
    }
  }

  // wraps the fixed message text into messageLines and shows it; the argument is not used
  public final void showMessage(String message) {
    String s = Res.getString(Res.STR_ERROR_MESSAGE);
    messageLines = Res.wrapTextWithFont(s, Res.font, width);

    showingMessage = true;
  }

  // for this combo, return true if it has been triggered and flip the value
  public final boolean consumeCombo(int n) {
    // One-shot: a completed combo is reported once, then must be entered again.
    if (comboTriggered[n]) {
      comboTriggered[n] = false;
      return true;
    } else {
      return false;
    }
  }

  // true if the action has just been pressed this frame
  public final boolean isJustPressed(int action) {
    // The hold count is 0 only on the first frame after the low bits changed, so this is true once
    // per press.
    int previousCount = (keyState & 0x001f0000) >> 16;
    if (((keyState & action) > 0) && (previousCount == 0)) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isHeld(int action) {
    if ((keyState & action) > 0) {
      return true;
    } else {
      return false;
    }
  }
  
  public final boolean isAnyJustPressed() {
    return isJustPressed(ANYKEY);
  }
  
  public final boolean isAnyHeld() {
    return isHeld(ANYKEY);
  }
  
  // true on the first frame of a press and on every second frame after a short hold
  public final boolean isRepeatPressed(int action) {
    int previousCount = (keyState & 0x001f0000) >> 16;
    // With the count going 0, 1, 2, ... this is true on counts 0, 6, 8, 10, ... 30; after the wrap
    // from 31 to 5 the next true count is 6.
    if (((keyState & action) > 0) && (previousCount == 0 || previousCount >= 5 && (previousCount % 2 == 0))) {
      return true;
    } else {
      return false;
    }
  }
  
  // switches to another scene
  public final void setScene(GameScreen2 scene) {
    // pause the old scene
    if (currentScene != null) {
      currentScene.pause();
    }
    
    // set the new scene
    currentScene = scene;

    // run one update so the new scene sees the current input
    update(midlet.getInitialDelta());

    // start the new scene on an already-visible canvas
    if (currentScene != null && isShown()) {
      currentScene.resume();
    }

    repaint();
    serviceRepaints();
  }

  //===========================================
  // Event Handling
  //===========================================

  // capture all key events and record them to be processed later on update
  public final void keyPressed(int keyCode) {
    // Only one key is tracked: a new press replaces the previous one, and releasing any key clears
    // it.
    pressedKey = keyCode;
  }

  public final void keyReleased(int keyCode) {
    pressedKey = KEY_NULL;
  }

  public final void keyRepeated(int keyCode) {
    pressedKey = keyCode;
  }
  
  // switches the key handling between menu actions (false) and game actions (true)
  public final void setRaceKeys(boolean raceKeys) {
    if (raceKeys) {
      layoutMode = 1;
    } else {
      layoutMode = 0;
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Picked up as a key press by the next updateKeyState, then cleared there.
    this.command = command;
  }

  //===========================================
  // Overwritten
  //===========================================

  // screen size notifier; sizes forced by setSize are kept
  public final void sizeChanged(int width, int height) {
    // A size forced by setSize is kept when the device reports a new one.
    if (!widthSet) {
      this.width = width;
    }
    if (!heightSet) {
      this.height = height;
    }
  }

  // forces the screen size to a given width and height; -1 keeps the current value
  public final void setSize(int width, int height) {
    if (width != -1) {
      this.width = width;
      widthSet = true;
    }
    if (height != -1) {
      this.height = height;
      heightSet = true;
    }
  }

  // return the width of the screen; the canvas asks before the size is read
  public final int getWidth() {
    // The fields are 0 until the constructor body reads the size, so calls made before then fall
    // back to the canvas size.
    return width == 0 ? super.getWidth() : width;
  }

  // return the height of the screen
  public final int getHeight() {
    return height == 0 ? super.getHeight() : height;
  }

  // return the processed key state
  public final int getKeyStates() {
    return keyState;
  }
  
  //===========================================
  // Cheat code
  //===========================================
  
  // handle updating the cheat codes and cheats
  private void updateCheatCodes() {
    // Only a change of the pressed key counts, so holding or auto-repeating a key advances the
    // sequences once. Pressing the same key twice needs a release seen by an update in between; a
    // press and release within one frame is never seen.
    if (pressedKey != previousKey) {
      if (pressedKey != KEY_NULL) {
        // toggle the frame rate display when the cheat code is complete
        if (pressedKey == cheatCode[cheatIndex]) {
          ++cheatIndex;
          if (cheatIndex >= cheatCode.length) {
            cheatIndex = 0;
            showFps = !showFps;
          }
        } else {
          cheatIndex = 0;
        }
        // advance or reset each combo sequence
        for (int i = 0; i < comboSequences.length; i++) {
          // comboProgress[i] stays below the sequence length because it is reset to 0 on
          // completion.
          if (pressedKey == comboSequences[i][comboProgress[i]]) {
            ++comboProgress[i];
            if (comboProgress[i] >= comboSequences[i].length) {
              comboTriggered[i] = true;
              comboProgress[i] = 0; // can repeat as much as desired
            }
          } else {
            comboProgress[i] = 0;
            // A wrong key also drops a completed combo that consumeCombo has not yet taken.
            comboTriggered[i] = false;
          }
        }
      }
      previousKey = pressedKey;
    }    
  }

  //===========================================
  // Key Input
  //===========================================

  // builds the key state from the pressed key, its game action and the device key states; called once every frame
  private void updateKeyState() {

    // remember the previous key state
    int previousState = keyState;
    
    // game action of the pressed key
    int action = KEY_NULL;
    
    // Reads the device key state from the superclass; this class's own getKeyStates returns the
    // processed state instead.
    int pressedKeyStates = super.getKeyStates(); 

    if (pressedKey != KEY_NULL) {
      try {
        action = getGameAction(pressedKey);
      } catch (Exception e) {
      }
    }
    
    // The any-key bit is set by a key code, a game action, a device key state bit or a command
    // chosen since the last frame. Masking with 0x7FFF also drops the hold count, which is rebuilt
    // at the end.
    if (pressedKey == KEY_NULL && command == null && action == KEY_NULL && pressedKeyStates == 0) {
      keyState = (keyState & 0x7FFF);
    } else {
      keyState = (keyState | ANYKEY);
    }
    // A chosen command counts for one frame only.
    command = null;

    if (pressedKey == KEY_NUM0) {
      zeroHeld = true;
    } else {
      zeroHeld = false;
    } 

    // see which keys are being pressed per action, checking key codes, game actions and key state bits
    boolean actionClear = false;
    int controlType;

    // Menu mode (layoutMode 0) checks indexes 7-13 only. Race mode (layoutMode 1) checks 0-6, then
    // jumps from 7 to 11, so Menu_Fire and both softkeys are checked in both modes. Bits of
    // skipped actions are not touched here.
    for (int actionIndex = 0; actionIndex < 14; actionIndex++) {
      // menu mode skips the game actions, game mode skips the menu actions
      if (actionIndex == 0 && layoutMode == 0) {
        actionIndex += 7;
      } else if (actionIndex == 7 && layoutMode == 1) {
        actionIndex += 4;
      }

      // clear current key state for this action so it can be checked
      actionClear = true;
      // Indexes 5 and 6 map to 64 and 32 in actionBit, not in index order.
      int key = actionBit(actionIndex);
      for (controlType = 0; controlType < 3; ++controlType) {
        for (int i = 0; i < keyBindings[actionIndex][controlType].length; i++) {
          switch (controlType) {
            case 0:
              if (pressedKey == keyBindings[actionIndex][controlType][i]) {
                keyState |= key;
                actionClear = false;
              }
              break;

            case 1:
              // Game action and key state bindings are ignored while the pressed key code is -10;
              // only a key code binding can match it.
              if (action == keyBindings[actionIndex][controlType][i] && pressedKey != -10) {
                keyState |= key;
                actionClear = false;
              }
              break;

            case 2:
              if (((pressedKeyStates & keyBindings[actionIndex][controlType][i]) > 0) && pressedKey != -10) {
                keyState |= key;
                actionClear = false;
              }
              break;
          }  // switch ( controlType )
        }

      }  // for ( controlType )

      // ensure this action is unset if no keys were pressed
      if (actionClear) {
        // This also clears bits 16 and up; the hold count is rewritten below from previousState.
        keyState = keyState & (0xFFFF ^ key);
      }

    }    
    // swap the left and right softkey bits
    if ( midlet.reverseKeys ) {
      // Indexes 12 and 13 map to 4096 and 8192; when reverseKeys is set the two softkey bits trade
      // places after all bindings were read.
      boolean left = isHeld( 4096 );
      boolean right = isHeld( 8192 );
      // These masks also clear the hold count bits, which are rebuilt below.
      keyState &= 0xefff; // unset left softkey bit
      keyState &= 0xdfff; // unset right softkey bit
      if ( left ) {
        keyState |= 0x2000;
      }
      if ( right ) {
        keyState |= 0x1000;
      }
    }

    // number of successive frames the same keys are held
    int holdCount = 0;

    // count up while the keys stay the same, wrapping back to 5 after 31
    if ((keyState != 0) && ((keyState & 0xFFFF) == (previousState & 0xFFFF))) {
      // The count only carries over while the low 16 bits, including the any-key bit, are
      // unchanged from the last frame; any change, or an all-zero state, restarts it at 0. Holding
      // one key gives 0, 1, 2, ... 31, then 5, 6 and so on, so the count never overflows its 5
      // bits and never returns to 0 during a hold.
      holdCount = (previousState & 0x001F0000) >> 16;
      ++holdCount;
      if (holdCount > 31) {
        holdCount = 5;
      }
    }
    // The & binds tighter than the |, so this keeps the action and any-key bits and puts the hold
    // count into bits 16-20, replacing whatever count was there before.
    keyState = keyState & 0xFFFF | (holdCount << 16);
    
  }
  
  //===========================================
  // Key bindings
  //===========================================
  
  // reads the keymappings.txt file and converts the key names to the values used in the game
  private void loadKeyBindings() {
    keyBindings = new int[14][3][];
    for (int i = 0; i < 14; i++) {
      for (int j = 0; j < 3; j++) {
        keyBindings[i][j] = new int[0];
      }
    }

    // Each line reads "Action_Name: key; key; key". Every action name must be one known to
    // actionIndexOf. Reading stops at the first line without a colon, and a later line for the
    // same action replaces its earlier bindings. Actions not listed keep empty binding arrays, so
    // their bits are never set.
    String[] bindingLines = Res.readLines("/keymappings.txt");

    // read in "action: key; key" lines, assigning the keys to the appropriate tables
    int controlType;
    for (int i = 0; i < bindingLines.length; i++) {
      // current parsed keys
      int startWith;
      int terminateWith;
      int actionIndex = -1;
      Vector keys = new Vector();
      Vector actionKeys = new Vector();
      Vector cannedActionKeys = new Vector();

      String keyLine = bindingLines[i];

      // divider
      terminateWith = keyLine.indexOf(":");
      if (terminateWith == -1) {
        // stop reading at the first line without a divider
        return;
      }

      // skip the divider and the following space
      startWith = terminateWith + 2;

      // action index
      actionIndex = actionIndexOf(keyLine.substring(0, terminateWith));

      // fetch the bindings of this action; store according to type
      terminateWith = keyLine.indexOf(";", startWith);

      Vector currentKeyList;
      while (terminateWith != -1) {
        // Names are trimmed, so spaces around ';' are allowed; each name is sorted by
        // bindingTypeOf into key codes, game actions or key state bits.
        String keyName = keyLine.substring(startWith, terminateWith).trim();
        controlType = bindingTypeOf(keyName);
        if (controlType == 0) {
          currentKeyList = keys;
        } else if (controlType == 1) {
          currentKeyList = actionKeys;
        } else {
          currentKeyList = cannedActionKeys;
        }
        currentKeyList.addElement(keyName);
        startWith = terminateWith + 1;
        terminateWith = keyLine.indexOf(";", startWith);
        if (terminateWith == -1) {
          // skip the character after the last separator
          ++startWith;
        }
      }
      // final key
      String keyName = keyLine.substring(startWith, keyLine.length()).trim();
      controlType = bindingTypeOf(keyName);
      if (controlType == 0) {
        currentKeyList = keys;
      } else if (controlType == 1) {
        currentKeyList = actionKeys;
      } else {
        currentKeyList = cannedActionKeys;
      }
      currentKeyList.addElement(keyName);

      // all keys pushed onto vectors, so populate internal keyBindings now
      for (controlType = 0; controlType < 3; controlType++) {
        Vector bindings;
        if (controlType == 0) {
          bindings = keys;
        } else if (controlType == 1) {
          bindings = actionKeys;
        } else {
          bindings = cannedActionKeys;
        }
        // All three arrays are rebuilt, so an action with only key codes still gets empty game
        // action and key state arrays.
        keyBindings[actionIndex][controlType] = new int[bindings.size()];
        for (int j = 0; j < bindings.size(); j++) {
          keyBindings[actionIndex][controlType][j] = keyCodeFromName((String) bindings.elementAt(j));
        }
      }
    }
  }  
  
  // converts a key name from the mappings file into a key state bit, game action or key code
  private int keyCodeFromName(String keyName) {
    if (keyName.equals("UP_PRESSED")) {
      return UP_PRESSED;
    }
    if (keyName.equals("DOWN_PRESSED")) {
      return DOWN_PRESSED;
    }
    if (keyName.equals("LEFT_PRESSED")) {
      return LEFT_PRESSED;
    }
    if (keyName.equals("RIGHT_PRESSED")) {
      return RIGHT_PRESSED;
    }
    if (keyName.equals("FIRE_PRESSED")) {
      return FIRE_PRESSED;
    }
    if (keyName.equals("GAME_A_PRESSED")) {
      return GAME_A_PRESSED;
    }
    if (keyName.equals("GAME_B_PRESSED")) {
      return GAME_B_PRESSED;
    }
    if (keyName.equals("GAME_C_PRESSED")) {
      return GAME_C_PRESSED;
    }
    if (keyName.equals("GAME_D_PRESSED")) {
      return GAME_D_PRESSED;
    }
    if (keyName.equals("UP")) {
      return UP;
    }
    if (keyName.equals("DOWN")) {
      return DOWN;
    }
    if (keyName.equals("LEFT")) {
      return LEFT;
    }
    if (keyName.equals("RIGHT")) {
      return RIGHT;
    }
    if (keyName.equals("FIRE")) {
      return FIRE;
    }
    if (keyName.equals("GAME_A")) {
      return GAME_A;
    }
    if (keyName.equals("GAME_B")) {
      return GAME_B;
    }
    if (keyName.equals("GAME_C")) {
      return GAME_C;
    }
    if (keyName.equals("GAME_D")) {
      return GAME_D;
    }
    if (keyName.equals("KEY_NUM0")) {
      // These character values equal the Canvas KEY_NUM0-KEY_NUM9, KEY_STAR and KEY_POUND codes,
      // which is what getKeyLabel, cheatCode and keyPressed compare against.
      return '0';
    }
    if (keyName.equals("KEY_NUM1")) {
      return '1';
    }
    if (keyName.equals("KEY_NUM2")) {
      return '2';
    }
    if (keyName.equals("KEY_NUM3")) {
      return '3';
    }
    if (keyName.equals("KEY_NUM4")) {
      return '4';
    }
    if (keyName.equals("KEY_NUM5")) {
      return '5';
    }
    if (keyName.equals("KEY_NUM6")) {
      return '6';
    }
    if (keyName.equals("KEY_NUM7")) {
      return '7';
    }
    if (keyName.equals("KEY_NUM8")) {
      return '8';
    }
    if (keyName.equals("KEY_NUM9")) {
      return '9';
    }
    if (keyName.equals("KEY_STAR")) {
      return '*';
    }
    if (keyName.equals("KEY_POUND")) {
      return '#';
    }
    if (keyName.equals("KEY_SOFTKEY1")) {
      // -6 and -7 are the codes getKeyLabel names as the left and right softkey.
      return -6;
    }
    if (keyName.equals("KEY_SOFTKEY2")) {
      return -7;
    }
    // Unknown names become KEY_NULL.
    return KEY_NULL;
  }

  // returns the key state bit of an action index
  private int actionBit(int action) {
    switch (action) {
      case 0:
        return 1;
      case 1:
        return 2;
      case 2:
        return 4;
      case 3:
        return 8;
      case 4:
        return 16;
      case 5:
        return 64;
      case 6:
        return 32;
      case 7:
        return 128;
      case 8:
        return 256;
      case 9:
        return 512;
      case 10:
        return 1024;
      case 11:
        return 2048;
      case 12:
        return 4096;
      case 13:
        return 8192;
    }
    return 0;
  }

  // returns the binding type of a key name: 0 key code, 1 game action, 2 key state bit
  private int bindingTypeOf(String keyName) {
    if (keyName.equals("UP_PRESSED") || keyName.equals("DOWN_PRESSED") || keyName.equals("LEFT_PRESSED") || keyName.equals("RIGHT_PRESSED") || keyName.equals("FIRE_PRESSED") || keyName.equals("GAME_A_PRESSED") || keyName.equals("GAME_B_PRESSED") || keyName.equals("GAME_C_PRESSED") || keyName.equals("GAME_D_PRESSED")) {
      return 2;
    }
    if (keyName.equals("UP") || keyName.equals("DOWN") || keyName.equals("LEFT") || keyName.equals("RIGHT") || keyName.equals("FIRE") || keyName.equals("GAME_A") || keyName.equals("GAME_B") || keyName.equals("GAME_C") || keyName.equals("GAME_D")) {
      return 1;
    }
    return 0;
  }

  // used to find action index in keyBindings from names as strings
  private int actionIndexOf(String key) {
    if (key.equals("Game_Accelerate")) {
      return 0;
    }
    if (key.equals("Game_Brake")) {
      return 1;
    }
    if (key.equals("Game_Left")) {
      return 2;
    }
    if (key.equals("Game_Right")) {
      return 3;
    }
    if (key.equals("Game_NOS")) {
      return 4;
    }
    if (key.equals("Game_Look_Behind")) {
      return 5;
    }
    if (key.equals("Game_Toggle_View")) {
      return 6;
    }
    if (key.equals("Menu_Up")) {
      return 7;
    }
    if (key.equals("Menu_Down")) {
      return 8;
    }
    if (key.equals("Menu_Left")) {
      return 9;
    }
    if (key.equals("Menu_Right")) {
      return 10;
    }
    if (key.equals("Menu_Fire")) {
      return 11;
    }
    if (key.equals("Left_Softkey")) {
      return 12;
    }
    if (key.equals("Right_Softkey")) {
      return 13;
    }
    
    return -1;
  }
  
  //===========================================
  // Help Generator
  //===========================================
  
  // returns the controls help text, one element per screen row, wrapped to the given width
  public final String[] buildHelpLines(int width) {
    Vector help = new Vector();
 
    // collect each key bound to each action, then join them into readable lines
    Vector current;
    String continuedInput;
    for (int i = 0; i < menuOrder.length; i++) {

      // grab each type of binding for this action: key codes, game actions and key state bits
      current = new Vector();
      for (int keyType = 0; keyType < 3; keyType++) {
        // Key codes come first, then game actions, then key state bits. Bindings "2" and UP give
        // "2/" plus the up label, a space and the action label.
        for (int j = 0; j < keyBindings[menuOrder[i]][keyType].length; j++) {
          current.addElement(getKeyLabel(keyBindings[menuOrder[i]][keyType][j], keyType));
        }
      }
      String menuLabel = getMenuLabel(i);
      
      // join the key names with "/" and append the action name
      String description;
      if (current.size() > 1) {
        continuedInput = (String) current.elementAt(0);
        for (int j = 1; j < current.size(); j++) {
          Res.formatArgs[0] = continuedInput; 
          Res.formatArgs[1] = (String) current.elementAt(j);
          // Res.formatArgs is shared and overwritten on every call.
          continuedInput = Res.formatString( "{0}/{1}", Res.formatArgs );
        }
        Res.formatArgs[0] = continuedInput; 
        Res.formatArgs[1] = menuLabel;
        continuedInput = Res.formatString( "{0} {1}", Res.formatArgs );
        description = continuedInput;
      } else if (current .size() == 1) {
        Res.formatArgs[0] = (String) current.elementAt( 0 );
        Res.formatArgs[1] = menuLabel;
        continuedInput = Res.formatString( "{0} {1}", Res.formatArgs );
        description = continuedInput;
      } else {
        // Actions with no bindings get no help line.
        continue;
      }

      // wrap the description to the screen width
      String[] inputLine = Res.wrapText(description, width);
      for (int j = 0; j < inputLine.length; j++) {
        help.addElement(inputLine[j]);
      }
    }

    String[] lines = new String[help.size()];
    for (int i = 0; i < lines.length; i++) {
      lines[i] = (String) help.elementAt(i);
    }

    Runtime.getRuntime().gc();
    
    return lines;
  }  

  // returns the action name shown in the help screen; softkey actions share one label
  private String getMenuLabel(int helpIndex) {
    if (menuOrder[helpIndex] == 12 || menuOrder[helpIndex] == 13) {
      return Res.getString(Res.STR_ACTION_SOFTKEY);
    }
    // The string index follows the position in menuOrder, not the action index, so the strings
    // from STR_ACTION_0 on must be in menuOrder's order.
    return Res.getString(Res.STR_ACTION_0 + helpIndex);
  }

  // returns the display name of a bound key for the given binding type
  private String getKeyLabel(int key, int inputMappingType) {
    String label = null;
    
    if (inputMappingType == 0) { // type is key codes
      switch (key) {
        // softkeys
        case -6:
          // left softkey
          label = Res.getString(Res.STR_SOFTKEY_1);
          break;
        case -7:
          // right softkey
          label = Res.getString(Res.STR_SOFTKEY_2);
          break;
        case KEY_NUM0:
          label = "0";
          break;
        case KEY_NUM1:
          label = "1";
          break;
        case KEY_NUM2:
          label = "2";
          break;
        case KEY_NUM3:
          label = "3";
          break;
        case KEY_NUM4:
          label = "4";
          break;
        case KEY_NUM5:
          label = "5";
          break;
        case KEY_NUM6:
          label = "6";
          break;
        case KEY_NUM7:
          label = "7";
          break;
        case KEY_NUM8:
          label = "8";
          break;
        case KEY_NUM9:
          label = "9";
          break;
        case KEY_STAR:
          label = "*";
          break;
        case KEY_POUND:
          label = "#";
          break;
      }
      
    } else if (inputMappingType == 1) { // type is game actions
      switch (key) {
        case UP:
          label = Res.getString(Res.STR_KEY_UP);
          break;
        case LEFT:
          label = Res.getString(Res.STR_KEY_LEFT);
          break;
        case RIGHT:
          label = Res.getString(Res.STR_KEY_RIGHT);
          break;
        case DOWN:
          label = Res.getString(Res.STR_KEY_DOWN);
          break;
        case FIRE:
          label = Res.getString(Res.STR_KEY_FIRE);
          break;
        case GAME_A:
          label = Res.getString(Res.STR_KEY_GAME_A);
          break;
        case GAME_B:
          label = Res.getString(Res.STR_KEY_GAME_B);
          break;
        case GAME_C:
          label = Res.getString(Res.STR_KEY_GAME_C);
          break;
        case GAME_D:
          label = Res.getString(Res.STR_KEY_GAME_D);
          break;
      }
    } else { // else type is key state bits
      switch (key) {
        case UP_PRESSED:
          label = Res.getString(Res.STR_KEY_UP);
          break;
        case LEFT_PRESSED:
          label = Res.getString(Res.STR_KEY_LEFT);
          break;
        case RIGHT_PRESSED:
          label = Res.getString(Res.STR_KEY_RIGHT);
          break;
        case DOWN_PRESSED:
          label = Res.getString(Res.STR_KEY_DOWN);
          break;
        case FIRE_PRESSED:
          label = Res.getString(Res.STR_KEY_FIRE);
          break;
        case GAME_A_PRESSED:
          label = Res.getString(Res.STR_KEY_GAME_A);
          break;
        case GAME_B_PRESSED:
          label = Res.getString(Res.STR_KEY_GAME_B);
          break;
        case GAME_C_PRESSED:
          label = Res.getString(Res.STR_KEY_GAME_C);
          break;
        case GAME_D_PRESSED:
          label = Res.getString(Res.STR_KEY_GAME_D);
          break;
      }
    }
    
    return label;
  }  

}
