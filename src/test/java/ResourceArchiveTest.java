/*
 * Reads ma.pak from the classpath: bg.mid starts with the bytes of a MIDI header, every reader
 * answers -1 or null for an absent entry, and a pack missing from the jar has no entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceArchiveTest
{
    @Test
    public void findsPresentEntriesAndAnswersNullForAbsentOnes() {
        ResourceArchive pack = new ResourceArchive("/ma.pak", true);
        byte[] midi = pack.readBytes("/bg.mid");
        assertEquals('M', midi[0]);
        assertEquals("MThd", pack.readText("/bg.mid").substring(0, 4));
        assertEquals(-1, pack.indexOf("/none.png"));
        assertNull(pack.readBytes("/none.png"));
        assertNull(pack.loadImage("/none.png"));
        assertNull(pack.openStream("/none.png"));
        assertEquals(-1, new ResourceArchive("/none.pak", true).indexOf("/bg.mid"));
    }
}
