/*
 * Holds static resources shared by the screens: the current language's string table, the font, and
 * helpers to wrap, format and draw text. loadStrings fills the table from a UTF-8 resource with
 * one string per line, and getString reads it by the STR_ ids, giving an empty string for any id
 * with no text, so loadStrings must run first for real text to appear. The wrapping and drawing
 * helpers use the one font, so measured widths match what is drawn. updateBusy stores the busy
 * area and moves its streak, and drawBusy draws from that stored state, so updateBusy must have
 * run before drawBusy has a sensible area. formatTime and formatNumber build HUD and menu strings
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared resources: the strings of the current language, the font, text
 * wrapping and drawing helpers, the name tables and the random source
 */
public final class Res
{
    /**
     * Each STR_ id is the zero-based line index of its text in the language file, because
     * loadStrings stores line i at index i
     */
    public static final int STR_GAME_TITLE = 0;
    public static final int STR_WELCOME = 1;
    public static final int STR_INTRO = 2;
    public static final int STR_INTRO_TEXT = 3;
    public static final int STR_LOADING = 4;
    public static final int STR_PLAY = 5;
    public static final int STR_CHALLENGES = 6;
    public static final int STR_CONTINUE_CAREER = 7;
    public static final int STR_NEW_CAREER = 8;
    public static final int STR_SINGLE_RACE = 9;
    public static final int STR_EXTRAS = 10;
    public static final int STR_BONUS = 11;
    public static final int STR_OPTIONS = 12;
    public static final int STR_MORE = 13;
    public static final int STR_EXIT = 14;
    public static final int STR_SELECT = 15;
    public static final int STR_BACK = 16;
    public static final int STR_YES = 17;
    public static final int STR_NO = 18;
    public static final int STR_OK = 19;
    public static final int STR_ON = 20;
    public static final int STR_OFF = 21;
    public static final int STR_CONTINUE = 22;
    public static final int STR_APPLY = 23;
    public static final int STR_SCORING = 24;
    public static final int STR_HELP = 25;
    public static final int STR_CONTROLS = 26;
    public static final int STR_ABOUT = 27;
    public static final int STR_TIPS = 28;
    public static final int STR_CREDITS = 29;
    public static final int STR_SCORING_TEXT = 30;
    public static final int STR_CONTROLS_TEXT = 31;
    public static final int STR_ABOUT_TEXT = 32;
    public static final int STR_TIPS_TEXT = 33;
    public static final int STR_CREDITS_TEXT = 34;
    public static final int STR_SOUND = 35;
    public static final int STR_MUSIC = 36;
    public static final int STR_VIBRATION = 37;
    public static final int STR_SHOW_HINTS = 38;
    public static final int STR_DIFFICULTY = 39;
    public static final int STR_UNITS = 40;
    public static final int STR_LANGUAGE = 41;
    public static final int STR_EXIT_CONFIRM = 42;
    public static final int STR_EXTRAS_CONFIRM = 43;
    public static final int STR_OVERWRITE_CONFIRM = 44;
    public static final int STR_CAREER = 45;
    public static final int STR_RACES = 46;
    public static final int STR_STATS = 47;
    public static final int STR_RACE_LIST = 48;
    public static final int STR_NEXT_RACE = 49;
    public static final int STR_TRACKS = 50;
    public static final int STR_CARS = 51;
    public static final int STR_PAGE = 52;
    public static final int STR_LOCKED = 53;
    public static final int STR_MODE_FIRST = 54;
    public static final int STR_MODE_SECOND = 55;
    public static final int STR_MODE_THIRD = 56;
    public static final int STR_MODE_FOURTH = 57;
    public static final int STR_MODE_FIFTH = 58;
    public static final int STR_RACE_OVER = 59;
    public static final int STR_RACE_RESULT = 60;
    public static final int STR_RACE_TIME = 61;
    public static final int STR_REWARD_LINE = 62;
    public static final int STR_TOTAL_LINE = 63;
    public static final int STR_POSITION_LINE = 64;
    public static final int STR_SCORE_LINE = 65;
    public static final int STR_NOT_QUALIFIED = 66;
    public static final int STR_COMPLETED = 67;
    public static final int STR_GAME_COMPLETED = 68;
    public static final int STR_TUTORIAL = 69;
    public static final int STR_TUTORIAL_TEXT = 70;
    public static final int STR_STAT_POINTS = 71;
    public static final int STR_STAT_CAR = 72;
    public static final int STR_STAT_RACES = 73;
    public static final int STR_STAT_TIME = 74;
    public static final int STR_STAT_SPEED = 75;
    public static final int STR_STAT_LEVEL = 76;
    public static final int STR_SPEED_KMH = 77;
    public static final int STR_SPEED_MPH = 78;
    public static final int STR_CHEATS = 79;
    public static final int STR_FAST_MODE_INFO = 80;
    public static final int STR_HUD_INFO = 81;
    public static final int STR_INVERT_INFO = 82;
    public static final int STR_AUTO_SAVE_INFO = 83;
    public static final int STR_TILT_INFO = 84;
    public static final int STR_PRESS_KEY = 85;
    public static final int STR_ERROR_MESSAGE = 86;
    public static final int STR_ACTION_0 = 87;
    public static final int STR_ACTION_1 = 88;
    public static final int STR_ACTION_2 = 89;
    public static final int STR_ACTION_3 = 90;
    public static final int STR_ACTION_4 = 91;
    public static final int STR_ACTION_5 = 92;
    public static final int STR_ACTION_6 = 93;
    public static final int STR_ACTION_SOFTKEY = 94;
    public static final int STR_SOFTKEY_1 = 95;
    public static final int STR_SOFTKEY_2 = 96;
    public static final int STR_KEY_UP = 97;
    public static final int STR_KEY_DOWN = 98;
    public static final int STR_KEY_LEFT = 99;
    public static final int STR_KEY_RIGHT = 100;
    public static final int STR_KEY_FIRE = 101;
    public static final int STR_KEY_GAME_A = 102;
    public static final int STR_KEY_GAME_B = 103;
    public static final int STR_KEY_GAME_C = 104;
    public static final int STR_KEY_GAME_D = 105;
    public static final int STR_OPTION_0 = 106;
    public static final int STR_OPTION_1 = 107;
    public static final int STR_OPTION_2 = 108;
    public static final int STR_OPTION_3 = 109;
    public static final int STR_CHOICE_0 = 110;
    public static final int STR_CHOICE_1 = 111;
    public static final int STR_MENU_A = 112;
    public static final int STR_MENU_B = 113;
    public static final int STR_MODE_FIXED = 114;
    public static final int STR_MODE_RANDOM = 115;
    public static final int STR_CONFIRM_PROMPT = 116;
    public static final int STR_SCORE_FORMAT = 117;
    public static final int STR_GAME_HELP = 118;
    public static final int STR_HINT = 119;
    public static final int STR_LEVEL_FORMAT = 120;
    public static final int STR_NOT_ENOUGH = 121;
    public static final int STR_VERIFYING = 122;
    public static final int STR_CATEGORY_0 = 123;
    public static final int STR_CATEGORY_1 = 124;
    public static final int STR_CATEGORY_2 = 125;
    public static final int STR_CATEGORY_3 = 126;
    public static final int STR_CATEGORY_4 = 127;
    public static final int STR_CATEGORY_5 = 128;
    public static final int STR_CATEGORY_6 = 129;
    public static final int STR_TAB_0 = 130;
    public static final int STR_TAB_1 = 131;
    public static final int STR_TAB_2 = 132;
    public static final int STR_TAB_3 = 133;
    public static final int STR_RACE_TITLE_0 = 134;
    public static final int STR_RACE_TITLE_1 = 135;
    public static final int STR_RACE_TITLE_2 = 136;
    public static final int STR_RACE_TITLE_3 = 137;
    public static final int STR_RACE_TITLE_4 = 138;
    public static final int STR_RACE_TITLE_5 = 139;
    public static final int STR_RACE_TITLE_6 = 140;
    public static final int STR_RACE_TITLE_7 = 141;
    public static final int STR_RACE_TITLE_8 = 142;
    public static final int STR_RACE_TITLE_9 = 143;
    public static final int STR_RACE_TITLE_10 = 144;
    public static final int STR_RACE_TITLE_11 = 145;
    public static final int STR_RACE_DESC_0 = 146;
    public static final int STR_RACE_DESC_1 = 147;
    public static final int STR_RACE_DESC_2 = 148;
    public static final int STR_RACE_DESC_3 = 149;
    public static final int STR_RACE_DESC_4 = 150;
    public static final int STR_RACE_DESC_5 = 151;
    public static final int STR_RACE_DESC_6 = 152;
    public static final int STR_RACE_DESC_7 = 153;
    public static final int STR_RACE_DESC_8 = 154;
    public static final int STR_RACE_DESC_9 = 155;
    public static final int STR_RACE_DESC_10 = 156;
    public static final int STR_RACE_DESC_11 = 157;
    public static final int STR_TRACK_0 = 158;
    public static final int STR_TRACK_1 = 159;
    public static final int STR_TRACK_2 = 160;
    public static final int STR_TRACK_3 = 161;
    public static final int STR_CAR_0 = 162;
    public static final int STR_CAR_1 = 163;
    public static final int STR_CAR_2 = 164;
    public static final int STR_GARAGE = 165;
    public static final int STR_TRAINING_0 = 166;
    public static final int STR_TRAINING_1 = 167;
    public static final int STR_TRAINING_2 = 168;
    public static final int STR_HUD_LAP = 169;
    public static final int STR_HUD_POSITION = 170;
    public static final int STR_HUD_TIME = 171;
    public static final int STR_HUD_NITRO = 172;
    public static final int STR_HUD_KMH = 173;
    public static final int STR_HUD_MPH = 174;
    public static final int STR_HUD_GO = 175;
    public static final int STR_DIFFICULTY_NORMAL = 176;
    public static final int STR_DIFFICULTY_HARD = 177;
    /**
     * Size of the string table; lines of the language file beyond this count are ignored
     */
    public static final int STRING_COUNT = 178;

    // language table: name, code, "Select", "Back"
    private static final String[][] LANGUAGES =
    {
    { "English", "en", "Select", "Back" },
    { "Deutsch", "de", "Ausw\u00e4hlen", "Zur\u00fcck" },
    { "Fran\u00e7ais", "fr", "Choisir", "Retour" },
    { "Espa\u00f1ol", "es", "Elegir", "Atr\u00e1s" },
    { "Italiano", "it", "Scegli", "Indietro" } };

    // vinyl boards: cells across, cells down
    public static final int[][] levelSizes =
    {
    { 8, 8 },
    { 8, 4 } };

    // cells of each vinyl board as they lie in the body texture
    public static final int[][] panelSizes =
    {
    { 8, 8 },
    { 8, 4 } };

    // world units per second to km/h and mph
    public static final int KMH_FACTOR = FixedMath.parseFixed("3.6");

    /**
     * Both factors are fixed point and are applied to a speed with FixedMath.mul
     */
    public static final int MPH_FACTOR = FixedMath.parseFixed("2.237");

    /**
     * The single font used by wrapping, measuring and drawing here, so widths match what is drawn
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Random random = new Random();

    public static final String[] formatArgs = new String[4];

    public static boolean debugTiming = false;

    /**
     * Entries stay null until loaded; getString turns null into an empty string
     */
    private static String[] strings = new String[STRING_COUNT];

    // busy animation: position of the moving streak and its area
    private static int busyPos;

    private static int busyWidth;

    private static int busyTop;

    private static int busyHeight;

    /**
     * Loads the strings of a language
     * 
     * @param code language code from the language table
     */
    public static final void loadStrings(String code)
    {
        // readLines returns no lines for a missing file, which leaves every string null and every
        // lookup empty
        String[] lines = readLines("/lang_" + code + ".txt");
        // A fresh table means strings of a previously loaded language never linger past the end of
        // a shorter file
        strings = new String[STRING_COUNT];
        for(int i = 0; i < lines.length && i < STRING_COUNT; i++)
        {
            StringBuffer sb = new StringBuffer();
            String line = lines[i];
            for(int j = 0; j < line.length(); j++)
            {
                // Only the two characters backslash and 'n' become a line break; any other
                // backslash is copied as it is. A line "Lap\nTime" gives two lines when wrapped
                if(line.charAt(j) == '\\' && j + 1 < line.length() && line.charAt(j + 1) == 'n')
                {
                    sb.append('\n');
                    j++;
                } else
                {
                    sb.append(line.charAt(j));
                }
            }
            strings[i] = sb.toString();
        }
    }

    public static final String getString(int id)
    {
        // Out-of-range ids and unloaded strings both come back as an empty string, never null
        if(id < 0 || id >= STRING_COUNT || strings[id] == null)
        {
            return "";
        }
        return strings[id];
    }

    /**
     * Returns a field of the language table: 0 name, 1 code, 2 "Select", 3 "Back"
     */
    public static final String languageField(int language, int field)
    {
        return LANGUAGES[language][field];
    }

    /**
     * Index of a language code in the language table, 0 when unknown
     */
    public static final int languageIndex(String code)
    {
        // Matches on the code column, field 1, with an exact case-sensitive comparison
        for(int i = 0; i < LANGUAGES.length; i++)
        {
            if(LANGUAGES[i][1].equals(code))
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Replaces {0}, {1}... in the text by the arguments
     */
    public static final String formatString(String text, String[] args)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while(i < text.length())
        {
            char c = text.charAt(i);
            // end is the next '}' at or after i; a placeholder needs '{' and at least one
            // character before that brace
            int end = text.indexOf('}', i);
            // "Lap {0}/{1}" with args "2" and "3" gives "Lap 2/3"
            if(c == '{' && end > i + 1)
            {
                // A non-number such as "{x}" or an index past args throws, the exception is
                // swallowed, and the '{' is copied literally before scanning goes on
                try
                {
                    sb.append(args[Integer.parseInt(text.substring(i + 1, end))]);
                    i = end + 1;
                    continue;
                } catch(Exception e)
                {
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public static final int fontHeight()
    {
        return font.getHeight();
    }

    public static final int wrapWidth(String text)
    {
        return font.stringWidth(text);
    }

    public static final String[] wrapText(String text, int width)
    {
        return wrapTextWithFont(text, font, width);
    }

    /**
     * Splits the text into lines no wider than width; '\n' starts a new line
     */
    public static final String[] wrapTextWithFont(String text, Font f, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        // Using <= makes empty text give one empty line and a trailing '\n' give a final empty
        // line, so blank lines in the text survive as blank lines
        while(start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if(end == -1)
            {
                end = text.length();
            }
            // Each paragraph is trimmed, so leading and trailing spaces never count toward the
            // width
            String paragraph = text.substring(start, end).trim();
            String line = "";
            int pos = 0;
            while(pos < paragraph.length())
            {
                int space = paragraph.indexOf(' ', pos);
                if(space == -1)
                {
                    space = paragraph.length();
                }
                String word = paragraph.substring(pos, space);
                pos = space + 1;
                // Runs of spaces produce empty words, which are skipped so only single spaces
                // appear between words
                if(word.length() == 0)
                {
                    continue;
                }
                String joined = line.length() == 0 ? word : line + " " + word;
                // A break happens only when the line already holds a word, so a word wider than
                // width still gets a line of its own rather than looping
                if(line.length() > 0 && f.stringWidth(joined) > width)
                {
                    lines.addElement(line);
                    line = word;
                } else
                {
                    line = joined;
                }
            }
            lines.addElement(line);
            // Skips past the '\n'; at the end of the text end equals the length, so start passes
            // it and the loop stops
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The wrapped lines of a text as a Vector
     */
    public static final Vector buildList(int width, String text)
    {
        // Same wrapping as wrapText, returned in a Vector for callers that need one
        String[] lines = wrapText(text, width);
        Vector list = new Vector();
        for(int i = 0; i < lines.length; i++)
        {
            list.addElement(lines[i]);
        }
        return list;
    }

    /**
     * Draws a text in white with a dark shadow; VCENTER anchors are allowed
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        if(text == null)
        {
            return;
        }
        // MIDP drawString does not accept VCENTER, so it becomes TOP and y is raised by half the
        // font height
        if((anchor & Graphics.VCENTER) != 0)
        {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        g.setFont(font);
        g.setColor(0x000000);
        // The black copy is drawn first, one pixel right and down, so the white text covers it and
        // only the shadow edge shows
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a title text in the header colour
     */
    public static final void drawHeader(Graphics g, String text, int x, int y)
    {
        g.setFont(font);
        g.setColor(0xEEBB00);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawUpArrow(Graphics g, int x, int y)
    {
        g.setColor(0xEEBB00);
        // Points a 10-pixel-wide triangle upward from y + 2 to y - 4, centred on x
        g.fillTriangle(x, y - 4, x - 5, y + 2, x + 5, y + 2);
    }

    public static final void drawDownArrow(Graphics g, int x, int y)
    {
        g.setColor(0xEEBB00);
        // Mirror of the up arrow, pointing down from y - 2 to y + 4
        g.fillTriangle(x, y + 4, x - 5, y - 2, x + 5, y - 2);
    }

    /**
     * Arrows above and below a scrolling page, and a marker between them for
     * the current position
     */
    public static final void drawPageIndicator(Graphics g, int pages, int page, int x, int top, int bottom)
    {
        // The up arrow shows only when there is an earlier page, the down arrow only when there is
        // a later one
        if(page > 0)
        {
            drawUpArrow(g, x, top);
        }
        if(page < pages - 1)
        {
            drawDownArrow(g, x, bottom);
        }
        if(pages > 1)
        {
            // The marker moves from top + 6 on the first page down to bottom - 8 on the last. With
            // top 20, bottom 120, 5 pages and page 2: 26 + 86 * 2 / 4 = 69
            int markerY = top + 6 + (bottom - top - 14) * page / (pages - 1);
            g.setColor(0xAA6622);
            // The marker is drawn 4 pixels in from the right of the clip, not at x
            g.fillRect(g.getClipWidth() - 4, markerY, 3, 3);
        }
    }

    /**
     * Moves the busy streak across its area
     */
    public static final void updateBusy(int delta, int width, int top, int height)
    {
        // The area is stored for drawBusy, which takes no size of its own
        busyWidth = width;
        busyTop = top;
        busyHeight = height;
        // Moves by delta times width, so one fixed-point second of delta crosses the whole width:
        // half a second at width 100 moves 50 pixels
        busyPos += FixedMath.toInt(FixedMath.mul(delta, FixedMath.fromInt(width)));
        // The streak jumps back to 0 once it passes the right edge
        if(busyPos > width)
        {
            busyPos = 0;
        }
    }

    public static final void drawBusy(Graphics g)
    {
        g.setColor(0xAA6622);
        for(int i = 0; i < 3; i++)
        {
            // Three streaks start a third of the width apart and wrap with modulo width + 1. At
            // width 120 and busyPos 100 they sit at 100, 19 and 59
            int x = (busyPos + i * busyWidth / 3) % (busyWidth + 1);
            // Each streak is a sixth of the width long and drawn at one, two and three quarters of
            // the area's height
            g.drawLine(x, busyTop + busyHeight / 4 * (i + 1), x + busyWidth / 6, busyTop + busyHeight / 4 * (i + 1));
        }
    }

    public static final boolean isBlinkOn(int frame)
    {
        // Four frames on and four off: frames 0 to 3 are on and 4 to 7 are off
        return (frame / 4) % 2 == 0;
    }

    public static final Image loadImage(String name)
    {
        try
        {
            // Any load failure gives null, so callers must be ready for a missing image
            return Image.createImage(name);
        } catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Reads a UTF-8 text resource into lines; no lines when it is missing
     */
    public static final String[] readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            // A missing resource makes the reader throw, which the catch turns into an empty
            // result
            InputStream stream = Res.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c = reader.read();
            while(c >= 0)
            {
                // '\r' is dropped, so files with CRLF line ends give the same lines as LF files
                if(c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if(c != '\r')
                {
                    line.append((char) c);
                }
                c = reader.read();
            }
            // A last line without a trailing newline is still kept, but a final newline adds no
            // empty line
            if(line.length() > 0)
            {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch(Exception e)
        {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Formats a time in fixed-point seconds as m:ss.hh
     */
    public static final String formatTime(int time)
    {
        // Works in whole hundredths and splits them up: 75.5 seconds gives 7550, which is 1
        // minute, 15 seconds and 50 hundredths, "1:15.50"
        int hundredths = FixedMath.toInt(FixedMath.mul(time, FixedMath.fromInt(100)));
        int seconds = hundredths / 100;
        StringBuffer sb = new StringBuffer();
        // Minutes are not padded; seconds and hundredths get a leading zero below 10
        sb.append(seconds / 60).append(':');
        if(seconds % 60 < 10)
        {
            sb.append('0');
        }
        sb.append(seconds % 60).append('.');
        if(hundredths % 100 < 10)
        {
            sb.append('0');
        }
        sb.append(hundredths % 100);
        return sb.toString();
    }

    /**
     * Formats a number with a separator between groups of three digits
     */
    public static final String formatNumber(int n)
    {
        // Digits come from the absolute value and the sign is added back at the end
        String digits = Integer.toString(Math.abs(n));
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < digits.length(); i++)
        {
            // A comma goes before each digit whose remaining count is a multiple of three: 1234567
            // gives "1,234,567"
            if(i > 0 && (digits.length() - i) % 3 == 0)
            {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return n < 0 ? "-" + sb.toString() : sb.toString();
    }

    public static final String carName(int car)
    {
        // The car, tab and category names sit at consecutive ids, so the index is added to the
        // first id of its group
        return getString(STR_CAR_0 + car);
    }

    public static final String tabTitle(int tab)
    {
        return getString(STR_TAB_0 + tab);
    }

    public static final String categoryName(int category)
    {
        return getString(STR_CATEGORY_0 + category);
    }
}
