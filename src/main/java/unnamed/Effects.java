/*
 * Vibrates the phone for 100 ms through the MIDlet's Display and ignores any failure.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/** Short vibration. */
final class Effects {

    static void vibrate() {
        try {
            Display.getDisplay(NET_Lizard.instance).vibrate(100);
        } catch (Throwable t) {
        }
    }
}
