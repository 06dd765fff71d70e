import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Does the web requests on a thread of their own: getPage puts a page's text into the player's
 * strings, getEpisode keeps a downloaded episode in a record store named after it; then the player
 * shows doneFrm. Holds a tag parser as well.
 */
public class Alldata implements Runnable{

    Kallisto kal;
    int error = 0;
    boolean check = false;
    String url;
    String episode;
    Thread request;

    public Alldata(Kallisto kl){
        kal = kl;
    }
    
    public void getEpisode(String eps){
        start(kal.episodeUrl + eps + kal.episodeExt, eps);
    }
    
    public void getPage(String pg){
        start(pg, null);
    }

    // check stays true while the request runs; key 9 cancels it by setting check false.
    void start(String u, String eps){
        url = u;
        episode = eps;
        error = 0;
        check = true;
        request = new Thread(this);
        request.start();
    }

    public void run(){
        Thread me = Thread.currentThread();
        String eps = episode;
        byte[] reply = null;
        int status = 0;
        HttpConnection c = null;
        try{
            c = (HttpConnection) Connector.open(url);
            status = c.getResponseCode();
            if (status == HttpConnection.HTTP_OK){
                InputStream in = c.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) bytes.write(b);
                in.close();
                reply = bytes.toByteArray();
            }
        }catch (Exception e){
            status = 600; // the server cannot be reached
        }
        try{
            if (c != null) c.close();
        }catch (Exception e){}

        // A reply to a cancelled or replaced request is dropped.
        if (!check || request != me) return;
        try{
            if (reply == null){
                error = status;
            }else if (eps == null){
                kal.allStrings[kal.set[81]] = new String(reply);
            }else{
                RecordStore rs = RecordStore.openRecordStore(eps, true);
                if (rs.getNumRecords() == 0) rs.addRecord(reply, 0, reply.length);
                else rs.setRecord(1, reply, 0, reply.length);
                rs.closeRecordStore();
            }
        }catch (Exception e){
            error = 601; // the episode cannot be stored
        }
        check = false;
        if (error != 0) kal.dat.status("Network Error " + error);
        kal.simpleJump(kal.doneFrm);
    }
    
    
    // Returns the text between <tag> and </tag>, or null if either tag is missing
    public String getTagValue(String text, String tag){
        StringBuffer startTag = new StringBuffer("<");
        startTag.append(tag);
        startTag.append(">");
        StringBuffer endTag = new StringBuffer("</");
        endTag.append(tag);
        endTag.append(">");
        
        int sindex = text.indexOf(startTag.toString());
        int eindex = text.indexOf(endTag.toString());
        
        String outString = null;
        if(((sindex >=0)&(eindex >=0))){
        // Only the first match of each tag is used, and the end tag must come after the start tag.
        outString = text.substring(sindex + startTag.length(),eindex);
      
      }
        return outString;

    }


}
