package phone;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileSystemListener;

import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's own connections under MicroEmulator, passed with
 * {@code --impl phone.PhoneImplementation}. It serves three GCF schemes and the JSR-75 root list:
 * MicroEmulator must load the MIDlet with the system class loader ({@code --usesystemclassloader}),
 * so that the Siemens FileConnection type of the MIDlet is the one this handler implements.
 * <ul>
 * <li>"file": {@link PhoneFileConnection}, the phone's file system (JSR-75 and Siemens API) over
 * the sub-folders of the folder named by the system property {@code phone.root} (default
 * {@code ${user.home}/.phone}); the roots "0:" and "4:" are made there when missing;</li>
 * <li>"socket": {@link PhoneSocketConnection}, or {@link PhoneServerSocketConnection} when the
 * address has no host ("socket://" or "socket://:port");</li>
 * <li>"sms": {@link PhoneMessageConnection}, which appends each sent message to the file named by
 * the system property {@code phone.sms} (default the phone root's path + "-sms.txt").</li>
 * </ul>
 */
public class PhoneImplementation extends ConnectorAdapter
        implements ImplementationInitialization, FileSystemRegistryDelegate {

    private File top;
    private File smsLog;

    public void registerImplementation(Map parameters) {
        top = new File(System.getProperty("phone.root",
                System.getProperty("user.home") + File.separator + ".phone"));
        smsLog = new File(System.getProperty("phone.sms", top.getPath() + "-sms.txt"));
        new File(top, "0:").mkdirs();
        new File(top, "4:").mkdirs();
        ImplFactory.registerGCF("file", this);
        ImplFactory.registerGCF("socket", this);
        ImplFactory.registerGCF("sms", this);
        ImplFactory.register(FileSystemRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String url, int mode, boolean timeouts) throws IOException {
        if (url.startsWith("file:")) {
            return new PhoneFileConnection(top, url);
        }
        if (url.startsWith("sms:")) {
            return new PhoneMessageConnection(url, smsLog);
        }
        if (!url.startsWith("socket://")) {
            throw new IllegalArgumentException("Unknown address " + url);
        }
        // "socket://host:port" connects; "socket://" or "socket://:port" listens (port 0 = any free)
        String address = url.substring("socket://".length());
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 || colon == address.length() - 1 ? 0 : Integer.parseInt(address.substring(colon + 1));
        if (host.length() == 0) {
            return new PhoneServerSocketConnection(new ServerSocket(port));
        }
        return new PhoneSocketConnection(new Socket(host, port));
    }

    /** The roots are the visible sub-folders of the phone root, each as "name/". */
    public Enumeration listRoots() {
        Vector roots = new Vector();
        String[] names = top.list();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                File root = new File(top, names[i]);
                if (root.isDirectory() && !root.isHidden()) {
                    roots.addElement(names[i] + "/");
                }
            }
        }
        return roots.elements();
    }

    public boolean addFileSystemListener(FileSystemListener listener) {
        return false;
    }

    public boolean removeFileSystemListener(FileSystemListener listener) {
        return false;
    }
}
