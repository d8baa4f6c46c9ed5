/*
 * Maps FTP command strings to small arrays of one-digit strings, held in one static Hashtable that
 * lookupReplies reads. Only the constructor fills the table, so lookups return null until an
 * instance exists, and for any command not listed.
 */
import java.util.Hashtable;

public final class FtpCommandTable {
    public static final Hashtable commandTable = new Hashtable();

    public FtpCommandTable()
    {
        // Keys match exactly, so a key ending in a space such as "CWD " differs from "CWD";
        // building a second instance puts the same entries again and overwrites them.
        commandTable.put("SITE CHMOD ", new String[]{ "1", "2" });
        commandTable.put("FTP_INIT", new String[]{ "2" });
        commandTable.put("ACCT ", new String[]{"2"});
        commandTable.put("APPE ", new String[]{"1", "2"});
        commandTable.put("CDUP", new String[]{"2"});
        commandTable.put("CWD ", new String[]{"2"});
        commandTable.put("DELE ", new String[]{"2"});
        commandTable.put("LIST", new String[]{"1", "2"});
        commandTable.put("MKD ", new String[]{"2"});
        commandTable.put("PASV", new String[]{"2"});
        commandTable.put("PASS ", new String[]{"2", "3"});
        commandTable.put("PORT ", new String[]{"2"});
        commandTable.put("PWD", new String[]{"2"});
        commandTable.put("QUIT", new String[]{"2"});
        commandTable.put("RETR ", new String[]{"1", "2"});
        commandTable.put("RNFR ", new String[]{"3"});
        commandTable.put("RNTO ", new String[]{"2"});
        commandTable.put("REST ", new String[]{"3"});
        commandTable.put("RMD ", new String[]{"2"});
        commandTable.put("SITE ", new String[]{"2"});
        commandTable.put("STOR ", new String[]{"1", "2"});
        commandTable.put("SYST", new String[]{"2"});
        commandTable.put("TYPE ", new String[]{"2"});
        commandTable.put("USER ", new String[]{"3", "2"});

        
	commandTable.put("ABOR", new String[]{"2"});
        commandTable.put("NOOP", new String[]{"2"});
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the shared table.
     */
    public static String[] lookupReplies(String query) {
        return (String[]) commandTable.get(query);
    }
}
