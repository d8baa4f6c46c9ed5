import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * readSettings must read the fields in exactly the order writeSettings writes them. parent is
 * never stored.
 */
public final class ServerSettings {
    public String name = "";
    public String author = "";
    public String description = "";
    public String email = "";
    public String homepage = "http://";
    public String comment = "";
    public boolean confirmed = false;
    public int pageSize = 21;
    public boolean enabled = true;
    public ServerSettings parent;

    /**
     * Every string must be non-null, and each must encode to at most 65535 bytes, or writeUTF
     * throws.
     */
    public final void writeSettings(final DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(author);
        out.writeUTF(description);
        out.writeUTF(email);
        out.writeUTF(homepage);
        out.writeUTF(comment);
        out.writeInt(pageSize);
        out.writeBoolean(enabled);
        out.writeBoolean(confirmed);
    }

    public final void readSettings(final DataInput in) throws IOException {
        name = in.readUTF();
        author = in.readUTF();
        description = in.readUTF();
        email = in.readUTF();
        homepage = in.readUTF();
        comment = in.readUTF();
        pageSize = in.readInt();
        enabled = in.readBoolean();
        confirmed = in.readBoolean();
    }
}
