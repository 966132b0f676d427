/*
 * Turns the text sources of a data folder into the binary files the game loads. Every table, map
 * and sprite is gathered into one id-keyed map and then written as the resource pack. Images and
 * sounds go straight to the output folder as separate files, and the string table is written last.
 * The pack map is a TreeMap, so entries are laid out in rising id order and a later put with the
 * same id replaces an earlier one. Each format mirrors the reader named in its method's comment,
 * so a change on either side must be made on both.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: writes the files the game reads, in the formats its reading code defines, from the
 * readable sources in the data folder: the string table /sr.ini (strings.txt), the resource pack
 * /res.raw (a sine table, tables.txt, world.txt and the sprites of art.txt) and the placeholder
 * images and sounds of art.txt.
 *
 * Usage: java ResourceGenerator.java DATA_DIR OUTPUT_DIR
 */
public class ResourceGenerator {

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        // Must run before readArt, which writes image and sound files straight into this folder.
        out.mkdirs();
        Map<Integer, byte[]> pack = new TreeMap<>();
        // The sine table goes in first, so a table in tables.txt or a sprite with id 5 replaces
        // it.
        pack.put(5, sineTable());
        readTables(lines(new File(data, "tables.txt")), pack);
        // The map is put after the tables, so it replaces a table with id 214, and a sprite with
        // that id would replace the map in turn.
        pack.put(214, world(lines(new File(data, "world.txt"))));
        readArt(lines(new File(data, "art.txt")), pack, out);
        write(new File(out, "res.raw"), resourcePack(pack));
        write(new File(out, "sr.ini"), stringTable(lines(new File(data, "strings.txt"))));
    }

    static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Only lines whose first character is # are dropped; an indented # line is kept and
            // parsed as data.
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        }
    }

    static int[] numbers(String line) {
        String[] words = line.trim().split("\\s+");
        int[] values = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            values[i] = Integer.parseInt(words[i]);
        }
        return values;
    }

    /** ScoreMidlet.skipToLocale and loadStringTable: one locale "en", its block sorted by index. */
    static byte[] stringTable(List<String> lines) throws IOException {
        TreeMap<Integer, String> strings = new TreeMap<>();
        for (String line : lines) {
            // Each line is an index, one space, then the text, which may hold further spaces. A
            // line with no space makes substring throw, and a repeated index keeps its last text.
            int space = line.indexOf(' ');
            strings.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeInt(1);
        stream.writeUTF("en");
        // The block offset is absolute: 4 bytes for the count, 4 for the UTF length and the two
        // letters, and 4 for this int itself. That gives 8 + 4 = 12, exactly where skipToLocale's
        // pos ends, so it skips nothing.
        stream.writeInt(stream.size() + 4);
        stream.writeInt(strings.size());
        // loadStringTable reads this int and ignores it.
        stream.writeInt(0);
        for (Map.Entry<Integer, String> entry : strings.entrySet()) {
            stream.writeInt(entry.getKey());
            stream.writeUTF(entry.getValue());
        }
        return bytes.toByteArray();
    }

    /** ScoreMidlet.openEntry: 4 skipped bytes, a count, entries {id, version, offset, length}, the data. */
    static byte[] resourcePack(Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeInt(0);
        // The count and the ids are single bytes that openEntry reads back unsigned, so both must
        // stay within 0 to 255; writeByte keeps only the low eight bits.
        stream.writeByte(entries.size());
        int offset = 0;
        for (Map.Entry<Integer, byte[]> entry : entries.entrySet()) {
            stream.writeByte(entry.getKey());
            stream.writeByte(0);
            // Offsets count from the end of the table. With a 256-byte entry first, the next
            // entry's offset is 256.
            stream.writeInt(offset);
            stream.writeInt(entry.getValue().length);
            offset += entry.getValue().length;
        }
        for (byte[] entry : entries.values()) {
            stream.write(entry);
        }
        return bytes.toByteArray();
    }

    static byte[] sineTable() {
        byte[] table = new byte[256];
        for (int i = 0; i < 256; i++) {
            // One full turn over 256 steps, scaled to -127..127: index 64 gives 127, index 128
            // gives 0 and index 192 gives -127.
            table[i] = (byte) Math.round(127 * Math.sin(2 * Math.PI * i / 256));
        }
        return table;
    }

    /**
     * GameCanvas.decodeTable: each value plus the offset takes BITS bits, its lowest bit first,
     * and the bits fill each byte from the top.
     */
    static void readTables(List<String> lines, Map<Integer, byte[]> pack) {
        int index = 0;
        while (index < lines.size()) {
            // A header line reads table ID BITS OFFSET; every following line up to the next line
            // starting with table holds that table's values.
            String[] head = lines.get(index++).trim().split("\\s+");
            int id = Integer.parseInt(head[1]);
            int bits = Integer.parseInt(head[2]);
            int offset = Integer.parseInt(head[3]);
            List<Boolean> stream = new ArrayList<>();
            while (index < lines.size() && !lines.get(index).startsWith("table")) {
                for (int value : numbers(lines.get(index++))) {
                    int field = value + offset;
                    // The field must fit in BITS bits; with BITS 4 and OFFSET 8, values from -8 to
                    // 7 are allowed.
                    if (field < 0 || field >= 1 << bits) {
                        throw new IllegalArgumentException("table " + id + ": " + value + " does not fit");
                    }
                    for (int bit = 0; bit < bits; bit++) {
                        stream.add((field >> bit & 1) == 1);
                    }
                }
            }
            // Rounds up to whole bytes; the unused low bits of the last byte stay 0.
            byte[] packed = new byte[(stream.size() + 7) / 8];
            for (int bit = 0; bit < stream.size(); bit++) {
                if (stream.get(bit)) {
                    // Bit k of the stream lands in byte k/8 at mask 0x80 >> k%8. With BITS 3, the
                    // value 6 gives the bits 0, 1, 1 and a first byte of 0x60.
                    packed[bit / 8] |= 0x80 >> bit % 8;
                }
            }
            pack.put(id, packed);
        }
    }

    /** GameCanvas.loadAreaMap: 2 skipped bytes, then the block rows, two blocks a byte, the left one high. */
    static byte[] world(List<String> rows) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Two zero bytes for the header that loadAreaMap skips.
        bytes.write(0);
        bytes.write(0);
        for (String row : rows) {
            for (int i = 0; i < row.length(); i += 2) {
                // Each pair of hex digits becomes one byte, so a row must have an even length. For
                // example, 1F gives 0x1F: block 1 on the left and block 15 on the right.
                bytes.write(Integer.parseInt(row.substring(i, i + 2), 16));
            }
        }
        return bytes.toByteArray();
    }

    static String fileName(int id, String extension) {
        // The id in upper-case hex after an underscore: 26 gives _1A.
        return "_" + Integer.toHexString(id).toUpperCase() + "." + extension;
    }

    /** Images, silent sounds, and the sprites of Sprite.load (format 4096, not scaled). */
    static void readArt(List<String> lines, Map<Integer, byte[]> pack, File out) throws IOException {
        List<String> sheets = new ArrayList<>();
        List<String> sequences = new ArrayList<>();
        int spriteId = -1;
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                // image ID WIDTH HEIGHT COLOUR draws a solid rectangle in one colour given in hex.
                case "image" -> {
                    int width = Integer.parseInt(words[2]);
                    int height = Integer.parseInt(words[3]);
                    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            image.setRGB(x, y, Integer.parseInt(words[4], 16));
                        }
                    }
                    ImageIO.write(image, "png", new File(out, fileName(Integer.parseInt(words[1]), "png")));
                }
                case "sound" -> write(new File(out, fileName(Integer.parseInt(words[1]), "wav")), silentWave());
                case "sprite" -> {
                    // A sprite line closes the previous sprite, so each sprite gets the frame and
                    // seq lines that follow its own sprite line.
                    if (spriteId != -1) {
                        pack.put(spriteId, sprite(sheets, sequences));
                    }
                    spriteId = Integer.parseInt(words[1]);
                    sheets = new ArrayList<>();
                    sequences = new ArrayList<>();
                }
                case "frame" -> sheets.add(line);
                case "seq" -> sequences.add(line);
                default -> throw new IllegalArgumentException(line);
            }
        }
        if (spriteId != -1) {
            pack.put(spriteId, sprite(sheets, sequences));
        }
    }

    static byte[] sprite(List<String> sheets, List<String> sequences) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        // These header values are the same for every sprite: the leading int, format 4096 and two
        // false flags.
        stream.writeInt(559038736);
        stream.writeShort(4096);
        stream.writeBoolean(false);
        stream.writeBoolean(false);
        stream.writeByte(sheets.size());
        List<int[]> frameSizes = new ArrayList<>();
        for (String sheet : sheets) {
            String[] words = sheet.trim().split("\\s+");
            // A frame line holds three numbers after its keyword, each written as a byte. The
            // second and third are kept as the width and height used for the step offsets below.
            for (int i = 1; i < 4; i++) {
                stream.writeByte(Integer.parseInt(words[i]));
            }
            frameSizes.add(new int[] { Integer.parseInt(words[2]), Integer.parseInt(words[3]) });
        }
        stream.writeByte(sequences.size());
        for (String sequence : sequences) {
            String[] words = sequence.trim().split("\\s+");
            // A seq line is seq, then a flag that is true only for the word 1, then steps of three
            // numbers joined by colons.
            stream.writeBoolean(words[1].equals("1"));
            stream.writeByte(words.length - 2);
            for (int i = 2; i < words.length; i++) {
                String[] step = words[i].split(":");
                // The sheet index must name an earlier frame line of this sprite, or
                // frameSizes.get throws.
                int sheet = Integer.parseInt(step[0]);
                stream.writeByte(sheet);
                stream.writeByte(Integer.parseInt(step[1]));
                // Offsets are minus half the width and height: a 24 by 16 sheet gives -12 and -8.
                // An odd width of 5 gives -5/2 = -2, because division truncates toward zero.
                stream.writeShort(-frameSizes.get(sheet)[0] / 2);
                stream.writeShort(-frameSizes.get(sheet)[1] / 2);
                stream.writeShort(Integer.parseInt(step[2]));
                stream.writeBoolean(false);
                stream.writeBoolean(false);
            }
        }
        return bytes.toByteArray();
    }

    /** A tenth of a second of silence: RIFF WAVE, PCM, 8 kHz, 8 bits, mono. */
    static byte[] silentWave() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeBytes("RIFF");
        // RIFF fields are little-endian while DataOutputStream writes big-endian, hence each
        // reverseBytes. 36 + 800 is the whole file size minus the 8 bytes of RIFF and this field.
        stream.writeInt(Integer.reverseBytes(36 + samples));
        stream.writeBytes("WAVEfmt ");
        stream.writeInt(Integer.reverseBytes(16));
        stream.writeShort(Short.reverseBytes((short) 1));
        stream.writeShort(Short.reverseBytes((short) 1));
        stream.writeInt(Integer.reverseBytes(8000));
        // The byte rate equals the sample rate for one channel of one byte, and the block
        // alignment below is 1.
        stream.writeInt(Integer.reverseBytes(8000));
        stream.writeShort(Short.reverseBytes((short) 1));
        stream.writeShort(Short.reverseBytes((short) 8));
        stream.writeBytes("data");
        stream.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM samples are unsigned, so 128 is the midpoint and gives silence.
            stream.writeByte(128);
        }
        return bytes.toByteArray();
    }
}
