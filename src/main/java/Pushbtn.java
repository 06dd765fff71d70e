/**
 * Holds one on-screen button: an image index, position, size, state, action, type and extra
 * numbers, with n5 starting as a copy of n4. contains tests whether a point falls on the button.
 */
public class Pushbtn{

    public int im0;
    public int state;
    public int w;
    public int h;
    public int x;
    public int y;
    public int action;
    public int n1;
    public int n2;
    public int n3;
    public int n4;
    public int n5;
    public int type;
    public int tab = 0;



    public Pushbtn(int im0, int x, int y, int type, int w, int h, int state, int action, int n1, int n2, int n3, int n4){
        this.im0 = im0;
        this.state = state;
        this.type = type;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.action = action;
        this.n1 = n1;
        this.n2 = n2;
        this.n3 = n3;
        this.n4 = n4;
        n5 = n4;      
    }
    

    /**
     * Both edges count, so the hit area is w+1 by h+1 pixels. Example: x = 10 and w = 20 accept x1
     * from 10 to 30.
     */
    public boolean contains(int x1,int y1){
        boolean result = false;
        if((x1 >= x)&(x1 <= x+w)){
            if((y1 >= y)&(y1 <= y+h)){
                result = true;
            }
        }
        return result;       
    }
}
