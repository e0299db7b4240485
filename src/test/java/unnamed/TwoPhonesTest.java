package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * Two players over BlueCove's emulated Bluetooth stack: an EmuServer and two phones
 * (LinkedPhone, each in its own JVM). One hosts level 1, the other joins by discovery; both
 * must play the same level with the same random state, and after both moved their tanks and
 * one paused (the pause stops both), both must hold the same units, map and random index.
 * Run alone: mvn -q -B test -Dtest=TwoPhonesTest (about 15 s).
 */
public class TwoPhonesTest {
    private static final int UP = Phone.UP, LEFT = Phone.LEFT, FIRE = Phone.FIRE;
    private static final int RSOFT = Phone.RSOFT;
    private final List<Process> procs = new ArrayList<Process>();

    @Test(timeout = 90000)
    public void hostAndJoinPlayInLockStep() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File props = File.createTempFile("emu", ".properties");
        props.deleteOnExit();
        try (FileWriter w = new FileWriter(props)) {
            w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        }
        try {
            start("-Dbluecove.emulator.properties=" + props, "unnamed.TwoPhonesTest", "" + port);
            waitForPort(port);
            String[] bt = {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                    "-Dbluecove.emu.rmiRegistryPort=" + port};
            Peer host = new Peer(start(bt[0], bt[1], bt[2], "unnamed.LinkedPhone"));
            Peer join = new Peer(start(bt[0], bt[1], bt[2], "unnamed.LinkedPhone"));
            host.send("menu");
            join.send("menu");
            host.answer();
            join.answer();

            // Host: Two players > Host a game > Normal levels > Level 1, difficulty Normal.
            host.ask("pick 2");
            host.ask("pick 23");
            host.ask("pick 40");
            host.ask("pick 42");
            host.ask("pick 111");
            host.ask("hosting");
            // Join: Two players > Join a game; discovery finds the host and connects.
            join.ask("pick 2");
            join.ask("pick 24");
            host.send("play");
            join.send("play");
            String[] h = host.answer().split(" ");
            String[] j = join.answer().split(" ");
            assertEquals("play level=0 hard=false difficulty=1 phase=0", words(h, 5));
            assertEquals("play level=0 hard=false difficulty=1 phase=1", words(j, 5));
            assertEquals("random step", h[5], j[5]);
            assertEquals("start positions", h[6], j[6]);

            // Each moves its own tank, then the host pauses: the pause reaches the joiner too.
            host.send("hold " + UP + " 8");
            join.send("hold " + UP + " 8");
            host.answer();
            join.answer();
            host.ask("key " + RSOFT);
            String first = host.ask("snap");
            assertEquals("same play on both phones", first, join.ask("snap"));
            String[] moved = first.substring(first.indexOf("heroes=") + 7).split(",");
            String[] before = h[6].substring(7).split(",");
            assertNotEquals("host's tank moved", before[1], moved[1]);
            assertNotEquals("joiner's tank moved", before[3], moved[3]);

            // Resume; more frames in lock-step, now with the joiner pausing.
            host.ask("key " + RSOFT);
            host.send("hold " + FIRE + " 10");
            join.send("hold " + LEFT + " 10");
            host.answer();
            join.answer();
            join.ask("key " + RSOFT);
            String second = host.ask("snap");
            assertEquals("same play after resuming", second, join.ask("snap"));
            assertNotEquals("play went on", first, second);
        } finally {
            for (Process p : procs) {
                p.destroyForcibly();
            }
        }
    }

    /** The EmuServer (BlueCove's emulated stack) with its RMI sockets on loopback only. */
    public static void main(String[] args) throws Exception {
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        });
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", args[0]});
    }

    private static String words(String[] w, int n) {
        return String.join(" ", Arrays.asList(w).subList(0, n));
    }

    // A JVM on this test's class path; its output goes to a queue read by the test.
    private Process start(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Djava.rmi.server.hostname=localhost");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        procs.add(p);
        return p;
    }

    private static void waitForPort(int port) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** A phone's JVM: commands to its stdin, answers ("ok ...") from its stdout. */
    private static final class Peer {
        final PrintStream out;
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        final List<String> log = new ArrayList<String>();

        Peer(Process p) {
            out = new PrintStream(p.getOutputStream(), true);
            final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            Thread t = new Thread() {
                public void run() {
                    try {
                        for (String s; (s = in.readLine()) != null;) {
                            synchronized (log) {
                                log.add(s);
                            }
                            if (s.startsWith("ok ") || s.startsWith("err ")) {
                                answers.add(s);
                            }
                        }
                    } catch (Exception e) {
                    }
                    answers.add("err end of output");
                }
            };
            t.setDaemon(true);
            t.start();
        }

        void send(String cmd) {
            out.println(cmd);
        }

        String answer() throws InterruptedException {
            String s = answers.poll(40, TimeUnit.SECONDS);
            if (s == null || !s.startsWith("ok ")) {
                synchronized (log) {
                    throw new AssertionError(s + "\n" + String.join("\n", log));
                }
            }
            return s.substring(3);
        }

        String ask(String cmd) throws InterruptedException {
            send(cmd);
            return answer();
        }
    }
}
