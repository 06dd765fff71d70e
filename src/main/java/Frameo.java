import java.util.Vector;

/**
 * One row of frame data: the values that Dat.fetchFrameoData collects before a row marker.
 */
public class Frameo{

    public int[] data;
    public int castNum;

    public Frameo(Vector values){
        castNum = values.size();
        data = new int[castNum];
        for (int i=0;i<castNum;i++){
            data[i] = ((Integer) values.elementAt(i)).intValue();
        }
    }
}
