package test;

import app.GameScreen;
import core.GameLoop;
import core.Tinlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts core.Tinlet in MicroEmulator's headless host, in this JVM, with the project's JAD
 * (or another JAD file), and hands back the running screen.
 */
public final class Host {

    public static GameScreen start(String jad) throws Exception {
        // The previous loop stops first. A loop still running would write to the statics of the
        // new start.
        stop();
        GameScreen old = GameScreen.getInstance();
        if (jad == null) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            // Runs a fresh headless emulator: a resizable 240×400 device with record stores held
            // in memory.
            Headless.main(new String[] { "--propertiesjad", jad, "--resizableDevice", "240", "400", "--usesystemclassloader", "--rms", "memory", "core.Tinlet" });
        }
        // Waits up to 200 × 20 ms = 4 s for a new instance to replace the old one.
        for (int i = 0; i < 200 && GameScreen.getInstance() == old; i++) {
            Thread.sleep(20);
        }
        GameScreen screen = GameScreen.getInstance();
        // Waits up to 6000 × 10 ms = 60 s for the loop to run.
        for (int i = 0; i < 6000 && !screen.isRunning(); i++) {
            Thread.sleep(10);
        }
        frames(screen, 4);                      // the soft keys answer from frame 4 (core.GameScreen's key cooldown)
        return screen;
    }

    /** Starts the MIDlet again in the same emulator, which keeps its memory records. */
    public static GameScreen restart() throws Exception {
        return start(null);
    }

    /** Starts with the project's JAD less its subscription check, which AppConfigTest tries on its own. */
    public static GameScreen start() throws Exception {
        return start(jad(""));
    }

    private static Process stub;

    /** Starts stubs/NAME.java (in place of the one running) on a free port of this machine, waits until it listens, and gives the port. */
    public static int stub(String name) throws Exception {
        stopStub();
        // Port 0 lets the system pick a free port. It is closed again so the server process can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // The java launcher runs the single source file directly and passes the port as its
        // argument.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", "" + port)
                .inheritIO().start();
        // Tries up to 100 times, 100 ms apart, then returns the port either way.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        return port;
    }

    public static void stopStub() {
        if (stub != null) {
            stub.destroy();
            stub = null;
        }
    }

    /** A temporary JAD: the project's, less the addresses of the stand-ins (Subscription-, Server-Address), and the lines. */
    public static String jad(String lines) throws Exception {
        File file = File.createTempFile("holdem", ".jad");
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        Writer out = new FileWriter(file);
        BufferedReader in = new BufferedReader(new FileReader("src/main/resources/Tinlet.jad"));
        for (String line; (line = in.readLine()) != null;) {
            // These lines are dropped so that only the caller's lines name the servers. The
            // caller's text is appended as given, so each of its lines must end in \n.
            if (!line.startsWith("Subscription-") && !line.startsWith("Server-Address")) {
                out.write(line + "\n");
            }
        }
        in.close();
        out.write(lines);
        out.close();
        return file.getPath();
    }

    /** Waits until the loop has run the given number of frames more. */
    public static void frames(GameScreen screen, int count) throws InterruptedException {
        int end = screen.getFrameCount() + count;
        // Waits at most 500 × 10 ms = 5 s, and returns early once the loop stops. Callers check
        // state rather than rely on the count.
        for (int i = 0; i < 500 && screen.getFrameCount() < end && screen.isRunning(); i++) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key through the canvas path, a few frames each. */
    public static void key(GameScreen screen, int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        frames(screen, 2);
        screen.keyReleased(keyCode);
        frames(screen, 2);
    }

    /**
     * Stops the loop as the host's exit would (Tinlet.destroyApp), and lets the next start begin anew. It waits
     * until the loop has finished: one still running would step on the next start's statics, and its dispose
     * would drop the next loop's instance, so that nothing stops that one.
     */
    public static void stop() throws Exception {
        GameLoop loop = GameLoop.getInstance();
        if (loop != null) {
            loop.stop();
            for (int i = 0; i < 6000 && !loop.isFinished(); i++) {
                Thread.sleep(10);
            }
            if (!loop.isFinished()) {
                // 6000 × 10 ms = 60 s.
                throw new IllegalStateException("the loop has not stopped in 60 s");
            }
        }
        // Clearing started lets the next start of Tinlet run as a first start.
        Field started = Tinlet.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
    }
}
