package phone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Stand-in for the phone's listening "socket://" or "socket://:port" connection over
 * java.net.ServerSocket ("socket://" takes a free port).
 */
public class PhoneServerSocketConnection implements ServerSocketConnection {

    private final ServerSocket server;

    public PhoneServerSocketConnection(ServerSocket server) {
        this.server = server;
    }

    public StreamConnection acceptAndOpen() throws IOException {
        return new PhoneSocketConnection(server.accept());
    }

    /** The IP number others reach this socket at: this machine's when it listens on all. */
    public String getLocalAddress() throws IOException {
        InetAddress address = server.getInetAddress();
        return (address.isAnyLocalAddress() ? InetAddress.getLocalHost() : address).getHostAddress();
    }

    public int getLocalPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }
}
