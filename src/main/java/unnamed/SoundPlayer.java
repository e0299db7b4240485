package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Music and sound effects through MMAPI (MIDI; music may also be AMR). Every media call is
 * guarded: on a machine without audio the game goes on in silence.
 */
final class SoundPlayer {

    /** Effect ids 0..6 play /s0.mid .. /s6.mid: 0 play starts, 1 explosion, 2 bonus,
     *  3 level done, 4 base lost, 5 pause menu, 6 main menu (resetGame). */
    private static final int EFFECTS = 7;
    private static final int STOP = 0;
    private static final int VOLUME = 1;
    private static final int CLOSE = 2;

    /** Music players by channel (Player[]); null until init. */
    static Object player;
    /** How often the next play() repeats after its first run: 0 = none, -1 = forever. */
    static int loopCount;
    /** Effect players by id (Player[]); null until load. */
    static Object clip;
    /** Master volume, 0..100; apply() sets it on the players. */
    static int volume = 100;

    private static Player effect;

    static void init(Object ctx) {
        player = new Player[1];
    }

    /** Plays a MIDI (or .amr) resource on a music channel, replacing what played there. */
    static void play(String res, int channel) {
        stop(channel);
        try {
            Player p = create(res);
            ((Player[]) player)[channel] = p;
            p.setLoopCount(loopCount < 0 ? -1 : loopCount + 1);
            p.start();
        } catch (Throwable t) {
        }
    }

    static void stop(int channel) {
        try {
            Player[] channels = (Player[]) player;
            Player p = channels[channel];
            channels[channel] = null;
            p.close();
        } catch (Throwable t) {
        }
    }

    /** Prepares the effect players; a missing or unplayable file stays silent. */
    static void load(MIDlet m) {
        Player[] players = new Player[EFFECTS];
        for (int i = 0; i < EFFECTS; i++) {
            try {
                players[i] = create("/s" + i + ".mid");
                players[i].prefetch();
            } catch (Throwable t) {
            }
        }
        clip = players;
    }

    /** Plays effect id from its start; the effect playing before stops. */
    static void setLevel(int id) {
        try {
            Player p = ((Player[]) clip)[id];
            if (p == null) {
                return;
            }
            if (effect != null) {
                effect.stop();
            }
            effect = p;
            p.setMediaTime(0);
            p.start();
        } catch (Throwable t) {
        }
    }

    static void apply() {
        each(player, VOLUME);
        each(clip, VOLUME);
    }

    /** Releases every player (called as the game ends). */
    static void start() {
        each(player, CLOSE);
        each(clip, CLOSE);
        player = null;
        clip = null;
        effect = null;
    }

    /** Stops music and effects. */
    static void stop() {
        each(player, STOP);
        each(clip, STOP);
    }

    private static Player create(String res) throws Exception {
        Player p = Manager.createPlayer(
                new ByteArrayInputStream(ResourceLoader.instance.read(res, -1)),
                res.endsWith(".amr") ? "audio/amr" : "audio/midi");
        p.realize();
        each(new Player[] {p}, VOLUME);
        return p;
    }

    private static void each(Object players, int op) {
        if (players == null) {
            return;
        }
        Player[] list = (Player[]) players;
        for (int i = 0; i < list.length; i++) {
            try {
                if (op == STOP) {
                    list[i].stop();
                } else if (op == VOLUME) {
                    ((VolumeControl) list[i].getControl("VolumeControl")).setLevel(volume);
                } else {
                    list[i].close();
                }
            } catch (Throwable t) {
            }
        }
    }
}
