/*
 * Loads seven categories of named records from a bundled binary resource into two static tables,
 * and adds one record's stat modifiers to a party unit. Call loadData once, through the singleton,
 * before applyEffects reads effectTable. nameTable and effectTable share category and entry
 * indices. Category 0 is a placeholder, so a reference whose category is 0 means no record.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {

    private static GameData instance;

    public static short[][][] effectTable = null;
    public static String[][] nameTable = null;

    private GameData() {
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /**
     * effectRef[0] selects the category and effectRef[1] the entry. Category 0 is skipped because
     * its placeholder row has only one field. Field 4 of the row counts the modifiers, and
     * modifier i uses field 5+3i as its type code and field 7+3i as its amount; field 6+3i is not
     * read here. Type codes 6 to 16 add to fixed unitStats columns, and any other code is ignored.
     * Example: field 4 = 2, fields 5 and 7 = 9 and 10, fields 8 and 10 = 13 and -3; column 1 gains
     * 10 and column 11 loses 3.
     */
    public static void applyEffects(int unitIndex, byte[] effectRef) {
        if (effectRef[0] != 0) {
            for (int i = 0; i < effectTable[effectRef[0]][effectRef[1]][4]; ++i) {
                switch (effectTable[effectRef[0]][effectRef[1]][5 + i * 3]) {
                    case 6:
                        PartyManager.unitStats[unitIndex][7] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 7:
                        PartyManager.unitStats[unitIndex][8] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 8:
                        PartyManager.unitStats[unitIndex][9] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 9:
                        PartyManager.unitStats[unitIndex][1] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 10:
                        PartyManager.unitStats[unitIndex][2] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 11:
                        PartyManager.unitStats[unitIndex][3] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 12:
                        PartyManager.unitStats[unitIndex][5] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 13:
                        PartyManager.unitStats[unitIndex][11] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 14:
                        PartyManager.unitStats[unitIndex][12] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 15:
                        PartyManager.unitStats[unitIndex][13] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                        break;
                    case 16:
                        PartyManager.unitStats[unitIndex][14] += effectTable[effectRef[0]][effectRef[1]][7 + i * 3];
                }
            }
        }
    }

    public final void loadData() {
        // An IOException ends loading silently, leaving the current category partly filled and any
        // later ones null.
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/i.hy"));
            // Eight slots: index 0 is the placeholder, and indices 1 to 7 are read from the
            // stream.
            effectTable = new short[8][][];
            nameTable = new String[8][];
            nameTable[0] = new String[]{""};
            effectTable[0] = new short[][]{{0}};

            for (int category = 1; category < 8; ++category) {
                // For each category the stream holds a signed byte entry count, that many UTF
                // strings, a signed byte field count, then the shorts row by row. Each count must
                // lie between 0 and 127.
                nameTable[category] = new String[stream.readByte()];

                for (int entry = 0; entry < nameTable[category].length; ++entry) {
                    nameTable[category][entry] = stream.readUTF();
                }

                effectTable[category] = new short[nameTable[category].length][stream.readByte()];

                for (int entry = 0; entry < nameTable[category].length; ++entry) {
                    // Every row has the same width, taken from row 0; with zero entries this loop
                    // never runs.
                    for (int field = 0; field < effectTable[category][0].length; ++field) {
                        effectTable[category][entry][field] = stream.readShort();
                    }
                }
            }

            stream.close();
        } catch (IOException ignored) {
        }

        // Asks for a garbage collection once loading has finished.
        System.gc();
    }
}
