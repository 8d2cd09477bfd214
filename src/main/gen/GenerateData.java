import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources: the data tables, stages, scripts, placeholder art and silent music
 * under src/main/resources, the least content that lets every job be played. Run from the project
 * root:
 *
 *     java src/main/gen/GenerateData.java src/main/resources
 *
 * The formats are the ones the loaders read (all big-endian, as DataOutputStream writes them).
 * Two formats are defined here, for the classes the first commit was missing:
 * - Map layers, "/m/" + name + ".hy" (MapManager): short columns, short rows, then one byte per
 *   tile, row by row. In the tile layer "<n>m" a byte is a cell of the tile image "/m/<mapId>.png"
 *   (16 x 16 cells, left to right); in the collision layer "<n>c" non-zero is a blocked tile.
 * - Scripts (ScriptPlayer): "/s/c<stage>.hy" holds an int command count, then each command as an
 *   unsigned byte length and its bytes; "/s/s<stage>.hy" an int count and the lines as UTF;
 *   "/s/n.hy" an unsigned byte count and the speaker names as UTF (speaker k is name k - 1).
 * Every image is one plain colour, sized to cover what the code cuts from it.
 */
public class GenerateData {
    static File root;

    // Colours that tell things apart on a screenshot.
    static final int PARTY = 0x3060E0, NPC = 0x30A040, SHOPKEEPER = 0x20A0A0, CHEST = 0x906020,
            ENEMY = 0xD03030, BOSS = 0x801818, OBSTACLE = 0x808080, TRIGGER = 0x8040C0,
            FLOOR = 0x507040, WALL = 0x303030, UI = 0xC0C0C0, EFFECT = 0xF0E040;

    public static void main(String[] args) throws IOException {
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        art();
        music();
        tables();
        stage0();
        stage2();
        stage3();
        strings("/s/n.hy", false, "长老", "商人");
        // Quest entry n: title 2n, text 2n + 1. Key 0 shows text 2c + 1 as the hint for c active
        // entries; entry 2 is never set, so its text is the hint once the elder sets 1 and 4.
        strings("/s/t.hy", false,
                "", "",
                "拜见长老", "长老托付之事，尚未完成。",
                "提示", "出村东之门到百花谷，再由世界地图前往峨眉山。",
                "备用任务", "暂无内容。",
                "开启峨眉", "世界地图上的峨眉山已可前往。");
    }

    // ---------------------------------------------------------------- art

    static void art() throws IOException {
        image("/l/l1", 120, 60, 0x204080);
        image("/l/l", 120, 60, 0x204080);
        image("/l/c", 80, 20, 0x406080);
        image("/l/cv", 240, 320, 0x283850);
        image("/u/b", 6, 6, UI);
        image("/u/b1", 6, 6, 0xE0C060);
        image("/u/jqs", 13, 39, 0x505050);
        // Digit strips: ten glyph cells and the extra marks cut beside them.
        image("/u/n0", 183, 14, 0xF0F0F0);
        image("/u/n1", 90, 8, 0xF0F0F0);
        image("/u/n2", 70, 7, 0xF0F0F0);
        image("/u/sh", 14, 60, 0x404040);
        image("/u/yn", 14, 22, UI);
        image("/u/mon", 12, 12, 0xE0C020);
        int[][] labels = {{23, 55}, {23, 22}, {23, 44}, {25, 182}, {23, 66}, {47, 44}, {35, 44}, {26, 65}};
        for (int i = 0; i < labels.length; i++) {
            image("/u/w" + i, labels[i][0], labels[i][1], UI);
        }
        image("/u/arrow", 33, 22, UI);
        image("/u/ic", 21, 100, UI);
        for (int i = 0; i < 3; i++) {
            image("/u/" + i, 51, 74, PARTY);
        }
        image("/u/m", 73, 104, UI);
        image("/u/wm", 240, 240, 0x406030);
        // Battle: portraits, backgrounds for stage tiers 1 and 2, turn icons, arrow, buff icons.
        for (int i = 0; i < 4; i++) {
            image("/f/p" + i, 50, 20, PARTY);
        }
        image("/f/bg1", 240, 220, 0x304020);
        image("/f/bg2", 240, 220, 0x203040);
        for (int i = 0; i < 6; i++) {
            image("/f/t" + i, 12, i < 4 ? 16 : 12, i < 4 ? PARTY : ENEMY);
        }
        image("/f/arrow", 24, 16, EFFECT);
        image("/f/buff", 42, 13, EFFECT);
        // Tile images: cell 0 floor, cell 1 wall.
        for (int map = 0; map < 3; map++) {
            BufferedImage tiles = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = tiles.createGraphics();
            g.setColor(new Color(FLOOR));
            g.fillRect(0, 0, 16, 16);
            g.setColor(new Color(WALL));
            g.fillRect(16, 0, 16, 16);
            g.dispose();
            write("/m/" + map + ".png", tiles);
        }

        // Field sprites. Party members: 16 animations (4 groups x 4 directions) of equal length.
        for (int i = 0; i < 4; i++) {
            sprite("" + (10 + i), 24, 32, PARTY + i * 0x101000, -12, -32, 16, 2, 8, false);
        }
        sprite("20", 24, 32, NPC, -12, -32, 1, 2, 8, false);        // elder
        sprite("21", 24, 32, SHOPKEEPER, -12, -32, 1, 2, 8, false); // shopkeeper
        sprite("22", 24, 17, CHEST, -12, -12, 2, 1, 1, false);      // chest: closed, open
        sprite("23", 24, 24, OBSTACLE, -12, -24, 1, 1, 1, false);   // rock
        sprite("24", 30, 30, ENEMY, -15, -30, 1, 2, 8, false);      // chaser
        sprite("25", 16, 16, TRIGGER, -8, -8, 1, 1, 1, false);      // door / trigger
        sprite("26", 16, 16, BOSS, -8, -8, 1, 1, 1, false);         // boss trigger
        sprite("54", 12, 12, EFFECT, -6, -6, 3, 2, 6, false);       // world map cursor
        sprite("200", 16, 6, EFFECT, -8, -40, 1, 2, 6, false);      // name tag while flying
        sprite("201", 10, 10, EFFECT, -10, -10, 1, 2, 6, false);    // field popup
        sprite("300", 20, 16, 0xF0F0F0, 0, -16, 11, 4, 2, false);  // speech and effect bubble
        // Battle figures: heroes 0..3, monster 100, boss 101. Animations idle, run, strike, cast,
        // hurt, down (no parts, so the fallen vanish).
        for (int i = 0; i < 4; i++) {
            sprite("" + i, 32, 48, PARTY + i * 0x101000, -16, -48, 6, 2, 4, true);
        }
        sprite("100", 32, 32, ENEMY, -16, -32, 6, 2, 4, true);
        sprite("101", 48, 64, BOSS, -24, -64, 6, 2, 4, true);
        sprite("skill", 24, 24, EFFECT, -12, -36, 8, 2, 4, false);
        menuRing();
    }

    /** The battle command ring: a marker at the centre, then one at each command's place. */
    static void menuRing() throws IOException {
        int[][] at = {{-6, -6}, {-6, -6}, {-6, -6}, {-6, -36}, {-36, -6}, {24, -6}, {-6, 24}, {-6, -66}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.write(new byte[]{12, 12, 0, 0});
        out.writeByte(at.length);
        for (int[] place : at) {
            out.writeByte(1);
            out.write(new byte[]{0, 0, (byte) place[0], (byte) place[1]});
        }
        out.writeByte(at.length);
        for (int s = 0; s < at.length; s++) {
            out.write(new byte[]{2, 1, (byte) s});
        }
        write("/n/menu.hy", bytes.toByteArray());
        image("/n/menu", 12, 12, EFFECT);
    }

    /**
     * A sprite of one part, the whole w x h image, drawn at (dx, dy) from its position. Frame 0
     * shows the part, frame 1 shows nothing. Each of the given animations shows frame 0 for
     * entries x ticks; with lastEmpty the last animation shows frame 1 instead.
     */
    static void sprite(String name, int w, int h, int colour, int dx, int dy, int animations,
                       int entries, int ticks, boolean lastEmpty) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.write(new byte[]{(byte) h, (byte) w, 0, 0});
        out.writeByte(2);
        out.writeByte(1);
        out.write(new byte[]{0, 0, (byte) dx, (byte) dy});
        out.writeByte(0);
        out.writeByte(animations);
        for (int a = 0; a < animations; a++) {
            byte frame = (byte) (lastEmpty && a == animations - 1 ? 1 : 0);
            // Run-length: the first half holds the counts, the second half the frames.
            out.writeByte(2 * entries);
            for (int e = 0; e < entries; e++) {
                out.writeByte(ticks);
            }
            for (int e = 0; e < entries; e++) {
                out.writeByte(frame);
            }
        }
        write("/n/" + name + ".hy", bytes.toByteArray());
        image("/n/" + name, w, h, colour);
    }

    static void image(String path, int w, int h, int colour) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, w, h);
        g.dispose();
        write(path + ".png", image);
    }

    /** Silent MIDI: one track that waits 480 ticks, then ends. */
    static void music() throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0x60, (byte) 0xFF, 0x2F, 0};
        for (int i = 1; i <= 3; i++) {
            write("/u/" + i + "m.mid", midi);
        }
    }

    // ---------------------------------------------------------------- tables

    static void tables() throws IOException {
        // Starting levels of heroes 0..3.
        DataOutputStream lv = open("/d/lv.hy");
        lv.writeByte(4);
        for (int level : new int[]{1, 3, 1, 1}) {
            lv.writeShort(level);
        }
        lv.close();

        // Heroes: speed, evasion, crit, attack (base, growth), special, defence (base, growth),
        // HP (base, growth), MP (base, growth), gauge gain, unused.
        String[] heroes = {"白发", "卓一航", "铁飞花", "岳鸣珂"};
        DataOutputStream hero = open("/d/hero.hy");
        hero.writeByte(heroes.length);
        for (String name : heroes) {
            hero.writeUTF(name);
        }
        hero.writeByte(15);
        for (int i = 0; i < heroes.length; i++) {
            shorts(hero, 0, 20 - i, 5, 10, 30, 3, 3, 5, 1, 100, 20, 30, 5, 20, 0);
        }
        hero.close();

        // Skills per hero: row 0 the special; then a damage, a heal and a buff skill. Columns:
        // level learned, kind (1 damage, 2 heal, 3 buff), effect, target, power, MP, buff, chance.
        for (int h = 1; h <= 4; h++) {
            DataOutputStream skills = open("/d/h" + h + "s.hy");
            skills.writeByte(4);
            String[][] texts = {{"绝技", "元神绝技"}, {"剑气", "单体伤害"}, {"回春", "单体回复"}, {"凝神", "提升攻击"}};
            for (String[] text : texts) {
                skills.writeUTF(text[0]);
                skills.writeUTF(text[1]);
            }
            skills.writeByte(8);
            shorts(skills, 0, 0, 3, 0, 0, 0, 0, 0);
            shorts(skills, 1, 1, 1, 3, 20, 5, 2, 0);
            shorts(skills, 1, 2, 2, 1, 40, 5, 0, 0);
            shorts(skills, 3, 3, 2, 0, 0, 5, 0, 100);
            skills.close();
        }

        // Monster skills: effect, target (3 one hero, 4 all), buff, buff chance.
        DataOutputStream ms = open("/d/ms.hy");
        ms.writeByte(1);
        ms.writeUTF("毒牙");
        ms.writeByte(4);
        shorts(ms, 1, 3, 1, 30);
        ms.close();

        // Buffs: turns, modifier count, then (slot, value) pairs.
        DataOutputStream bf = open("/d/bf.hy");
        String[] buffs = {"攻击提升", "中毒", "防御下降"};
        bf.writeByte(buffs.length);
        for (String name : buffs) {
            bf.writeUTF(name);
        }
        bf.writeByte(4);
        shorts(bf, 3, 1, 5, 150);
        shorts(bf, 3, 1, 1, -5);
        shorts(bf, 3, 1, 6, 70);
        bf.close();

        // Monsters of stage 0: min and max level, templates, drop grid.
        DataOutputStream md = open("/d/md0.hy");
        md.writeByte(1);
        md.writeByte(5);
        md.writeByte(1);
        md.writeUTF("野狼");
        md.writeByte(18);
        shorts(md, 100, 15, 70, 5, 5, 10, 2, 2, 0, 30, 5, 2, 0, 1, 0, 2, 0, 0);
        md.writeByte(2);
        md.writeByte(4);
        shorts(md, 6, 0, 1, 50);
        shorts(md, 8, 0, 50, 100);
        md.close();

        // Boss 1.
        DataOutputStream boss = open("/d/boss1.hy");
        boss.writeUTF("萨兀护法");
        boss.writeByte(3);
        boss.writeByte(16);
        shorts(boss, 0, 101, 12, 70, 0, 5, 12, 2, 3, 1, 30, 5, 2, 0, 2, 0, 1, 0, 0);
        shorts(boss, 1, 6, 0, 2);
        boss.close();

        items();

        // Shops: section 0 consumables, section 1 equipment; one shop (id 0) each.
        DataOutputStream shop = open("/d/shop.hy");
        shop.writeByte(1);
        shop.writeByte(3);
        shop.write(new byte[]{6, 0, 6, 1, 6, 2});
        shop.writeByte(1);
        shop.writeByte(3);
        shop.write(new byte[]{1, 1, 2, 0, 3, 1});
        shop.close();
    }

    /**
     * Items, categories 1..7 with 12 columns: owner (0 anyone), level, two unused, effect count,
     * (type, unused, amount), unused pairs, price in hundreds. Equipment 1..5 has 40 entries, as
     * the starting gear uses indices up to 37.
     */
    static void items() throws IOException {
        DataOutputStream out = open("/d/i.hy");
        String[] kinds = {"剑", "冠", "袍", "靴", "佩"};
        int[][] effects = {{13, 1}, {14, 2}, {6, 20}, {9, 2}, {7, 10}};
        for (int c = 0; c < 5; c++) {
            out.writeByte(40);
            for (int i = 0; i < 40; i++) {
                out.writeUTF(kinds[c] + (i + 1));
            }
            out.writeByte(12);
            for (int i = 0; i < 40; i++) {
                shorts(out, 0, 1, 0, 0, 1, effects[c][0], 0, effects[c][1] + i / 10, 0, 0, 0, 5);
            }
        }
        // Consumables: restore HP (3), restore MP (4), battle-only cure (-1).
        String[] names = {"金创药", "回气丹", "解毒散", "大还丹", "玉露", "续命膏", "灵芝"};
        int[][] use = {{3, 50}, {4, 30}, {-1, 0}, {3, 150}, {4, 80}, {3, 300}, {4, 200}};
        out.writeByte(names.length);
        for (String name : names) {
            out.writeUTF(name);
        }
        out.writeByte(12);
        for (int[] u : use) {
            shorts(out, 0, 1, 0, 0, 0, u[0], 0, u[1], 0, 0, 0, 1);
        }
        out.writeByte(1);
        out.writeUTF("信物");
        out.writeByte(12);
        shorts(out, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        out.close();
    }

    // ---------------------------------------------------------------- stages

    /** Stage 0: 30 x 40 tiles with border walls and a wall across the south-west. */
    static void stage0() throws IOException {
        byte[][] walls = border(30, 40);
        for (int c = 1; c < 20; c++) {
            walls[30][c] = 1;
        }
        layers(0, walls);
        Stage w = new Stage("/w/0.hy", "百花村", 0);
        party(w, 240, 320);
        w.sprite(20, 240, 260, 0, 32, 1);                    // elder: talker, label 1
        w.sprite(21, 320, 320, 0, 8 | 32, 1, 2);             // shopkeeper: solid talker, label 2
        w.sprite(22, 240, 380, 0, 136, 5, 6, 1, 1);          // chest 5: MP potion
        w.sprite(22, 160, 320, 0, 136, 6, 8, 0, 1);          // chest 6: 1000 gold
        w.sprite(22, 160, 260, 0, 136, 10, 1, 2, 1);         // chest 10: locked
        w.sprite(23, 320, 420, 0, 8, 1, 30);                 // rock
        w.sprite(24, 100, 560, 0, 16, 1, 0, 30, 0, 4);       // chaser
        w.sprite(25, 400, 260, 0, 2, 20);                    // door to stage 2, label 20
        w.sprite(26, 400, 100, 0, 2, 21);                    // boss trigger, label 21
        w.close();

        Script s = new Script(0);
        // First arrival (new game): place the party and greet.
        s.cmd(34, 1, 80, 0);
        s.cmd(49, hi(240), lo(240), hi(320), lo(320), 1);
        s.cmd(36, 80, 1);
        s.say(-1, "此地便是百花村，先去拜见长老吧。");
        s.cmd(4);
        // Every later arrival keeps the loaded or door position.
        s.cmd(34, 0);
        s.cmd(4);
        // The elder, first talk: a lesson, a gift, experience, a companion, a quest, a region.
        // Command 1 pans the camera to the elder and back to the party (x, y, frames); command 10
        // shows the companion east of the party (0 frames), then walks it in (18 frames).
        s.cmd(37, 1, 1, 81, 0);
        s.cmd(1, hi(240), lo(240), hi(260), lo(260), 8);
        s.say(1, "你来了。萨兀教卷土重来，江湖又起风波。");
        s.say(-1, "弟子愿往峨眉一探究竟。");
        s.cmd(1, hi(240), lo(240), hi(280), lo(280), 8);
        s.cmd(5, 6, 0, 2);
        s.cmd(19, 0, 1);
        s.say(1, "让卓一航与你同行。");
        s.cmd(10, -2, hi(336), lo(336), hi(272), lo(272), 2, 0, 1);
        s.cmd(10, -2, hi(264), lo(264), hi(272), lo(272), 2, 18, 1);
        s.cmd(17, -2);
        s.cmd(36, 1, 1);
        s.cmd(36, 4, -1);
        s.cmd(36, 81, 1);
        s.cmd(4);
        // The elder, later talks.
        s.cmd(37, 1, 1, 81, 1);
        s.say(1, "峨眉山已在世界地图上标出，去吧。");
        s.cmd(4);
        // The shopkeeper opens shop 0.
        s.cmd(37, 2, 0);
        s.say(2, "客官要买些什么？");
        s.cmd(43, 0);
        s.cmd(4);
        // The door to stage 2, once the elder has spoken.
        s.cmd(35, 20, 1, 81, 1);
        s.cmd(30, 20, 2, 0, hi(120), lo(120), hi(240), lo(240), 0);
        // The boss, once.
        s.cmd(35, 21, 1, 82, 0);
        s.say(-1, "护法在此，看招！");
        s.cmd(44, 1, 1);
        s.cmd(36, 82, 1);
        s.say(-1, "护法已败，村子暂且安宁。");
        s.cmd(4);
        s.close();
    }

    /** Stage 2: one screen, reached by the door; its trigger opens the world map. */
    static void stage2() throws IOException {
        layers(1, border(15, 20));
        Stage w = new Stage("/w/2.hy", "百花谷", 1);
        party(w, 120, 240);
        w.sprite(25, 120, 80, 0, 2, 20);                     // world map trigger, label 20
        w.close();
        Script s = new Script(2);
        // Arrivals from the world map stand below the trigger; door arrivals keep the door's spot.
        s.cmd(34, 0);
        s.cmd(47);
        s.cmd(49, hi(120), lo(120), hi(160), lo(160), 1);
        s.cmd(4);
        s.cmd(35, 20, 0);
        s.cmd(48);
        s.close();
    }

    /** Stage 3: one screen, reached from the world map once flag 4 is set; the paid area. */
    static void stage3() throws IOException {
        layers(2, border(15, 20));
        Stage w = new Stage("/w/3.hy", "峨眉山", 2);
        party(w, 120, 200);
        w.sprite(25, 120, 80, 0, 2, 22);                     // paid area trigger, label 22
        w.close();
        Script s = new Script(3);
        s.cmd(34, 0);
        s.cmd(47);
        s.cmd(49, hi(120), lo(120), hi(200), lo(200), 1);
        s.cmd(4);
        // Kind 9 asks for the purchase while unpaid; once paid, the always-true condition on
        // flag 99 goes on to the next command.
        s.cmd(35, 22, 0);
        s.cmd(30, 22, 9, 1, 99, 0, 0, 0, 0, 0, 0);
        s.say(-1, "前方便是峨眉金顶。");
        s.cmd(4);
        s.close();
    }

    /** The four party members, all at one place; only -1 is shown at first. */
    static void party(Stage w, int x, int y) throws IOException {
        for (int i = 0; i < 4; i++) {
            w.sprite(10 + i, x, y, 1, 64 | (i == 0 ? 0 : 4), -1 - i);
        }
    }

    static byte[][] border(int columns, int rows) {
        byte[][] walls = new byte[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                walls[r][c] = (byte) (r == 0 || c == 0 || r == rows - 1 || c == columns - 1 ? 1 : 0);
            }
        }
        return walls;
    }

    /** Writes "/m/<n>m.hy" and "/m/<n>c.hy": walls show as tile 1 and block. */
    static void layers(int n, byte[][] walls) throws IOException {
        for (String layer : new String[]{"m", "c"}) {
            DataOutputStream out = open("/m/" + n + layer + ".hy");
            out.writeShort(walls[0].length);
            out.writeShort(walls.length);
            for (byte[] row : walls) {
                out.write(row);
            }
            out.close();
        }
    }

    /** A world file: name, tile image id, layer names n + "m" and n + "c", then sprites. */
    static class Stage {
        final String path;
        final ByteArrayOutputStream records = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(records);
        final String name;
        final int map;
        int count;

        Stage(String path, String name, int map) {
            this.path = path;
            this.name = name;
            this.map = map;
        }

        /** A sprite: id, position, animation, class flags, then its own data bytes. */
        void sprite(int id, int x, int y, int animation, int flags, int... data) throws IOException {
            out.writeByte(id);
            out.writeShort(x);
            out.writeShort(y);
            out.writeByte(2 + data.length);
            out.writeByte(animation);
            out.writeByte(flags);
            for (int d : data) {
                out.writeByte(d);
            }
            count++;
        }

        void close() throws IOException {
            DataOutputStream file = open(path);
            file.writeUTF(name);
            file.writeByte(map);
            file.writeByte(map);
            file.writeByte(map);
            file.writeByte(count);
            file.write(records.toByteArray());
            file.close();
        }
    }

    /** A stage script and its lines. */
    static class Script {
        final int stage;
        final ByteArrayOutputStream commands = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(commands);
        final java.util.List<String> lines = new java.util.ArrayList<>();
        int count;

        Script(int stage) {
            this.stage = stage;
        }

        void cmd(int... bytes) throws IOException {
            out.writeByte(bytes.length);
            for (int b : bytes) {
                out.writeByte(b);
            }
            count++;
        }

        /** Command 2: a line said by a speaker (1.. named in /s/n.hy, -1..-3 heroes). */
        void say(int speaker, String line) throws IOException {
            cmd(2, speaker, lines.size());
            lines.add(line);
        }

        void close() throws IOException {
            DataOutputStream file = open("/s/c" + stage + ".hy");
            file.writeInt(count);
            file.write(commands.toByteArray());
            file.close();
            strings("/s/s" + stage + ".hy", true, lines.toArray(new String[0]));
        }
    }

    // ---------------------------------------------------------------- output

    static int hi(int value) {
        return value >> 8;
    }

    static int lo(int value) {
        return value & 255;
    }

    static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /** A string table: an int count (script lines) or an unsigned byte count, then UTF. */
    static void strings(String path, boolean intCount, String... strings) throws IOException {
        DataOutputStream out = open(path);
        if (intCount) {
            out.writeInt(strings.length);
        } else {
            out.writeByte(strings.length);
        }
        for (String s : strings) {
            out.writeUTF(s);
        }
        out.close();
    }

    static DataOutputStream open(String path) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }

    static void write(String path, byte[] bytes) throws IOException {
        try (OutputStream out = open(path)) {
            out.write(bytes);
        }
    }

    static void write(String path, BufferedImage image) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
