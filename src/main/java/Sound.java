import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays the episode's sound files through the MIDP media API, one sound at a time.
 */
public class Sound{

    Kallisto kal;
    String message = "none";
    Player[] players;
    String[] files;
    
    Sound(Kallisto km) {
       kal = km;
    }

    
    // The host's Players close when they stop, so each play makes a new Player from the file. A
    // sound that cannot load or start throws to the caller.
    public void playSound(int id, int loopCount) throws Exception {
        stopSound();
        if (players[id] != null) players[id].close();
        players[id] = load(id);
        players[id].setLoopCount(loopCount);
        players[id].start();
    }

    // Files are resources at fPath + name; .wav files are wave audio, the others MIDI.
    public boolean initSound(String[] soundFileNames, String fPath) {
        boolean allLoaded = true;
        players = new Player[soundFileNames.length];
        files = new String[soundFileNames.length];
        for (int i = 0; i < soundFileNames.length; i++) {
            files[i] = "/" + fPath + soundFileNames[i];
            try {
                players[i] = load(i);
            } catch (Exception e) {
                message = files[i] + ": " + e.getMessage();
                kal.o(message);
                allLoaded = false;
            }
        }
        return allLoaded;
    }

    Player load(int i) throws Exception {
        InputStream in = getClass().getResourceAsStream(files[i]);
        if (in == null) throw new MediaException("File not found");
        Player player = Manager.createPlayer(in, files[i].endsWith(".wav") ? "audio/x-wav" : "audio/midi");
        player.realize();
        return player;
    }

    public void stopSound(){
        for (int i = 0; players != null && i < players.length; i++) {
            try {
                if (players[i] != null) players[i].stop();
            } catch (MediaException e) {
                kal.o("Sound " + i + ": " + e.getMessage());
            }
        }
    }
}
