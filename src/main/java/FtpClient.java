/*
 * Drives an FTP session over socket connections: a control connection carries command lines and
 * replies, and separate data connections carry listings and file contents. Every command goes
 * through sendLine, which writes the line with CRLF and flushes it. It then blocks in checkReply
 * until a final reply arrives whose first digit is one of the codes listed for that command. login
 * must come first, and most public operations return quietly while controlOutput is null.
 * Transfers take two steps: openInputStream or openOutputStream opens the data socket once the
 * server accepts RETR or STOR, and finishRetrieve or finishStore closes it and reads the
 * completion reply.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public final class FtpClient
{

    private final FtpCommandTable replyBundle = new FtpCommandTable();
    private SocketConnection controlConnection;
    private LineReader replyReader;
    private OutputStream controlOutput;
    /**
     * Holds the final reply line most recently accepted by checkReply. PWD, SYST and PASV parse
     * their results out of it right after their command returns, so any later command overwrites
     * what they need.
     */
    private String lastReply = "";    
    
    /**
     * Control port used by connect, so it must be set before login to take effect.
     */
    public int port = 21;
    /**
     * Chooses how openOffsetDataConnection builds a data channel: true sends PASV and dials the
     * server, false sends PORT and waits for the server to connect back.
     */
    public boolean passiveMode = true;
    /**
     * Cached text of the SYST reply after its code. It stays null until listFiles first needs it,
     * and it is never reset afterwards.
     */
    private String systemType = null;
    /**
     * Data socket of the retrieve in progress, kept so that finishRetrieve can close it after the
     * caller closes its stream.
     */
    private SocketConnection retrieveConnection = null;
    /**
     * Data socket of the store in progress, kept so that finishStore can close it after the caller
     * closes its stream.
     */
    private SocketConnection storeConnection = null;
    
    
    public final void login(String server, String username, String password) throws Exception 
    {
        this.connect(server, username, password, "");
    }    
    
    
    private void connect(String server, String username, String password, String account) throws Exception 
    {
        // The server's greeting must be consumed under the FTP_INIT entry before any command is
        // sent; otherwise the first command's checkReply would read the greeting as its own reply.
        controlConnection = (SocketConnection) Connector.open("socket://" + server + ":" + port);
        replyReader = new LineReader(controlConnection.openInputStream());
        controlOutput = controlConnection.openOutputStream();
        checkReply("FTP_INIT");
        authenticate(username, password, account);
    }
    
    
    /**
     * Sends QUIT and waits for its reply before closing the sockets; when not connected it does
     * nothing.
     */
    public final void disconnect() throws Exception 
    {
        if (controlOutput == null) return;
        sendCommand("QUIT");
        closeConnection();
    }

    
    private void closeConnection() throws IOException 
    {        
        // The fields are nulled after closing so that the controlOutput == null checks in the
        // public methods treat the client as disconnected.
        replyReader.close();
        controlOutput.close();
        controlConnection.close();
        replyReader = null;
        controlOutput = null;
        controlConnection = null;
    }

    
    public final void chmod(String mode, String path) throws Exception 
    {
        if (controlOutput == null) return;
        // Mode and path travel as one argument, so mode 644 and path a.txt give the line SITE
        // CHMOD 644 a.txt.
        sendLine("SITE CHMOD ", mode + " " + path);
    }

    
    public final void deleteFile(String filename) throws Exception 
    {
        if (controlOutput == null) return;
        sendLine("DELE ", filename);
    }

    
    public final void renameFile(String fromName, String toName) throws Exception 
    {
        if (controlOutput == null) return;
        // RNTO goes out only if the RNFR reply passes checkReply; a rejection throws before the
        // second line is sent.
        sendLine("RNFR ", fromName);
        sendLine("RNTO ", toName);
    }
    
    
    public final String getWorkingDirectory() throws Exception 
    {
        if (controlOutput == null) return null;
        sendCommand("PWD");
        // Takes the text between the first and the last double quote, so the reply 257 "/a" is cwd
        // yields /a. A reply with no quote makes substring throw StringIndexOutOfBoundsException.
        int startPos = lastReply.indexOf("\"");
        int quotePos = lastReply.indexOf("\"");
        int endPos = quotePos;
        // endPos ends at the last quote of the reply
        while (quotePos > -1) {
            endPos = quotePos;
            quotePos = lastReply.indexOf("\"", endPos + 1);            
        }
        return lastReply.substring(startPos + 1, endPos);
    }    
    

    
    public final void changeDirectory(String directory) throws Exception 
    {
        if (controlOutput == null) return;
        sendLine("CWD ", directory);
    }

    
    /**
     * Reduces a reply to its first character when that is 1 to 5, the reply classes. Null, empty
     * or any other leading character gives "0", which matches no expected code. For example, 550
     * No such file returns "5".
     */
    private static String parseReplyCode(String reply) 
    {
        if (reply == null || reply.length() <= 0)
            return "0";

        String replyCode = reply.substring(0, 1);
        if (replyCode.equals("1") || replyCode.equals("2") ||
            replyCode.equals("3") || replyCode.equals("4") ||
            replyCode.equals("5") ) {
            return replyCode;
        }
        else {
            return "0";
        }
    }

    
    /**
     * A line counts as final only when it starts with three digits followed by a space.
     * Continuation lines of multi-line replies, such as 230-Welcome, are therefore skipped. Null
     * also returns true, so checkReply can detect that the stream has ended.
     */
    private static boolean isPreliminaryReply(String reply) 
    {
        if (reply == null || reply.length() <= 3)
            return true;
        if (reply.charAt(3) != ' ' ||
            !Character.isDigit(reply.charAt(0)) ||
            !Character.isDigit(reply.charAt(1)) ||
            !Character.isDigit(reply.charAt(2))) {
            return true;
        }
       return false;
    }

    
    public final void checkReply(String cmd) throws Exception 
    {
        String[] expectedReplies;

        String reply;
        // Keeps reading until a final reply line arrives. A null line means the control stream has
        // ended, and it is reported as an exception instead of looping forever.
        while (isPreliminaryReply(reply = replyReader.readLine())) {
            if (reply == null) {
                throw new Exception("Нулевой ответ сервера");
            }
        }
        lastReply = reply;

        String replyCode = parseReplyCode(lastReply);

        // check to see whether this is the desired reply
        if ((expectedReplies = FtpCommandTable.lookupReplies(cmd)) != null) {
            boolean found = false;
            for (int i = 0; i < expectedReplies.length; i++) {
                if (replyCode.equals(expectedReplies[i])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // The exception message is the server's reply line itself, so callers see the
                // server's own error text.
                throw new Exception(lastReply);
            }
        } else {
            // the command has no entry in the reply table
            throw new Exception("Valid reply for command '" + cmd + "' not found in reply resource bundle");
        }
    }

    
    private void authenticate(String username, String password, String account) throws Exception 
    {
        /* Stops as soon as the server accepts the login with a 2xx reply. */
        String replyCode;

        // Each reply has already passed the table check inside sendLine, so only accepted classes
        // reach these tests. A non-2xx reply after USER leads to PASS, and one after PASS leads to
        // ACCT.
        sendLine("USER ", username);
        replyCode = parseReplyCode(lastReply);
        if (replyCode.equals("2"))
            return;
                
        sendLine("PASS ", password);
        replyCode = parseReplyCode(lastReply);
        if (replyCode.equals("2"))
            return;
            
        sendLine("ACCT ", account);
    }


    private void sendCommand(String cmd) throws Exception
    {
        sendLine(cmd, "");
    }

    
    private void sendLine(String cmd, String arg) throws Exception
    {
        // When not connected, nothing is sent and lastReply stays as it was.
        if (controlOutput == null)
            return;
        String line = cmd + arg + "\r\n";
        // getBytes uses the platform default encoding, so characters outside ASCII in names are
        // sent in that encoding.
        controlOutput.write(line.getBytes());
        controlOutput.flush();
        checkReply(cmd);
    }
    
    
    public final FileListing listFiles() throws Exception
    {
        if (controlOutput == null)
            return null;
        // The listing is read completely, including its completion reply, before SYST can be sent
        // on the control connection. FileListing then parses the text according to the system
        // type.
        String content = readListing();
        FileListing list = new FileListing();
        list.parse(content, getSystemType());
        return list;
    }    
    
        
    private String readListing() throws Exception
    {                
        if (controlOutput == null)
            return null;
        StringBuffer buffer = new StringBuffer("");
        String line;
        SocketConnection c = openDataConnection("LIST", 0);
        LineReader in = new LineReader(c.openInputStream(), true, c);
        try {
            while ((line = in.readLine()) != null) {
                // Each line from the data stream is joined with a newline, whatever line ending
                // the server used.
                buffer.append(line).append("\n");
            }
        } finally {
            in.close();
            c.close();
        }
        // Reads the LIST completion reply after the data socket closes; left unread, it would be
        // taken as the reply of the next command.
        checkReply("LIST");
        return buffer.toString();
    }
                    
    
    public final void makeDirectory(String directory) throws Exception 
    {
        if (controlOutput == null)
            return;
        sendLine("MKD ", directory);
    }
    
    
    public final void removeDirectory(String directory) throws Exception
    {
        if (controlOutput == null)
            return;
        sendLine("RMD ", directory);
    }    
            
    
    private String getSystemType() throws Exception 
    {
        if (controlOutput == null)
            return null;
        if (systemType == null) {
            sendCommand("SYST");
            // substring(4) drops the three-digit code and the separator, so 215 UNIX Type: L8
            // gives UNIX Type: L8.
            systemType = lastReply.substring(4);
        }
        return systemType;
    }
    
    
    /* if transferType is true then ASCII else Binary */
    public final OutputStream openOutputStream(String filename, boolean transferType) throws Exception 
    {
        // TYPE is sent before the data connection is set up, so the mode applies to this STOR. An
        // offset of -1 means no REST is sent.
        setTransferType(transferType);
        storeConnection = null;
        storeConnection = openOffsetDataConnection("STOR ", filename, -1);
        // The caller writes to this stream and must then pass it to finishStore, which closes the
        // socket and reads the completion reply.
        return storeConnection.openOutputStream();
    }
        

    public static void writeBytes(byte[] buf, int startPos, int numBytes, OutputStream out) throws IOException 
    {
        out.write(buf, startPos, numBytes);
    }

    
    public final void finishStore(OutputStream out) throws Exception
    {
        out.flush();
        out.close();
        if (storeConnection != null) {
            storeConnection.close();
            storeConnection = null;
        }
        checkReply("STOR ");
    }    
      
    
    public final InputStream openInputStream(String filename, boolean transferType, String sourcePath) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        // A null sourcePath leaves the bare name; otherwise a slash joins the two, so pub and
        // a.txt give pub/a.txt.
        if(sourcePath != null) { buffer.append(sourcePath); buffer.append("/"); }
        buffer.append(filename);        
        setTransferType(transferType);
        retrieveConnection = null;
        retrieveConnection = openOffsetDataConnection("RETR ", buffer.toString(), -1);
        return retrieveConnection.openInputStream();
    }

    
    public final void finishRetrieve(InputStream in) throws Exception
    {
        in.close();
        if (retrieveConnection != null) {
            retrieveConnection.close();
            retrieveConnection = null;
        }
        checkReply("RETR ");
        // Beyond the table check, only 226 counts as success here, so another accepted code such
        // as 250 still throws with the reply text.
        if (lastReply.substring(0, 3).equals("226")) return;
        else throw new Exception(lastReply);
    }

    
    private SocketConnection openDataConnection(String cmd, long offset) throws Exception 
    {
        // An empty name sends the command with no argument, as LIST needs.
        return openOffsetDataConnection(cmd, "", offset);
    }

    
    private SocketConnection openOffsetDataConnection(String cmd, String name, long offset) throws Exception
    {
        SocketConnection dataSock = null;
        ServerSocketConnection serverSock = null;

        /* Open a data connection using the current data channel protocol.
         *   If passiveMode is true, use PASV, else PORT.
         * If offset is positive, send the REST command.
         */

        if (passiveMode) {
            dataSock = openPassiveConnection();
        } else {
            serverSock = openActiveConnection();
        }

        // REST is sent only for a positive offset. The transfers here pass -1 and LIST passes 0,
        // so none of them resume.
        if (offset > 0) {
            sendLine("REST ", Long.toString(offset));
        }

        try {
            sendLine(cmd, name);
        } catch (Exception e) {
            // A refused command leaves no transfer, so the socket prepared for it is closed.
            if (dataSock != null) dataSock.close();
            if (serverSock != null) serverSock.close();
            throw e;
        }

        // In active mode the server connects only after it receives the command, so acceptAndOpen
        // must follow sendLine. The listening socket serves that single connection and is then
        // closed.
        if (!passiveMode) {
            dataSock = (SocketConnection) serverSock.acceptAndOpen();
            serverSock.close();
        }

        return dataSock;
    }

    
    private SocketConnection openPassiveConnection() throws Exception 
    {
        // Issue PASV command to retrieve server's IP addr and ephemeral port.
        sendCommand("PASV");
        String[] ipBytes = new String[6];

        // Keeps only the text inside the parentheses, so (h1,h2,h3,h4,19,136) becomes
        // h1,h2,h3,h4,19,136. This result replaces lastReply.
        lastReply = lastReply.substring(lastReply.indexOf('(') + 1, lastReply.indexOf(')'));

        Tokenizer parser = new Tokenizer(lastReply, ",");
        for (int i = 0; i < 6; i++) {
            ipBytes[i] = parser.nextToken();
        }

        // The data connection goes to the host of the control connection;
        // only the port is taken from the reply.
        String serverName = controlConnection.getAddress();
        // The last two numbers are the high and low bytes of the port: 19 and 136 give 19*256+136
        // = 5000.
        int port = (Integer.parseInt(ipBytes[4]) << 8) + Integer.parseInt(ipBytes[5]);

        return (SocketConnection) Connector.open("socket://" + serverName + ":" + port);
    }

    
    private ServerSocketConnection openActiveConnection() throws Exception 
    {
        // Issue PORT command and specify the client's ephemeral port to server.
        int[] ipBytes = new int[6];
        // The local address is split at dots, and its first four numbers fill the host fields of
        // the PORT argument.
        String localAddr = controlConnection.getLocalAddress();
        Tokenizer parser = new Tokenizer(localAddr, ".");
        int i;
        for (i = 0; i < 4; i++) {
            ipBytes[i] = Integer.parseInt(parser.nextToken());
        }

        ServerSocketConnection newSock = (ServerSocketConnection) Connector.open("socket://");
        int port = newSock.getLocalPort();

        // Splits the port into high and low bytes, so 5000 gives 19 and 136 and the argument ends
        // in ,19,136.
        ipBytes[4] = (port & 0xff00) >> 8;
        ipBytes[5] = port & 0x00ff;

        String cmdArgs = "";
        for (i = 0; i < ipBytes.length; i++) {
            cmdArgs = cmdArgs.concat(String.valueOf(ipBytes[i]));
            if (i < ipBytes.length - 1)
                cmdArgs = cmdArgs.concat(",");
        }

        sendLine("PORT ", cmdArgs);
        return newSock; // acceptAndOpen() should be called on this socket.
    }    
    
    
    private void setTransferType(final boolean isAscii) throws Exception 
    {
        if (isAscii) {
            sendLine("TYPE ", "A");
        } else {
            sendLine("TYPE ", "I");
        }
    }    
    
}
