/*
 * Passes each SocketConnection call straight to one connected java.net.Socket.
 */
package phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.SocketConnection;

/**
 * Stand-in for the phone's "socket://host:port" connection over java.net.Socket. The addresses are
 * bare IP numbers, as MIDP says (MicroEmulator's own gives "/127.0.0.1").
 */
public class PhoneSocketConnection implements SocketConnection {

    private final Socket socket;

    public PhoneSocketConnection(Socket socket) {
        this.socket = socket;
    }

    public String getAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public String getLocalAddress() {
        return socket.getLocalAddress().getHostAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    /**
     * Negative values are not rejected here, unlike MIDP, which throws IllegalArgumentException.
     */
    public void setSocketOption(byte option, int value) throws IOException {
        switch (option) {
        case DELAY:
            socket.setTcpNoDelay(value == 0);
            break;
        case LINGER:
            socket.setSoLinger(value > 0, value);
            break;
        case KEEPALIVE:
            socket.setKeepAlive(value != 0);
            break;
        case RCVBUF:
            socket.setReceiveBufferSize(value);
            break;
        case SNDBUF:
            socket.setSendBufferSize(value);
            break;
        default:
            throw new IllegalArgumentException("Unknown socket option " + option);
        }
    }

    public int getSocketOption(byte option) throws IOException {
        switch (option) {
        case DELAY:
            return socket.getTcpNoDelay() ? 0 : 1;
        case LINGER:
            return Math.max(socket.getSoLinger(), 0);
        case KEEPALIVE:
            return socket.getKeepAlive() ? 1 : 0;
        case RCVBUF:
            return socket.getReceiveBufferSize();
        case SNDBUF:
            return socket.getSendBufferSize();
        default:
            throw new IllegalArgumentException("Unknown socket option " + option);
        }
    }

    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Also closes the open streams, unlike MIDP, where they keep the connection open until closed.
     */
    public void close() throws IOException {
        socket.close();
    }
}
