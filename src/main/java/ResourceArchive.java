import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource pack: an uncompressed tar file in the jar, read whole and held in memory. Entries
 * are looked up as "/name"; the build packs each folder src/main/pak/NAME into NAME.pak.
 */
public final class ResourceArchive
{
    private byte[] data;
    private String[] names;
    private int[] offsets;
    private int[] sizes;

    /**
     * A pack missing from the jar has no entries. Packs are always held in memory, whatever
     * inMemory says.
     */
    public ResourceArchive(String path, boolean inMemory) {
        data = new byte[0];
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (Exception ex) {
        }
        // The first pass counts the files, the second records them. Each entry is a 512-byte
        // header (name at 0, octal size at 124, type at 156) and its data padded to 512 bytes.
        for (int pass = 0; pass < 2; pass++) {
            int count = 0;
            int pos = 0;
            while (pos + 512 <= data.length && data[pos] != 0) {
                int size = parseOctal(pos + 124, 12);
                byte type = data[pos + 156];
                if (type == '0' || type == 0) {
                    if (pass == 1) {
                        int end = pos;
                        while (end < pos + 100 && data[end] != 0) {
                            end++;
                        }
                        names[count] = "/" + new String(data, pos, end - pos);
                        offsets[count] = pos + 512;
                        sizes[count] = size;
                    }
                    count++;
                }
                pos += 512 + (size + 511) / 512 * 512;
            }
            if (pass == 0) {
                names = new String[count];
                offsets = new int[count];
                sizes = new int[count];
            }
        }
    }

    private int parseOctal(int pos, int length) {
        int value = 0;
        for (int i = pos; i < pos + length; i++) {
            if (data[i] >= '0' && data[i] <= '7') {
                value = value * 8 + data[i] - '0';
            }
        }
        return value;
    }

    /** The entry's index, or -1 when the pack has no such entry. */
    public int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A copy of the entry's bytes, or null. Callers may change the copy. */
    public byte[] readBytes(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return null;
        }
        byte[] bytes = new byte[sizes[index]];
        System.arraycopy(data, offsets[index], bytes, 0, bytes.length);
        return bytes;
    }

    /** The entry as UTF-8 text, or null. */
    public String readText(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return null;
        }
        try {
            return new String(data, offsets[index], sizes[index], "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    public InputStream openStream(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return null;
        }
        return new ByteArrayInputStream(data, offsets[index], sizes[index]);
    }

    /** The entry as an image, or null when the pack has no such entry. */
    public Image loadImage(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return null;
        }
        return Image.createImage(data, offsets[index], sizes[index]);
    }
}
