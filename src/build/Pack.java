/*
 * Reads sprites.txt, the five strings files and the five map files from the folder given first,
 * turns each into one byte entry, and writes them behind a table of little-endian u16 offsets to
 * the path given second. Sprites come first, then banks, then maps, so a map sits at position 32
 * plus its number. Every offset counts from the start of the output, and one extra offset marks
 * the end, so entry i spans offset i up to offset i+1. The offsets are 16 bits, so the whole file
 * must stay under 64 KB.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: packs the plain-text sources in one folder into /resource.bin as GameScreen reads
 * it. Usage: java Pack.java SOURCE_DIR OUTPUT_FILE
 *
 * sprites.txt: one line per sprite entry 0..26, "index flags across down", or "index absent".
 * strings0.txt .. strings4.txt: the five string banks, one "id text" line per string, with \n
 * for a line break. map0.txt .. map4.txt: one map per difficulty, one character per 16-pixel
 * tile, one text line per tile row.
 */
public class Pack
{
    /**
     * These counts fix the entry order: sprites take positions 0 to 26, banks 27 to 31 and maps 32
     * to 36.
     */
    static final int SPRITES = 27;
    static final int BANKS = 5;
    static final int MAPS = 5;
    // Map characters in tile-id order: sky, grass, earth.
    static final String TILES = ".=#";

    public static void main(String[] args) throws IOException
    {
        Path dir = Paths.get(args[0]);
        List<byte[]> entries = new ArrayList<>();
        List<String> sprites = lines(dir.resolve("sprites.txt"), true);
        if(sprites.size() != SPRITES)
        {
            throw new IOException("sprites.txt needs " + SPRITES + " entries, has " + sprites.size());
        }
        for(int i = 0; i < SPRITES; i++)
        {
            // Fields split on runs of whitespace, and the first must equal the entry's position,
            // so lines cannot be skipped or reordered.
            String[] f = sprites.get(i).split("\\s+");
            if(Integer.parseInt(f[0]) != i)
            {
                throw new IOException("sprites.txt: entry " + i + " is out of order");
            }
            // An absent sprite is the single byte 2. A present one is three bytes: flags, read
            // with Integer.decode so 0x hex works, then the across and down values, each cut to
            // its low eight bits by the byte cast.
            entries.add(f[1].equals("absent") ? new byte[] { 2 }
                : new byte[] { (byte)Integer.decode(f[1]).intValue(), (byte)Integer.parseInt(f[2]), (byte)Integer.parseInt(f[3]) });
        }
        for(int bank = 0; bank < BANKS; bank++)
        {
            entries.add(bank(dir.resolve("strings" + bank + ".txt")));
        }
        for(int map = 0; map < MAPS; map++)
        {
            entries.add(map(dir.resolve("map" + map + ".txt")));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The table holds one offset per entry plus the end offset, two bytes each: with 37
        // entries it is 76 bytes, so the first entry starts at 76.
        int offset = (entries.size() + 1) * 2;
        // The last pass writes the end offset without adding a length.
        for(int i = 0; i <= entries.size(); i++)
        {
            short16(out, offset);
            if(i < entries.size())
            {
                offset += entries.get(i).length;
            }
        }
        // The check comes before anything is written, so a pack that is too big writes no file.
        if(offset > 0xFFFF)
        {
            throw new IOException("resource.bin would pass 64 KB: " + offset);
        }
        for(byte[] entry : entries)
        {
            out.write(entry);
        }
        // Creates the output folder first. toAbsolutePath gives a parent even for a bare file
        // name.
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        Files.write(Paths.get(args[1]), out.toByteArray());
    }

    // Non-blank lines, less comments where the file has them ('#' is earth in a map).
    static List<String> lines(Path file, boolean comments) throws IOException
    {
        List<String> kept = new ArrayList<>();
        // Read as US-ASCII, so a byte above 127 makes readAllLines throw rather than pass through.
        for(String line : Files.readAllLines(file, StandardCharsets.US_ASCII))
        {
            if(!line.trim().isEmpty() && !(comments && line.startsWith("#")))
            {
                kept.add(line);
            }
        }
        return kept;
    }

    // Flag byte 0, then a u16 offset table relative to the byte after the flag, then the text.
    static byte[] bank(Path file) throws IOException
    {
        List<String> texts = new ArrayList<>();
        for(String line : lines(file, true))
        {
            // The id ends at the first space, and a line with no space makes substring throw.
            // Everything after that space, further spaces included, is the text.
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            // Ids may come in any order and with gaps: a gap becomes an empty string, and a
            // repeated id keeps its last line.
            while(texts.size() <= id)
            {
                texts.add("");
            }
            // The two characters backslash and n become one newline byte.
            texts.set(id, line.substring(space + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // Offsets here count from the table's start, the byte after the flag: with 3 strings the
        // table is 8 bytes and the first text starts at 8.
        int offset = (texts.size() + 1) * 2;
        for(String text : texts)
        {
            short16(table, offset);
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            body.write(bytes);
            offset += bytes.length;
        }
        // The closing offset means every string, the last included, ends where the next offset
        // begins.
        short16(table, offset);
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        entry.write(0);
        entry.write(table.toByteArray());
        entry.write(body.toByteArray());
        return entry.toByteArray();
    }

    // Flag byte 0, a 44-byte header with the width at byte 1 and the height at byte 2, then rows.
    static byte[] map(Path file) throws IOException
    {
        List<String> rows = lines(file, false);
        // The first row sets the width for all rows; an empty map file makes get(0) throw.
        int width = rows.get(0).length();
        // The flag and all header bytes except the two set below stay 0.
        byte[] entry = new byte[1 + 44 + width * rows.size()];
        // Width and height each go into one byte, so only their low eight bits are kept.
        entry[2] = (byte)width;
        entry[3] = (byte)rows.size();
        for(int r = 0; r < rows.size(); r++)
        {
            if(rows.get(r).length() != width)
            {
                throw new IOException(file + ": row " + r + " is not " + width + " tiles wide");
            }
            for(int c = 0; c < width; c++)
            {
                int tile = TILES.indexOf(rows.get(r).charAt(c));
                if(tile < 0)
                {
                    throw new IOException(file + ": unknown tile '" + rows.get(r).charAt(c) + "'");
                }
                // Tiles follow the 45 leading bytes row by row: in a 40-wide map, row 2 column 3
                // lands at 45 + 80 + 3 = 128.
                entry[45 + r * width + c] = (byte)tile;
            }
        }
        return entry;
    }

    /**
     * Low byte first: 300 becomes 0x2C, 0x01.
     */
    static void short16(ByteArrayOutputStream out, int value)
    {
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }
}
