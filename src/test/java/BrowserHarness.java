import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the Browser MIDlet in MicroEmulator's headless device (no display needed), once per test
 * JVM (Surefire gives every test class a JVM of its own), with the stubs' --impl
 * phone.PhoneImplementation and a temporary phone root. The MIDlet is loaded by the test's own
 * class loader, so the test sees its statics. Set the system properties the program reads (e.g.
 * browser.server) before start().
 * <ul>
 * <li>{@code start()} starts the MIDlet on the first call and returns PageWindow.appHost once
 * run() has built its page window;</li>
 * <li>{@code root} is the phone's folder; its sub-folders "0:" and "4:" are the roots;</li>
 * <li>{@code key(keyCode)} presses a key on the canvas, on the UI thread: digits, '*' and '#' by
 * their codes, game keys by {@code PageWindow.appHost.getKeyCode(Canvas.FIRE)} and so on;</li>
 * <li>{@code onUiThread(runnable)} runs code on the UI thread and waits for it;</li>
 * <li>{@code waitFor(condition, millis)} polls until the condition holds, and fails after
 * millis.</li>
 * <li>{@code serve(handler)} serves a site on loopback and returns its address
 * ("http://127.0.0.1:PORT/"); {@code startProxy(settings)} starts the proxy stand-in in a process
 * of its own (settings: its "-D" options), points the browser at it and starts the browser;
 * {@code stopServers()} stops the site and the proxy.</li>
 * </ul>
 */
public final class BrowserHarness {
    public static File root;
    static HttpServer site;
    static Process proxy;

    public static synchronized BrowserScreen start() throws Exception {
        if (root == null) {
            System.setProperty("java.awt.headless", "true");
            root = Files.createTempDirectory("phone").toFile();
            System.setProperty("phone.root", root.getPath());
            // No test reaches the fixed server address: without a proxy the browser asks a closed
            // loopback port.
            if (System.getProperty("browser.server") == null)
                System.setProperty("browser.server", "http://127.0.0.1:1/");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (Exception e) {
                }
            }));
            Headless.main(new String[] {"--impl", "phone.PhoneImplementation", "--usesystemclassloader", "Browser"});
        }
        waitFor(() -> PageWindow.appHost != null && PageWindow.appHost.pagePanel != null, 20000);
        return PageWindow.appHost;
    }

    public static String serve(HttpHandler handler) throws Exception {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", handler);
        site.start();
        return "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    public static void startProxy(String... settings) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(settings));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "proxy.ProxyServer",
                "" + port));
        proxy = new ProcessBuilder(command).inheritIO().start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
        System.setProperty("browser.server", "http://127.0.0.1:" + port + "/");
        start();
    }

    public static void stopServers() {
        proxy.destroy();
        if (site != null)
            site.stop(0);
    }

    public static void key(int keyCode) throws Exception {
        onUiThread(() -> PageWindow.appHost.keyPressed(keyCode));
    }

    public static void onUiThread(Runnable code) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        PageWindow.appHost.display.callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the UI thread did not run the code");
        }
        if (failure[0] != null) {
            throw new AssertionError("on the UI thread", failure[0]);
        }
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
