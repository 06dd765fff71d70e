/**
 * Every method has an empty body; initSound always returns true.
 */
public class Sound{

    Kallisto kal;
    String message = "none";
    
    Sound(Kallisto km) {
       kal = km;
    }

    
    public void playSound(int id, int loopCount) {}

    public boolean initSound(String[] soundFileNames, String fPath) {return true;}
    public void stopSound(){}
}
