/*
 * Checks FileListing by parsing listing text for a given system string and rendering each entry it
 * yields through next() as one line: type, name, size, modes, group/owner and details. The same
 * expected text must come out with a "total" header, without the final newline, and from a listing
 * object that has already parsed once. A DOS listing is checked on its own.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The FTP LIST parser on a Unix "ls -l" listing (with and without a header line) and a DOS "dir" one. */
public class FileListingTest {

    static String parse(String text, String system) {
        return parse(new FileListing(), text, system);
    }

    /**
     * parse must run before next(). After each next() that returns true the getters describe the
     * current entry, so the result has one line per entry in listing order.
     */
    static String parse(FileListing listing, String text, String system) {
        listing.parse(text, system);
        StringBuilder entries = new StringBuilder();
        while (listing.next())
            entries.append(listing.getType()).append(' ').append(listing.getName()).append(' ').append(listing.getSize())
                    .append(' ').append(listing.getModes()).append(' ').append(listing.getGroup()).append('/')
                    .append(listing.getOwner()).append(" [").append(listing.getDetails()).append("]\n");
        return entries.toString();
    }

    @Test
    public void unixAndDosListings() {
        String unix = "drwxr-xr-x   2 ann   staff      4096 Dec 17 18:50 d\n"
                + "-rw-r--r--   1 ann   staff         5 Jan  5  2020 a b.txt\n"
                + "lrwxrwxrwx   1 ann   staff         1 Dec 17 18:50 l -> a b.txt\n"
                + "-rw-------   1 root              1024 Jan 5 12:00 r.txt\n";
        // The expected lines give type 1 for the folder, 2 for plain files and 3 for the link,
        // whose name loses its " -> target" part. Details keep the date fields joined by single
        // spaces.
        String expected = "1 d 4096 rwxr-xr-x staff/ann [Dec 17 18:50]\n"
                + "2 a b.txt 5 rw-r--r-- staff/ann [Jan 5 2020]\n"
                + "3 l 1 rwxrwxrwx staff/ann [Dec 17 18:50]\n"
                + "2 r.txt 1024 rw------- /root [Jan 5 12:00]\n";
        assertEquals(expected, parse(unix, "UNIX Type: L8"));
        assertEquals(expected, parse("total 12\n" + unix, "UNIX Type: L8"));
        assertEquals(expected, parse(unix.substring(0, unix.length() - 1), "UNIX Type: L8"));
        FileListing again = new FileListing();
        parse(again, unix, "UNIX Type: L8");
        // A second parse on the same object must give only the new entries, not the first parse's
        // entries followed by them.
        assertEquals(expected, parse(again, unix, "UNIX Type: L8"));
        // DOS lines give type 1 for <DIR> and keep the space inside a name. Modes, group, owner
        // and details stay empty.
        assertEquals("1 sub 0  / []\n2 file name.txt 1234  / []\n",
                parse("12-17-26  06:50PM       <DIR>          sub\n12-17-26  06:50PM                 1234 file name.txt\n",
                        "Windows_NT"));
    }
}
