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
     *  3 level done, 4 base lost, 5 pause menu, 6 main menu (playMenuEffect). */
    private static final int EFFECTS = 7;
    private static final int STOP = 0;
    private static final int VOLUME = 1;
    private static final int CLOSE = 2;

    /** Music players by channel; null until init. */
    static Player[] musicPlayers;
    /** How often the next play() repeats after its first run: 0 = none, -1 = forever. */
    static int loopCount;
    /** Effect players by id; null until load. */
    static Player[] effectPlayers;
    /** Master volume, 0..100; applyVolume() sets it on the players. */
    static int volume = 100;

    private static Player effect;

    static void init(Object ctx) {
        musicPlayers = new Player[1];
    }

    /** Plays a MIDI (or .amr) resource on a music channel, replacing what played there. */
    static void play(String res, int channel) {
        stop(channel);
        try {
            Player p = create(res);
            musicPlayers[channel] = p;
            p.setLoopCount(loopCount < 0 ? -1 : loopCount + 1);
            p.start();
        } catch (Throwable t) {
        }
    }

    static void stop(int channel) {
        try {
            Player p = musicPlayers[channel];
            musicPlayers[channel] = null;
            p.close();
        } catch (Throwable t) {
        }
    }

    /** Prepares the effect players; a missing or unplayable file stays silent. */
    static void loadEffects(MIDlet m) {
        Player[] players = new Player[EFFECTS];
        for (int i = 0; i < EFFECTS; i++) {
            try {
                players[i] = create("/s" + i + ".mid");
                players[i].prefetch();
            } catch (Throwable t) {
            }
        }
        effectPlayers = players;
    }

    /** Plays effect id from its start; the effect playing before stops. */
    static void playEffect(int id) {
        try {
            Player p = effectPlayers[id];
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

    static void applyVolume() {
        each(musicPlayers, VOLUME);
        each(effectPlayers, VOLUME);
    }

    /** Releases every player (called as the game ends). */
    static void release() {
        each(musicPlayers, CLOSE);
        each(effectPlayers, CLOSE);
        musicPlayers = null;
        effectPlayers = null;
        effect = null;
    }

    /** Stops music and effects. */
    static void stop() {
        each(musicPlayers, STOP);
        each(effectPlayers, STOP);
    }

    private static Player create(String res) throws Exception {
        Player p = Manager.createPlayer(
                new ByteArrayInputStream(ResourceLoader.instance.read(res, -1)),
                res.endsWith(".amr") ? "audio/amr" : "audio/midi");
        p.realize();
        each(new Player[] {p}, VOLUME);
        return p;
    }

    private static void each(Player[] players, int op) {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            try {
                if (op == STOP) {
                    players[i].stop();
                } else if (op == VOLUME) {
                    ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(volume);
                } else {
                    players[i].close();
                }
            } catch (Throwable t) {
            }
        }
    }
}
