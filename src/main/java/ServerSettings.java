/*
 * Holds one server's connection settings and stores or restores them through DataOutput and
 * DataInput: six UTF strings, then the port as an int, then two booleans.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * readSettings must read the fields in exactly the order writeSettings writes them. next is
 * never stored.
 */
public final class ServerSettings {
    public String name = "";
    public String address = "";
    public String user = "";
    public String password = "";
    public String serverName = "http://";
    public String remotePath = "";
    public boolean anonymous = false;
    /**
     * 21 is the standard FTP control port.
     */
    public int port = 21;
    public boolean passive = true;
    public ServerSettings next;

    public final void writeSettings(final DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(address);
        out.writeUTF(user);
        out.writeUTF(password);
        out.writeUTF(serverName);
        out.writeUTF(remotePath);
        out.writeInt(port);
        // passive goes before anonymous, the reverse of their declaration order; readSettings
        // follows the written order.
        out.writeBoolean(passive);
        out.writeBoolean(anonymous);
    }

    public final void readSettings(final DataInput in) throws IOException {
        name = in.readUTF();
        address = in.readUTF();
        user = in.readUTF();
        password = in.readUTF();
        serverName = in.readUTF();
        remotePath = in.readUTF();
        port = in.readInt();
        passive = in.readBoolean();
        anonymous = in.readBoolean();
    }
}
