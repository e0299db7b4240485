package unnamed;

import java.io.PrintStream;

/** The clock and the log: the system's own. */
final class UnDemo {

    static PrintStream out = System.out;

    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
