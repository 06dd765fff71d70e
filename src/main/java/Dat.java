/*
 * Loads the game's data and keeps its settings. The reading methods each take a file name or a
 * byte array and turn the bytes into one of several shapes: '|'-separated strings, big-endian
 * shorts split by marker values into arrays or tables, or Frameo lists. Resource paths are "/" +
 * kal.internal + name, except in fetchData and getKarImgData, which use "/" + name. getKarImgData
 * parses a .kad text with getTagValue and intby1, then reads the image bytes into byts. The
 * settings are one byte record in the "sets" record store: initSetting creates it, setSetting and
 * getSetting change and read it. Errors go to the console and to the player's message lines
 * through status.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Dat{

    /**
     * Counts frames for the progress steps in fetchFrameoData; fetchShortData also resets it.
     */
    int counter = 0;
    Kallisto kal;
    /**
     * Text of the last .kad file read by getKarImgData.
     */
    String kads = "";
    /**
     * Per-image numbers parsed from the .kad "image" tag; getOffset sums them.
     */
    int[] imageOffset = null;
    byte[] byts = null;
    /**
     * Code of the last record store failure, in the 401–411 range; -1 until one happens.
     */
    int error = -1;

    public Dat(Kallisto kl){
        kal = kl;
    }
    /**
     * The .kad text must hold numeric karImgSize and imageCount tags and a comma list in its image
     * tag. A missing tag makes parseInt throw out of this method.
     */
    public int getKarImgData(String fileName){
        kads = fetchData(fileName+".kad",null);
        int imageBytesCnt = Integer.parseInt(getTagValue(kads,"karImgSize"));
        imageOffset = intby1(getTagValue(kads,"image"),",",getTagValue(kads,"imageCount"));
        String fn = "/"+fileName+"_2.kar";
        // A missing resource gives null here; the read then throws, is caught as "File not found
        // 3", and the close below is also caught.
        InputStream inputStream = getClass().getResourceAsStream(fn);
        byts = new byte[imageBytesCnt];
        try{
            int readOffset = 0;
            int readCount;
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or the stream ends. A short file leaves the remaining bytes zero.
            while(readOffset < byts.length
                    && (readCount = inputStream.read(byts, readOffset, byts.length - readOffset)) != -1){
                readOffset += readCount;
            }
        } catch(IOException ioe){
            o("File not found 2");
        } catch(Exception e){
            o("File not found 3 "+e.getMessage());
        }
        try{inputStream.close();}catch(Exception e){} //on success or failure
        // Returns 1 whenever the tag parsing above succeeds, even if the image read failed.
        return 1;
    }

    // Reads '|'-separated strings from the resource file or from the given bytes
    public String[] fetchStringData(String fileName, byte[] byts2,int arrSize){
        // Slots that get no field stay null. More fields than arrSize throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        String[] outArray = new String[arrSize];
        
        char sepch = '|';
        StringBuffer stringBuffer = new StringBuffer();
        
        InputStream inputStream = null;
        ByteArrayInputStream bais = null;
        if(byts2 != null)   bais = new ByteArrayInputStream(byts2);
        DataInputStream dat = null;
        
        int res = 0;
        int arrayCounter = 0;
        try{
            if(byts2 == null){
            fileName = "/"+kal.internal+fileName;
            inputStream = getClass().getResourceAsStream(fileName);
            dat = new DataInputStream(inputStream);
            }
            else dat = new DataInputStream(bais);
            
            while((res = dat.read()) != -1){
            // Each '|' closes a field, so text after the last '|' is never stored. Each byte
            // becomes one char with the same value from 0 to 255.
            if(res == sepch){
            outArray[arrayCounter] = stringBuffer.toString();
            stringBuffer = new StringBuffer();
            arrayCounter++;}
            else{
            stringBuffer.append((char)res);}
            }
            if(byts2 == null) inputStream.close();
            else bais.close();
        }catch(IOException ioe){ioe.printStackTrace();     
                      o("IO Error2:"+ioe.getMessage());}
        
        return outArray;
    }



    // Values at or below -3000 end a row, -5000 ends the data
    public int[][] fetchShortData(int rowCount,String fileName, int colCount,byte[] byts2){
        // Resets counter as fetchFrameoData does; counter is not used again in this method.
        counter = 0;
        int[][] outInt = new int[rowCount][colCount];
        int rowCntr = 0;
        int colCntr = 0;
        InputStream inputStream = null;
        ByteArrayInputStream bais = null;
        if(byts2 != null)   bais = new ByteArrayInputStream(byts2);
        DataInputStream dat = null;
        short res = 0;
        try{
            if(byts2 == null){
            fileName = "/"+kal.internal+fileName;
            inputStream = getClass().getResourceAsStream(fileName);
            dat = new DataInputStream(inputStream);
            }
            else dat = new DataInputStream(bais);

            
            // The -5000 test comes first, so -5000 ends the data and never starts a row. Example:
            // 5, 7, -3000, 9, -5000 gives row 0 = {5, 7, 0, ...} and row 1 = {9, 0, ...}.
            while((res = dat.readShort()) != -5000){
            if(res > -3000){
            outInt[rowCntr][colCntr] = res;
            colCntr = colCntr+1;}

            else{
            colCntr = 0;
            rowCntr = rowCntr+1;
            }
            }
            
            if(byts2 == null) inputStream.close();
            else bais.close();
        }catch(IOException ioe){try{dat.close();}catch(IOException e){}} //data ended with no end marker
        return outInt;
    }






    public void fetchIntDataInArray(int intCount,String fileName,int[] outInt,byte[] byts2){
        int valCntr = 0;
        InputStream inputStream = null;
        ByteArrayInputStream bais = null;
        if(byts2 != null)   bais = new ByteArrayInputStream(byts2);
        DataInputStream dat = null;
        short res = 0;
            try{
            if(byts2 == null){
                fileName = "/"+kal.internal+fileName;
                inputStream = getClass().getResourceAsStream(fileName);
                dat = new DataInputStream(inputStream);
            }
            else dat = new DataInputStream(bais);
            
            // Only exactly -3000 stops the loop. Other negative values, including -5000, are
            // stored like any value in the caller's array.
            while((res = dat.readShort()) !=-3000){
                outInt[valCntr] = res;
                valCntr = valCntr +1;
            }
        if(byts2 == null) inputStream.close();
            else bais.close();
        }catch(IOException ioe){try{dat.close();}catch(IOException e){}} //data ended with no end marker
    }
    public int[] fetchIntData(int intCount,String fileName,byte[] byts2){
        // More values before -3000 than intCount throws ArrayIndexOutOfBoundsException, which is
        // not caught. Fewer values leave trailing zeros.
        int[] outInt = new int[intCount];
        int valCntr = 0;
        InputStream inputStream = null;
        ByteArrayInputStream bais = null;
        if(byts2 != null)   bais = new ByteArrayInputStream(byts2);
        DataInputStream dat = null;


        
        short res = 0;
            try{
            if(byts2 == null){
            fileName = "/"+kal.internal+fileName;
            inputStream = getClass().getResourceAsStream(fileName);
            dat = new DataInputStream(inputStream);
            }
            else dat = new DataInputStream(bais);
            
            while((res = dat.readShort()) !=-3000){
            outInt[valCntr] = res;
            valCntr = valCntr +1;
            }
            if(byts2 == null) inputStream.close();
            else bais.close();
            
        }catch(IOException ioe){o("IO fetchIntData: "+ioe.getMessage()); try{dat.close();}catch(IOException e){}}
        return outInt;
    
    }




    public Frameo[] fetchFrameoData(int intCount,String fileName, byte[] byts2){
        counter = 0;
        Vector values = new Vector();
        Frameo[] theFrames = new Frameo[intCount];
        int fcnt = 0;
        InputStream inputStream = null;
        ByteArrayInputStream bais = null;
        if(byts2 != null)   bais = new ByteArrayInputStream(byts2);
        DataInputStream dat = null;
        short res = 0;
            try{
            if(byts2 == null){
            fileName = "/"+kal.internal+fileName;
            inputStream = getClass().getResourceAsStream(fileName);
            dat = new DataInputStream(inputStream);
            }
            else dat = new DataInputStream(bais);
            
            // Values between markers gather in a Vector. Each value at or below -3000 turns that
            // Vector into one Frameo. Values after the last marker and before -5000 form no frame.
            while((res = dat.readShort()) !=-5000){
            if(res >-3000){
            values.addElement(new Integer(res));}
            else{
            
            theFrames[fcnt] = new Frameo(values);
            
            // A new Vector for the next frame keeps later values out of the one just handed to
            // Frameo.
            values = new Vector();
            fcnt++;
            counter += 1;
            
            // Advance the loading progress every 10 frames
            if(counter == 10){
                counter = 0;
                // kal.set[74] acts as the loading progress value, and the repaint shows the new
                // step. Example: 25 frames give two steps, and counter is left at 5.
                kal.set[74] +=1;
                kal.doRepaint();
            }
            }
            
            }
            if(byts2 == null) inputStream.close();
            else bais.close();
        }catch(IOException ioe){try{dat.close();}catch(IOException e){}} //data ended with no end marker
        
        return theFrames;
    }







    /**
     * Always reads the resource at "/" + fileName. Only IOException is caught, so a missing
     * resource throws out of this method. Each byte becomes one char.
     */
    public String fetchData(String fileName,byte[] byts2){
        StringBuffer stringBuffer = new StringBuffer();
        InputStream inputStream = null;
        DataInputStream dat = null;
        int res = 0;
        try{
            fileName = "/"+fileName;
                inputStream = getClass().getResourceAsStream(fileName);
                
                dat = new DataInputStream(inputStream);
            
            while((res = dat.read()) != -1){
            stringBuffer.append((char)res);
            }

            inputStream.close();
        }catch(IOException ioe){ioe.printStackTrace();     
                      o("IO Error2:"+ioe.getMessage());}
        
        return stringBuffer.toString();
    }






// Returns the text between <tag> and </tag>, or null if either tag is missing
public String getTagValue(String text, String tag){
        StringBuffer startTag = new StringBuffer("<");
        startTag.append(tag);
        startTag.append(">");
        StringBuffer endTag = new StringBuffer("</");
        endTag.append(tag);
        endTag.append(">");
        
        // Both searches find first occurrences. Example: "<a>12</a>" with tag "a" gives sindex 0,
        // eindex 5 and substring(3, 5) = "12". If the end tag comes before the start tag,
        // substring throws.
        int sindex = text.indexOf(startTag.toString());
        int eindex = text.indexOf(endTag.toString());
        
        String outString = null;
        if(((sindex >=0)&(eindex >=0))){
        outString = text.substring(sindex + startTag.length(),eindex);
      
      }
        return outString;

    }



// Splits a delimited list of numbers into an int array of the given count
public int[] intby1(String longTokenStr, String delimiter, String count){

        // Appending the delimiter flushes the last number. Example: "3,10,7" with "," and "3" gives
        // {3,10,7}.
        StringBuffer aLongTokenStr = new StringBuffer(longTokenStr);
        aLongTokenStr.append(delimiter);

        int ind = 0;
        // If count is more than the number of fields, the trailing entries stay 0. If it is fewer,
        // ints[ind] throws.
        int[] ints = new int[Integer.parseInt(count)];
        // Only the first character of delimiter splits fields. An empty field makes parseInt
        // throw.
        char charDelimitor = delimiter.charAt(0);
        StringBuffer someInts = new StringBuffer();
        for(int i=0;i<aLongTokenStr.length();i++){
        if(aLongTokenStr.charAt(i) == charDelimitor){
        ints[ind] = Integer.parseInt(someInts.toString());
        someInts = new StringBuffer();
        ind++;}
        else{
        someInts.append(aLongTokenStr.charAt(i));}

        }
        return ints;
    
    }

/**
 * Adds the first endIndex entries. When ints holds consecutive lengths, this is where item
 * endIndex starts. Example: {3, 10, 7} with endIndex 2 gives 13.
 */
public int getOffset(int[] ints,int endIndex){
int outSum = 0;

for(int i=0;i<endIndex;i++){
            outSum +=  ints[i];}

            return outSum;

}


  public void initSetting(){
        
        // Runs only when no "sets" store exists, so saved settings are never overwritten. The new
        // store gets one zeroed record of kal.flags[130] bytes, which becomes record 1 as the
        // first record of a new store.
        if(!episodePresent("sets")){
        RecordStore database = null;
        byte[] record = new byte[kal.flags[130]];
        for (int i=0;i<kal.flags[130];i++){
        record[i] = 0;}
        
        try{
            database = RecordStore.openRecordStore("sets", true);
        }
        catch (Exception e){error = 401; status("File Error "+error);}
        try{
            // If the open above failed, database is null and this throws, so the failure is
            // reported as 402.
            database.addRecord(record,0,record.length);
        }catch (Exception e){error = 402; status("File Error "+error);}
        try{
            database.closeRecordStore();
        }catch (Exception e){error = 411; status("File Error "+error);}
    }
    }
    
    
  public void setSetting(int pos, int value){
        RecordStore database = null;
        byte[] record = null;
        int location = 1;
        try{
            // Passing false means the store is not created here; initSetting must have run first,
            // or this reports 403 and returns.
            database = RecordStore.openRecordStore("sets", false);
        }
        catch (Exception e){error = 403; status("File Error "+error); return;}
        try{
            record = database.getRecord(location);
        }catch (RecordStoreException rse){error = 408; status("rse: "+error);}
        if (record!=null){ //a record that cannot be read is not written, and the store is closed
        // The value is cut to a signed byte. Example: 200 is stored as -56, and getSetting returns
        // -56. A pos beyond the record throws, and that is not caught.
        record[pos] = (byte)value;
        
        try{
            database.setRecord(1,record,0, record.length);
        }
        catch (Exception e){error = 410; status("File Error "+error);}
        }
        try {
            database.closeRecordStore();
        } catch (Exception e){error = 411; status("File Error "+error);}
    }


    
  public int getSetting(int pos){
        RecordStore database = null;
        // Returns -1 when the store does not exist, 0 when opening, reading or closing fails, and
        // otherwise the stored signed byte. A stored 0 and a failure both give 0.
        int result = -1;
        int location = 1;
        boolean okFlag = true;
        byte[] record = null;
        if(!episodePresent("sets")) return result;
        
        try{
            database = RecordStore.openRecordStore("sets", false);
        }catch (Exception e){okFlag = false; status("ost");}
        if(!okFlag) return 0;
        
        try{
            record = database.getRecord(location);
        }catch (Exception e){okFlag = false;status("gr "+location);}
        // The store is closed even when the read failed, before the failure is reported.
        try{
            database.closeRecordStore();
        } catch (Exception e){okFlag = false; status("crs");}
        if(!okFlag) return 0;
        
        return record[pos];

}




    
    
    
  public boolean episodePresent(String rsName){
        boolean result = false;
        // listRecordStores returns null when the suite owns no stores, which gives false here.
        String[] tmp = RecordStore.listRecordStores();
        if(tmp != null){
        for (int i = 0; i < tmp.length; i++)
        if (rsName.equals(tmp[i])){ result = true;}
        }
        return result;
    }

    /**
     * Shows st as the first message line and clears the second. serviceRepaints makes the pending
     * paint finish before returning, so the message shows even during a long load.
     */
    public void status(String st){
    o("status: "+ st);

        kal.message1 = new StringBuffer(st);
        kal.message2 = new StringBuffer("");
        kal.repaint();
        kal.serviceRepaints();
        
        
    }
    
    public void o(String st){
        System.out.println(st);
    }

}
