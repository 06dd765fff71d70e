/**
 * Holds the Kallisto reference and a tag parser; getEpisode and getPage have empty bodies.
 */
public class Alldata{

    Kallisto kal;
    int error = 0;
    boolean check = false;

    public Alldata(Kallisto kl){
        kal = kl;
    }
    
    public void getEpisode(String eps){
    }
    
    public void getPage(String pg){
    }
    
    
    // Returns the text between <tag> and </tag>, or null if either tag is missing
    public String gP(String dataShort, String tag){
        StringBuffer startTag = new StringBuffer("<");
        startTag.append(tag);
        startTag.append(">");
        StringBuffer endTag = new StringBuffer("</");
        endTag.append(tag);
        endTag.append(">");
        
        int sindex = dataShort.indexOf(startTag.toString());
        int eindex = dataShort.indexOf(endTag.toString());
        
        String outString = null;
        if(((sindex >=0)&(eindex >=0))){
        // Only the first match of each tag is used, and the end tag must come after the start tag.
        outString = dataShort.substring(sindex + startTag.length(),eindex);
      
      }
        return outString;

    }


}
