import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources from the readable files beside it (run by the build as
 * `java MakeData.java <this folder> <output folder>`):
 * lang.txt to /lang.dat, assets.txt to the packed files res_N.bin (blank one-colour PNG
 * placeholders) and the silent MIDI tracks, game.txt to /game.desc, and levels/NAME.txt to
 * /NAME.lvl.
 */
public class MakeData {
    /** The extra shorts each level record type carries after its twelve common fields. */
    static final Map<Integer, Integer> EXTRA = Map.of(2, 2, 25, 2, 26, 2, 27, 2, 28, 2, 29, 2, 30, 2, 31, 2);

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        writeStrings(new File(in, "lang.txt"), new File(out, "lang.dat"));
        writeAssets(new File(in, "assets.txt"), out);
        write(new File(out, "game.desc"), tokens(lines(new File(in, "game.txt"))));
        for (File level : new File(in, "levels").listFiles()) {
            String name = level.getName().replace(".txt", ".lvl");
            write(new File(out, name), level(lines(level)));
        }
    }

    /**
     * The lines of a text file without blank lines and comments: "# " at a line's start or after
     * two spaces (a lone # is a map's wall).
     */
    static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String text = line.replaceFirst("(^|\\s{2,})# .*$", "").strip();
            if (!text.isEmpty()) result.add(text);
        }
        return result;
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }

    /** "N text" lines, \n for a line break; indices not given are empty strings. */
    static void writeStrings(File source, File target) throws IOException {
        Map<Integer, String> strings = new LinkedHashMap<>();
        int count = 0;
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("//")) continue;
            int space = line.indexOf(' ');
            int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            strings.put(index, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
            count = Math.max(count, index + 1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(count);
        for (int index = 0; index < count; index++) data.writeUTF(strings.getOrDefault(index, ""));
        write(target, bytes.toByteArray());
    }

    /**
     * "image PACK NAME WxH COLOUR[,COLOUR...] [CWxCH]": a PNG in the packed file PACK, cut into
     * cells of CWxCH that take the colours in turn; "midi NAME": a silent track.
     */
    static void writeAssets(File source, File out) throws IOException {
        Map<String, Map<String, byte[]>> packs = new LinkedHashMap<>();
        for (String line : lines(source)) {
            String[] word = line.split("\\s+");
            if (word[0].equals("midi")) {
                // A format 0 file whose one track holds only its end.
                byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
                write(new File(out, word[1]), midi);
                continue;
            }
            String[] size = word[3].split("x");
            String[] colours = word[4].split(",");
            String[] cell = (word.length > 5 ? word[5] : word[3]).split("x");
            int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
            int cellWidth = Integer.parseInt(cell[0]), cellHeight = Integer.parseInt(cell[1]);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int columns = Math.max(1, width / cellWidth);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = Math.min(y / cellHeight, height / cellHeight - 1) * columns + Math.min(x / cellWidth, columns - 1);
                    image.setRGB(x, y, Integer.parseInt(colours[index % colours.length], 16));
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            packs.computeIfAbsent(word[1], key -> new LinkedHashMap<>()).put(word[2], png.toByteArray());
        }
        for (Map.Entry<String, Map<String, byte[]>> pack : packs.entrySet()) {
            write(new File(out, pack.getKey()), pack(pack.getValue()));
        }
    }

    /**
     * short header size, short count, per entry UTF name, int offset from the header's end and
     * short size, then the entries.
     */
    static byte[] pack(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream tableData = new DataOutputStream(table);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (entry.getValue().length > Short.MAX_VALUE) throw new IOException(entry.getKey() + " is too large");
            tableData.writeUTF(entry.getKey());
            tableData.writeInt(body.size());
            tableData.writeShort(entry.getValue().length);
            body.write(entry.getValue());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(all);
        data.writeShort(4 + table.size());
        data.writeShort(entries.size());
        table.writeTo(all);
        body.writeTo(all);
        return all.toByteArray();
    }

    /** Whitespace-separated values: "text" is a UTF string, a plain number a byte. */
    static byte[] tokens(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (String line : lines) {
            for (String word : line.split("\\s+")) {
                if (word.startsWith("\"")) data.writeUTF(word.substring(1, word.length() - 1));
                else data.writeByte(Integer.parseInt(word));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * "tile C N" lines map a map character to a tile value (tile + tile count * layer); the rows
     * after "map" are the map, one text line per row; the lines after "entities" are records:
     * type id x y layer group extraA extraB kindCode enabled paramA paramB, then the extra shorts
     * of its type.
     */
    static byte[] level(List<String> lines) throws IOException {
        Map<Character, Integer> tiles = new LinkedHashMap<>();
        List<String> rows = new ArrayList<>();
        List<String> records = new ArrayList<>();
        List<String> part = null;
        for (String line : lines) {
            if (line.startsWith("tile ")) {
                String[] word = line.split("\\s+");
                tiles.put(word[1].charAt(0), Integer.parseInt(word[2]));
            } else if (line.equals("map")) {
                part = rows;
            } else if (line.equals("entities")) {
                part = records;
            } else {
                part.add(line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int width = rows.get(0).length();
        data.writeInt(width);
        data.writeInt(rows.size());
        for (int x = 0; x < width; x++) {
            for (String row : rows) {
                Integer tile = tiles.get(row.charAt(x));
                if (tile == null) throw new IOException("no tile for '" + row.charAt(x) + "'");
                data.writeShort(tile);
            }
        }
        data.writeInt(0);
        data.writeInt(records.size());
        for (String record : records) {
            String[] word = record.split("\\s+");
            int type = Integer.parseInt(word[0]);
            if (word.length != 12 + EXTRA.getOrDefault(type, 0)) throw new IOException("record of type " + type + " has " + word.length + " values: " + record);
            data.writeByte(type);
            for (int index = 1; index < word.length; index++) data.writeShort(Integer.parseInt(word[index]));
        }
        return bytes.toByteArray();
    }
}
