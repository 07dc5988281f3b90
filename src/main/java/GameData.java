/*
 * Keeps the player's career progress, coins, car colours and per-race results, and maps a race id
 * to its track, kind, laps, rivals and reward. Race ids fall in three ranges: 0 to 11 are career
 * races read from the CAREER table, 12 to 14 are trainings, and 15 to 34 are single races whose id
 * encodes mode times four plus track. recordRace stores a result and then calls updateUnlocks,
 * which recomputes the next unlocked race and the player level that the tab and menu queries read.
 * save and load write and read every stored field in one fixed order as the single record of a
 * record store, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's progress, the car look and the race table
 */
public final class GameData
{
    // screen ids handed to GameMidlet.showScreen besides the races
    public static final int MENU = -1;

    /**
     * Equals RACES, so this screen id sits just past the last race id and cannot be mistaken for a
     * race.
     */
    public static final int GARAGE = 35;

    // race ids: career races, training challenges, single races
    public static final int CAREER_RACES = 12;

    /**
     * Equals CAREER_RACES, so trainings 12, 13 and 14 follow the career races directly.
     */
    public static final int TRAINING_FIRST = 12;

    public static final int SINGLE_FIRST = 15;

    /**
     * Sizes status, positions and bestTimes; ids 15 to 34 give five modes times four tracks for
     * single races.
     */
    private static final int RACES = 35;

    private static final int START_COINS = 1000;

    /**
     * load looks for its record only under this name.
     */
    private static final String STORE_NAME = "progress";

    // career races: track, race kind, laps, rival level, speed stage, reward
    private static final int[][] CAREER =
    {
    { 0, 0, 2, 0, 0, 300 },
    { 1, 1, 1, 1, 0, 300 },
    { 0, 2, 2, -1, 0, 400 },
    { 2, 0, 2, 1, 0, 500 },
    { 3, 4, 2, 0, 1, 500 },
    { 1, 2, 2, -1, 1, 600 },
    { 2, 1, 1, 1, 1, 700 },
    { 3, 0, 3, 0, 1, 800 },
    { 0, 2, 3, -1, 2, 900 },
    { 1, 0, 3, 1, 2, 1000 },
    { 2, 4, 3, 0, 2, 1200 },
    { 3, 0, 3, 1, 2, 2000 } };

    // colours the garage starts with: body, stripe, trim, detail
    private static final int[] DEFAULT_COLORS =
    { 0xCC2020, 0xEEEEEE, 0x202020, 0x808080 };

    // rival cars' colours by car level
    private static final int[][] CAR_COLORS =
    {
    { 0xCC2020, 0xEEEEEE, 0x202020, 0x808080 },
    { 0x2040CC, 0xEEEE20, 0x202020, 0x808080 },
    { 0x20A040, 0x101010, 0xEEEEEE, 0x606060 } };

    // part prices by category (engine, body, spoiler, exhaust, hood, vinyl, paint) and level
    private static final int[][] COSTS =
    {
    { 500, 1000, 2000 },
    { 300, 600, 900 },
    { 200, 400, 600 },
    { 200, 400, 600 },
    { 300, 600, 900 },
    { 250, 250, 250 },
    { 150, 150, 150 } };

    public boolean hasSavedGame;

    /**
     * Set by the constructor, not by resetProgress, so resetting progress keeps the hint setting.
     */
    public boolean showHints;

    public int coins;

    public int totalScore;

    public int carId;

    /**
     * Highest top speed over all races, fixed point, raised only by recordRace and never lowered.
     */
    public int topSpeed;

    // number of races run
    public int racesRun;

    /**
     * 1 plus a third of the career wins, from updateUnlocks; for example, 7 wins give level 3.
     */
    public int playerLevel;

    /**
     * First career race not yet won, or -3 once all twelve are won; updateUnlocks derives it and
     * it is not saved.
     */
    public int unlockedRace;

    /**
     * Filled with a copy of DEFAULT_COLORS, so changing these entries leaves the table itself as
     * it was.
     */
    public int[] baseColors;

    /**
     * One array per entry of Res.levelSizes, holding the product of that entry's first two values,
     * with -1 in every cell after a reset.
     */
    public int[][] overlayColors;

    /**
     * isUnlocked treats any nonzero value as the garage challenge completed.
     */
    public int partState;

    // per race: 0 not finished or lost, 1 finished behind, 2 won
    private int[] status;

    /**
     * The last finishing position passed to recordRace for each race, overwritten on every run.
     */
    private int[] positions;

    /**
     * Best time per race; 0 means none recorded, which getBestTime and recordRace both rely on.
     */
    private int[] bestTimes;

    public GameData()
    {
        showHints = true;
        // Besides clearing the arrays, this runs updateUnlocks, so a new game starts with race 0
        // unlocked at level 1.
        resetProgress();
    }

    /**
     * Clears the progress, the coins and the car look
     */
    public final void resetProgress()
    {
        status = new int[RACES];
        positions = new int[RACES];
        bestTimes = new int[RACES];
        coins = START_COINS;
        totalScore = 0;
        carId = 0;
        topSpeed = 0;
        racesRun = 0;
        partState = 0;
        baseColors = new int[DEFAULT_COLORS.length];
        System.arraycopy(DEFAULT_COLORS, 0, baseColors, 0, baseColors.length);
        // Assumes Res.levelSizes is already available and that each entry has at least two values.
        overlayColors = new int[Res.levelSizes.length][];
        for(int i = 0; i < overlayColors.length; i++)
        {
            overlayColors[i] = new int[Res.levelSizes[i][0] * Res.levelSizes[i][1]];
            for(int j = 0; j < overlayColors[i].length; j++)
            {
                overlayColors[i][j] = -1;
            }
        }
        // The fresh all-zero status gives unlockedRace 0 and playerLevel 1.
        updateUnlocks();
    }

    // next career race to win (-3 when all are won), and the level it gives
    private void updateUnlocks()
    {
        unlockedRace = -3;
        int won = 0;
        for(int i = 0; i < CAREER_RACES; i++)
        {
            // Only a win (status 2) counts; finishing behind (status 1) neither unlocks nor raises
            // the level.
            if(status[i] == 2)
            {
                won++;
            } else if(unlockedRace == -3)
            {
                // Only the first unwon race is kept, but later wins still count toward the level.
                unlockedRace = i;
            }
        }
        // For example, 5 wins give 1 + 5 / 3 = 2.
        playerLevel = 1 + won / 3;
    }

    //===========================================
    // Career
    //===========================================

    public final int getMenuScreen()
    {
        return MENU;
    }

    /**
     * The next career race, the last one once all are won
     */
    public final int getRaceId()
    {
        // Once every race is won, race 11 stays selectable.
        return unlockedRace >= 0 ? unlockedRace : CAREER_RACES - 1;
    }

    /**
     * The tab that holds the next career race
     */
    public final int getCurrentTab()
    {
        // Three races per tab; for example, race 7 is on tab 2.
        return getRaceId() / 3;
    }

    public final boolean isTabAvailable(int tab)
    {
        return tab <= getCurrentTab();
    }

    /**
     * The titles of the unlocked races of a tab, or the locked text
     */
    public final String[] getTabItems(int tab)
    {
        if(!isTabAvailable(tab))
        {
            return new String[] { Res.getString(Res.STR_LOCKED) };
        }
        // For example, with race 4 next, tab 1 gets 4 + 1 - 3 = 2 items (races 3 and 4); earlier
        // tabs are capped at 3.
        int count = Math.min(3, getRaceId() + 1 - tab * 3);
        String[] items = new String[count];
        for(int i = 0; i < count; i++)
        {
            items[i] = getRaceTitle(tab * 3 + i);
        }
        return items;
    }

    public final int getSelectionId(int tab, int index)
    {
        // The inverse of the layout used by getTabItems.
        return tab * 3 + index;
    }

    public final String getRaceTitle(int race)
    {
        // A single race takes the name of its track as its title.
        if(race >= SINGLE_FIRST)
        {
            return getTrackName(getTrack(race));
        }
        if(race >= TRAINING_FIRST)
        {
            return Res.getString(Res.STR_TRAINING_0 + race - TRAINING_FIRST);
        }
        return Res.getString(Res.STR_RACE_TITLE_0 + race);
    }

    public final String getRaceDescription(int race)
    {
        // Indexed by the race id directly, across all three ranges.
        return Res.getString(Res.STR_RACE_DESC_0 + race);
    }

    public final int getRaceFrame(int race)
    {
        return race % 4;
    }

    public final int getRaceStatus(int race)
    {
        return status[race];
    }

    public final int getPosition(int race)
    {
        return positions[race];
    }

    /**
     * The best time of all races run, 0 when none
     */
    public final int getBestTime()
    {
        // Zero entries are skipped because 0 stands for no time recorded.
        int best = 0;
        for(int i = 0; i < RACES; i++)
        {
            if(bestTimes[i] > 0 && (best == 0 || bestTimes[i] < best))
            {
                best = bestTimes[i];
            }
        }
        return best;
    }

    //===========================================
    // Single race
    //===========================================

    public final String[] getModeNames()
    {
        // Five names, one for each race kind 0 to 4 that a single race id encodes.
        String[] names = new String[5];
        for(int i = 0; i < names.length; i++)
        {
            names[i] = Res.getString(Res.STR_MODE_FIRST + i);
        }
        return names;
    }

    public final int getTrackCount()
    {
        // Four tracks, matching the modulo 4 in getTrack and getDetailId.
        return 4;
    }

    public final String getTrackName(int track)
    {
        return Res.getString(Res.STR_TRACK_0 + track);
    }

    /**
     * The cars to choose from in a single race
     */
    public final String[] getCarNames()
    {
        String[] names = new String[getCarCount()];
        for(int i = 0; i < names.length; i++)
        {
            names[i] = Res.carName(i);
        }
        return names;
    }

    public final int getCarCount()
    {
        return 3;
    }

    public final String getCarLabel(int car)
    {
        return Res.carName(car);
    }

    public final int getDetailId(int mode, int track)
    {
        // For example, mode 2 on track 3 gives 15 + 8 + 3 = 26; getTrack(26) is 11 % 4 = 3 and
        // getRaceKind(26) is 11 / 4 = 2.
        return SINGLE_FIRST + mode * 4 + track;
    }

    //===========================================
    // Challenges
    //===========================================

    public final String[] getGarageItems()
    {
        // Item 0 is the garage and items 1 to 3 are the trainings, matching isUnlocked and
        // getDetailScreen.
        return new String[] { Res.getString(Res.STR_GARAGE), Res.getString(Res.STR_TRAINING_0), Res.getString(Res.STR_TRAINING_1), Res.getString(Res.STR_TRAINING_2) };
    }

    /**
     * True when a challenge is completed: a part bought, a training won
     */
    public final boolean isUnlocked(int item)
    {
        if(item == 0)
        {
            return partState != 0;
        }
        // For example, item 1 reads the status of race 12, the first training.
        return status[TRAINING_FIRST + item - 1] == 2;
    }

    public final int getDetailScreen(int item)
    {
        return item == 0 ? GARAGE : TRAINING_FIRST + item - 1;
    }

    //===========================================
    // Race table
    //===========================================

    public final boolean isCareer(int race)
    {
        return race < CAREER_RACES;
    }

    public final int getSlotMode(int race)
    {
        return race >= SINGLE_FIRST ? 1 : 0;
    }

    public final int getTrack(int race)
    {
        if(race >= SINGLE_FIRST)
        {
            return (race - SINGLE_FIRST) % 4;
        }
        if(race >= TRAINING_FIRST)
        {
            return race - TRAINING_FIRST;
        }
        return CAREER[race][0];
    }

    /**
     * The race kind: 0 circuit, 1 sprint, 2 speed score, 3 time attack, 4 reversed
     */
    public final int getRaceKind(int race)
    {
        if(race >= SINGLE_FIRST)
        {
            return (race - SINGLE_FIRST) / 4;
        }
        if(race >= TRAINING_FIRST)
        {
            // Every training is a speed-score race.
            return 2;
        }
        return CAREER[race][1];
    }

    public final int getLaps(int race)
    {
        if(race < CAREER_RACES)
        {
            return CAREER[race][2];
        }
        // Trainings and sprints run one lap, and the other single races run three; for example,
        // race 19 (kind 1) gets 1 and race 15 (kind 0) gets 3.
        return getRaceKind(race) == 1 || race < SINGLE_FIRST ? 1 : 3;
    }

    public final boolean isReversed(int race)
    {
        return getRaceKind(race) == 4;
    }

    public final int getRivalCount(int race)
    {
        int kind = getRaceKind(race);
        // Because && binds tighter than ||, trainings and any race of kind 2 or 3, including
        // career races, get no rival.
        return race >= TRAINING_FIRST && race < SINGLE_FIRST || kind == 2 || kind == 3 ? 0 : 1;
    }

    public final int getRivalLevel(int race)
    {
        // Only career races have a rival level; the rest get -1.
        return race < CAREER_RACES ? CAREER[race][3] : -1;
    }

    public final boolean hasTraining(int race)
    {
        return race >= TRAINING_FIRST && race < SINGLE_FIRST;
    }

    public final int getTrainingStage(int race)
    {
        return race - TRAINING_FIRST;
    }

    public final int getSpeedStage(int race)
    {
        return race < CAREER_RACES ? CAREER[race][4] : 0;
    }

    /**
     * Stores a race's result and pays its reward
     * 
     * @param race race id
     * @param time race time, fixed-point seconds
     * @param position 1 when the player won
     * @param score points scored
     * @param speed top speed, fixed point
     * @return the coins won
     */
    public final int recordRace(int race, int time, int position, int score, int speed)
    {
        int reward = 0;
        // Counts every recorded race, won or lost.
        racesRun++;
        if(speed > topSpeed)
        {
            topSpeed = speed;
        }
        // A time of 0 is never stored, since 0 means no best time.
        if(time > 0 && (bestTimes[race] == 0 || time < bestTimes[race]))
        {
            bestTimes[race] = time;
        }
        positions[race] = position;
        if(position == 1)
        {
            // Non-career wins pay a flat 100 coins.
            reward = race < CAREER_RACES ? CAREER[race][5] : 100;
            if(status[race] == 2)
            {
                // Repeat wins pay a quarter; for example, winning career race 11 again pays 2000 /
                // 4 = 500.
                reward /= 4;
            }
            status[race] = 2;
        } else if(status[race] != 2)
        {
            // A race once won keeps status 2; otherwise a position above 1 marks it finished
            // behind, and 0 or less marks it not finished.
            status[race] = position > 1 ? 1 : 0;
        }
        coins += reward;
        // Scores add up whether or not the race was won.
        totalScore += score;
        // A new win may move unlockedRace on and raise playerLevel.
        updateUnlocks();
        return reward;
    }

    //===========================================
    // Garage
    //===========================================

    public final int levelCountOf(int category)
    {
        return COSTS[category].length;
    }

    public final int costOf(int category, int level)
    {
        // Levels beyond the table use the last price; for example, engine level 5 costs 2000.
        return COSTS[category][Math.min(level, COSTS[category].length - 1)];
    }

    public final int[] getCarColors(int level)
    {
        // Levels wrap around the three colour sets; for example, level 4 uses set 1.
        return CAR_COLORS[level % CAR_COLORS.length];
    }

    //===========================================
    // Storage
    //===========================================

    public final void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(hasSavedGame);
            out.writeBoolean(showHints);
            out.writeInt(coins);
            out.writeInt(totalScore);
            out.writeInt(carId);
            out.writeInt(topSpeed);
            out.writeInt(racesRun);
            out.writeInt(partState);
            // Status and position are stored as single bytes and readByte is signed, so values
            // above 127 come back negative.
            for(int i = 0; i < RACES; i++)
            {
                out.writeByte(status[i]);
                out.writeByte(positions[i]);
                out.writeInt(bestTimes[i]);
            }
            // Arrays are written without their lengths; load relies on the same array sizes.
            writeInts(out, baseColors);
            for(int i = 0; i < overlayColors.length; i++)
            {
                writeInts(out, overlayColors[i]);
            }
            writeRecord(STORE_NAME, bytes.toByteArray());
        } catch(Exception e)
        {
        }
    }

    /**
     * Writes a record store's only record
     */
    public static final void writeRecord(String name, byte[] data) throws Exception
    {
        // Passing true creates the store if it does not exist.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            if(store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            } else
            {
                // Record ids in a new store start at 1, so the single record added earlier is
                // record 1.
                store.setRecord(1, data, 0, data.length);
            }
        } finally
        {
            // Closes the store even when the write throws.
            store.closeRecordStore();
        }
    }

    /**
     * Reads a record store's only record, null when there is none
     */
    public static final byte[] readRecord(String name) throws Exception
    {
        // A first run finds a newly created, empty store and returns null.
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data;
    }

    /**
     * Reads the saved progress; keeps the new game when there is none
     */
    public final void load()
    {
        try
        {
            byte[] data = readRecord(STORE_NAME);
            if(data == null)
            {
                // With no record, the state set by the constructor's reset remains.
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            hasSavedGame = in.readBoolean();
            showHints = in.readBoolean();
            coins = in.readInt();
            totalScore = in.readInt();
            carId = in.readInt();
            topSpeed = in.readInt();
            racesRun = in.readInt();
            partState = in.readInt();
            // Reads the fields in the same order save writes them.
            for(int i = 0; i < RACES; i++)
            {
                status[i] = in.readByte();
                positions[i] = in.readByte();
                bestTimes[i] = in.readInt();
            }
            // The array lengths come from the current arrays, so the record must have been written
            // with the same Res.levelSizes.
            readInts(in, baseColors);
            for(int i = 0; i < overlayColors.length; i++)
            {
                readInts(in, overlayColors[i]);
            }
            // unlockedRace and playerLevel are not stored, so they are rebuilt from the loaded
            // status.
            updateUnlocks();
        } catch(Exception e)
        {
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws Exception
    {
        for(int i = 0; i < values.length; i++)
        {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws Exception
    {
        for(int i = 0; i < values.length; i++)
        {
            values[i] = in.readInt();
        }
    }
}
