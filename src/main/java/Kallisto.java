/*
 * Plays a frame-based interactive movie on a MIDP Canvas. A Reset thread fills the flags table,
 * the strings, colors, fonts, frames, cast lists, scripts and buttons through dat's fetch calls,
 * reporting each stage through showReady, and finally sets ready to 1. The runner thread then
 * advances the frame index k in mode 5, pacing it against the clock and running each frame's
 * script in doFrameScript, which can jump, open a menu screen (mode 4), play sound or change
 * tokens and state. paint draws frame k from the six parallel castList arrays and overlays the
 * button highlight, loading screen and debug text. Key presses reach buttons through getNextBtn,
 * getBtn and setButtons, and every method shares the set array of runtime switches and the flags
 * array, so flags must be loaded before anything indexes it.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Kallisto extends Canvas implements Runnable {
	/**
	 * Runtime switches and counters at fixed positions shared by all methods; init zeroes all 128
	 * slots, and init and Reset then fill the startup values.
	 */
	int [] set;
	Thread runner=null;
	/**
	 * Load stage: Reset counts it from -18 up to -1 through showReady, holds 0 while images load
	 * and sets 1 when the movie runs; hideNotify sets 2 for a looping movie and a reload sets -20.
	 * paint draws frames only at 1 and the loading screen only from -18 to 0.
	 */
	public int ready=-1;
	Image [] pics,assets;
	String [] picList;
	String picsf;
	/**
	 * Index into frames of the frame being drawn; run steps it and jumps assign it, and
	 * doFrameScript lifts a negative value to 0 before using it.
	 */
	public int k;
	/**
	 * frames[k].data holds indexes into the cast lists, and stringLocs[n].data holds indexes into
	 * allStrings, where -1 marks an empty entry.
	 */
	Frameo [] frames, stringLocs;
	/**
	 * Parallel cast member columns read together in paint: type, parameter (picture, color, string
	 * location or token), x, y, width and height.
	 */
	int [] castList0, castList1, castList2, castList3, castList4, castList5;
	/**
	 * Rows of stateList are matched against state by checkState; frameScripts rows hold a command
	 * and four arguments; fontData rows hold style, size and color.
	 */
	int [][] stateList;
	int [] state,frameScriptList;
	int [][] frameScripts,fontData,audioMarkers;
	int [] markers;
	/**
	 * Scratch values shared by paint and its helpers; the 140 by 160 clip and canvas defaults are
	 * replaced by the real canvas size when Reset first runs.
	 */
	int x=0,y=0,w=0,h=0,t=0,col=0,sn=0,p=0,cc=0,nn=0,xx=0,lineHeight,clipx=0,clipy=0,clipw=140,cliph=160,canvasW=140,canvasH=160;
	/**
	 * Index of the scrolling text button drawn on the current frame, or -1 when there is none;
	 * keyPressed scrolls it instead of moving the focus.
	 */
	int sct=-1;
	boolean found=false;
	/**
	 * Button whose line breaks are stored in scrollLines, so createScroll runs only when a
	 * different field is drawn.
	 */
	int csct=-1;
	/**
	 * Working state of createScroll: text length, begin and end of the current line, and the count
	 * of forced breaks.
	 */
	int sl=0,b=0,e=0,cline=-1;
	/**
	 * One scrollLines entry: begin and end character of the line, then its x and y.
	 */
	int [] lineData=new int[4];
	Vector scrollLines;
	int lines=0,baseline=0,y2=0;
	Sound sound;
	int scriptNum=0,script=0,n1=0,n2=0,n3=0,n4=0;
    String [] sounds;
    String kcn="0";
    int align=0;
    Present present;
    Reset r;
    boolean episode=false;
	Alldata ad=null;
	String episodeUrl="";
	String episodeExt=".kar";
	StringBuffer message1=new StringBuffer(),message2=new StringBuffer();
	boolean restartPlayer=false;
	boolean startUp=true;
	boolean menuResetOff=false;
	int doneFrm=0;
    int soundIsOn=0; //Sound on/off state kept across episode resets

    /**
     * Layout constants read from the data files by Reset; most are only read, but flags[8] (sound
     * on) and flags[48] and flags[49] (frame size) are changed at runtime.
     */
    int [] flags;
    /**
     * Mode 5 lets run step through frames; mode 4 holds a menu screen where keys move and press
     * buttons.
     */
    int mode;

    /**
     * Frame index of each menu screen shown, appended by script command 4 and sent, one-based, by
     * button action 41.
     */
    Vector screens=new Vector(0,10);
    //Vectors for layout management
    Vector btns=new Vector();
    Integer btnObj;

    //Book logic
    Pushbtn [] buttons;
    Frameo [] buttonFrames;
    /**
     * aBtn is the highlighted button index and cBtn its position in btns; -1 in either means
     * nothing is selected.
     */
    int aBtn=-1,cBtn=-1;
    String [] allStrings;
    int [][] colorList;
    int resetFrame;
    int fps;

    //Tokens
    int [] tokens;
    Dat dat;
    
    String internal="internal"; //default initial episode file name
    String [] publisher=new String[2];
    
    int kk=0;
    Vector v=null;
    String param="";
    String [] gameStrings=null;
int code=0;

    /**
     * Setting ready to -19 keeps the runner loop and the loading screen idle until Reset advances
     * it; no data is loaded here.
     */
    public Kallisto(Present p) {
        present=p;
        ready=-19; //Set intial non-nullpointer ready constant
        start();
		serviceRepaints();
    }

    /**
     * Prepares set and the loading-screen text and colors from the application properties, then
     * starts Reset to load the movie.
     */
    public void init(){
    	set=new int[128];
    	for (int i=0;i<128;i++){
    		set[i]=0;
    	}
    
        String s="";
    	
        try{
        	//Get publishers names from the application properties
        	s=present.getAppProperty("Publisher");
        	// A missing property makes getAppProperty return null, so indexOf throws and the catch
        	// block supplies both defaults; a value with more than two commas also throws inside
        	// stringby1.
        	if (s.indexOf(",")!=-1){
        		publisher=stringby1(s,",",2);
        	}else{
        		publisher[0]=s;
        		publisher[1]="";
        	}
        }catch(Exception e){
        	publisher[0]="Acme";
        	publisher[1]="Media";
    	}
    	
        //loading_backgroundcolor
        try{
          	//Get color constants from the application properties
        	s=present.getAppProperty("Startup-Colors");
        	
        	// Expects 18 comma-separated numbers: background, text, bar frame, bar fill, bar field
        	// and activity bar colors, as loadingScreen reads them. Any missing or non-numeric
        	// part throws, and the catch block then writes every default, overwriting values
        	// already parsed.
        	String [] sa=stringby1(s,",",18);
        	set[33]=Integer.parseInt(sa[0]);
        	set[34]=Integer.parseInt(sa[1]);
        	set[35]=Integer.parseInt(sa[2]);
        	
        	set[36]=Integer.parseInt(sa[3]);
        	set[37]=Integer.parseInt(sa[4]);
        	set[38]=Integer.parseInt(sa[5]);
        	
        	set[39]=Integer.parseInt(sa[6]);
        	set[40]=Integer.parseInt(sa[7]);
        	set[41]=Integer.parseInt(sa[8]);
        	set[42]=Integer.parseInt(sa[9]);
        	set[43]=Integer.parseInt(sa[10]);
        	set[44]=Integer.parseInt(sa[11]);
        	
        	set[69]=Integer.parseInt(sa[12]);
        	set[70]=Integer.parseInt(sa[13]);
        	set[71]=Integer.parseInt(sa[14]);
        	
        	set[75]=Integer.parseInt(sa[15]);
        	set[76]=Integer.parseInt(sa[16]);
        	set[77]=Integer.parseInt(sa[17]);
        }catch(Exception e){
        	//Use default colors
        	set[33]=103;
        	set[34]=84;
        	set[35]=247;
        	
        	set[36]=255;
        	set[37]=255;
        	set[38]=255;
        	
        	set[39]=79;
        	set[40]=57;
        	set[41]=247;
        	set[42]=168;
        	set[43]=3;
        	set[44]=127;
        	
        	set[69]=102;
        	set[70]=102;
        	set[71]=102;
        	
        	set[75]=102;
        	set[76]=102;
        	set[77]=102;
    	}    	

        // Loading runs on its own thread so init returns at once while paint shows the loading
        // screen.
        r=new Reset(this,this);
        r.start();
    }

    /**
     * Stops any sound and, when token storage is on (set[88]==1), writes every token through
     * dat.setSetting at its own index.
     */
    public void destroy(){
		stopSound();
	
        if (set[88]==1){
        	for (int i=0;i<tokens.length;i++){
                dat.setSetting(i,tokens[i]);
        	}	
        }        
    }

    /**
     * A non-looping movie (set[51]==0) only forces a full clear and repaints twice. A looping one
     * returns to ready=1 and moves the timing base to k, so getPauseTime does not try to catch up
     * on the time spent hidden.
     */
    public void showNotify(){
        /**
         * Called when the Canvas has been made visible on the display.
         */
        
        if (startUp==false && ready>=1) {
            if(set[51]==0){
            	set[27]=1; //Refresh the entire screen
                repaint();
                serviceRepaints();
                repaint();
                serviceRepaints();
            }else{
            	ready=1;
                resetFramerate(k);
            }
            

            // The sound last started through playTheSound is replayed only when resume is enabled,
            // sound is on, one was recorded in set[9] and the user has not muted it (set[11]==0).
            if (set[86]==1 && flags[8]==1){
                if (set[9]!=-1 && set[11]==0){
                    playTheSound(set[9],set[10]);
                }
            }
        }
    }

    /**
     * Marks the screen as hidden so loadingScreen redraws its background, and pauses a running
     * looping movie by setting ready to 2, which halts run and paint until showNotify.
     */
    public void hideNotify(){
        /**
         * Called when the Canvas has been made invisible on the display.
         */
        
        if (startUp==false) {
        	set[62]=1;
        }

        if (startUp==false && ready==1 && set[51]==1) {
            ready=2;

            if (flags[8]==1) {
                stopSound();
            }
        }

        if (set[88]==1){
        	for (int i=0;i<tokens.length;i++){
                dat.setSetting(i,tokens[i]);
        	}	
        }        
    }

    /**
     * Starts the frame loop on a new thread.
     */
    public void start() {
    	runner=new Thread(this);
        runner.start();
        // This direct call returns immediately: the loop only runs while runner is the current
        // thread, which is not the case for the calling thread.
        run();
		
		repaint();
    }

    public void stopSound(){
    	if (flags[8]==1){
	    	sound.stopSound();
    	}
	}

    /**
     * Records the sound and its repeat count in set[9] and set[10] so showNotify can replay it; if
     * playing throws, k is advanced so the next paint shows the following frame.
     */
    public void playTheSound(int currentsound, int reps){
    	if (flags[8]==1) {
	    	try {
	            set[9]=currentsound;
	            set[10]=reps;
	            sound.playSound(currentsound,reps);
	        } catch (Exception ex) {
	            k++;
	            repaint();
	        }
    	}
    }

    /**
     * Performs the action of button aBtn. All buttons are unselected first, and with flags[150]==1
     * the horizontal text scroller restarts for the next highlighted button.
     */
    public void setButtons(int aBtn){
        if (flags[11]==1){
        	if (flags[150]==1){
        		set[102]=0;
        		set[101]=0; //reset scoll
        	}        	
        	
            for (int a=0;a<buttons.length;a++) {
                buttons[a].state=0; //reset buttons
            }

            switch(buttons[aBtn].action){
                // Each case is one action code stored on the button; n1 to n4 are the button's
                // arguments, whose meaning depends on the action.
                case 1: present.notifyDestroyed(); break; //Exit
                case 4:
                	set[8]=0; //turn off start up
                	mode=4; //Show menu
                	set[16]=0; //turn off menu
                	repaint();
                break;
                case 5:
                	set[8]=0; //turn off start up
                	resetFramerate(k);
                	mode=5; //Start movie
                	break;
                case 9: //Download episode
                    // Action 9: n1 names the episode in allStrings, n2 is the frame shown while it
                    // is fetched and n3 is stored in doneFrm.
                    o("download episode: "+allStrings[buttons[aBtn].n1]); //Episode name
                    //Reset button and set sct to -1 because we are going to a new screen.
                    if (sct>=0){
	                    //Reset scrollbox button state
	                    buttons[sct].n2=0; //point to first line of visible text
                    }
                    cBtn=-1;
                    sct=-1;

                    // k is set and painted synchronously before ad.getEpisode is called, so the
                    // waiting frame is on screen during the request.
                    doneFrm=buttons[aBtn].n3;
                    k=buttons[aBtn].n2;
                    repaint();
                    serviceRepaints();

                    ad.getEpisode(allStrings[buttons[aBtn].n1]);
                break;
                case 10: //Open episode
                    o("open episode");
                    // Action 10: n2==0 means no file is available, so nothing happens; otherwise
                    // n1 names the episode loaded by a new Reset.
                    if (buttons[aBtn].n2==0) break; //Return if no file exists
                    internal=allStrings[buttons[aBtn].n1];
                    //Reset movie
                    ready=-20; //turn off repaints and frameo allocation
                    episode=false;
                    r=new Reset(this,this);
                    r.start();
                break;
                case 14:
                	//Reset
                	set[93]=0;
                	set[94]=0;
                	set[95]=0;
                	set[96]=0;
                    set[54]=9999; //Reset getframeview
                    set[16]=0;
                    set[22]=0;
                    set[23]=0;

                    // A positive n2 jumps relative to k; otherwise k is set to one before n1
                    // because run increments k before painting, so n1=12 gives k=11 and frame 12
                    // is drawn.
                    if (buttons[aBtn].n2>0){
	                    //Jump forward
	                    k=k+buttons[aBtn].n2;
                    }else{
	                    //Jump to the given frame
                        k=buttons[aBtn].n1-1;
                    }

                    if (sct>=0){
	                    //Reset scrollbox button state
	                    buttons[sct].n2=0; //point to first line of visible text
                    }
                    cBtn=-1;
                    sct=-1;

                    //Close menu
                    set[8]=0; //turn off start up
                    
		           	// n4==1 stops the sound before the jump.
		           	if (buttons[aBtn].n4==1){
		           		stopSound();
		           	}	

                    mode=5; //Return to movie
                	resetFramerate(k);
                break; 
		        // Action 27: n2 is the frame shown while waiting, n4 the address string and n1 is
		        // kept in set[81].
		        case 27:
		        	if (sct>=0) {
		                //Reset scroll field
		                buttons[sct].n2=0; //point to first line of visible text
		                cBtn=-1;
		                sct=-1;
		            }
	
		            k=buttons[aBtn].n2;
		            repaint();
		            serviceRepaints();
	
		            doneFrm=buttons[aBtn].n3; //display after
		            set[81]=buttons[aBtn].n1;
					// The vendor code is appended with the proper separator: "page" becomes
					// "page?desc=..." and "page?a=1" becomes "page?a=1&desc=...".
					if (allStrings[buttons[aBtn].n4].indexOf("?")==-1){
		            	param="?desc="+present.getAppProperty("Vendor-Code");
		            }else{
		            	param="&desc="+present.getAppProperty("Vendor-Code");
		            }
		            ad.getPage(allStrings[buttons[aBtn].n4]+param); //Parameter passing			
		         break;
		        case 33:
		        	// Action 33: n1 is kept in set[87], which action 42 later reads as the index
		        	// of the string to send.
		        	set[87]=buttons[aBtn].n1;
		        	present.showForm(allStrings[buttons[aBtn].n2],"",buttons[aBtn].n3,buttons[aBtn].n4);
					break;
        		// Action 41 sends a log of menu screens visited, one-based: screens holding 3 and
        		// 7 give "4,8".
        		case 41: //Send Score
                	StringBuffer sb=new StringBuffer(""); //Initialize the StringBuffer
	                 //add each screen to the score
	                 for (int i=0;i<screens.size();i++){
	                 	sb.append(String.valueOf(((Integer) screens.elementAt(i)).intValue()+1)); //zero based
		            	if (i<screens.size()-1) sb.append(","); 
		             }

                     //Calculate score from all tokens
                     int score=0;
	                 for (int i=0;i<tokens.length;i++){
	                		score=score+tokens[i]; //Calculate score
	                	}
					
		        	param="?log="+sb.toString()+"&score="+score+"&desc="+present.getAppProperty("Vendor-Code");
		            k=buttons[aBtn].n2;
		            repaint();
		            serviceRepaints();
		            doneFrm=buttons[aBtn].n3; //display after
		            set[81]=buttons[aBtn].n1;
		            ad.getPage(allStrings[buttons[aBtn].n4]+param); 		        	
        		break; 
        		case 42: //Save Data
                	// Existing comment covers the empty case; set[87] is only set by action 33.
                	param=""; //with no saved data index the request has no query
                	if (set[87]>0) {
        				param="?data="+allStrings[set[87]];
                	}
                     k=buttons[aBtn].n2;
                     repaint();
                     serviceRepaints();

                     doneFrm=buttons[aBtn].n3; //display after
                     set[81]=buttons[aBtn].n1;
                     ad.getPage(allStrings[buttons[aBtn].n4]+param);        			
        		break;
        		case 44:
    				// Action 44 toggles token n1 between 0 and 1; any other value becomes 0.
    				if (tokens[buttons[aBtn].n1]==0){
    					tokens[buttons[aBtn].n1]=1;
    				}else{
    					tokens[buttons[aBtn].n1]=0;
    				}

                    // n2==1 also writes the new value through dat.setSetting.
                    if (buttons[aBtn].n2==1){
                    	dat.setSetting(buttons[aBtn].n1,tokens[buttons[aBtn].n1]);
                    }

    				repaint();
                    serviceRepaints();
        		break;
	        }
        }
    }

/**
 * Frame loop: in mode 5 it advances k, paints, waits and runs the new frame's script; in mode 4
 * with flags[150]==1 it only repaints at a fixed rate so scrolling button text moves. In other
 * states it just yields.
 */
public void run() {
	//manages frame
	while (runner== Thread.currentThread()){ //While Kallisto is not killed
		Thread.currentThread().yield();

	    if (ready==1) {
	        if (mode==5) {
	        	k++;
	        	int stepped=k;
	            repaint();
	            
	            // set[79]==0 adds the fixed pause flags[5]; set[80]==0 adds the wait that keeps
	            // frames at the target rate measured from resetFramerate.
	            if (set[79]==0){
	            	pause(flags[5]);
	            }	

	            if (set[80]==0){
	            	pause(getPauseTime(k));
	            }	
	            // If script data exist execute, unless a jump during the pauses (simpleJump) has
	            // moved k and run its target's script itself.
	            if (k==stepped){
	            	doFrameScript(false);
	            }
	        }

	        // flags[151] sets the interval between repaints that drive the horizontal text
	        // scroller in buttonHighlight.
	        if ((mode==4) && flags[150]==1) {
	        	pause(flags[151]);
	            repaint();
	        }
	    }
	}//end while runner
}//end run

    /**
     * Runs the script attached to frame k. frameScriptList[k] is a one-based row in frameScripts,
     * 0 meaning none; columns 1 to 5 hold the command and its arguments n1 to n4. Many commands
     * change k and call resetFramerate so the timing base follows the jump. Always returns false.
     */
    public boolean doFrameScript(boolean isFalse){
        /**
         * Execute Lscript commands during runtime
         * @param boolean isFalse
         */
        //Frame 0 = 1
        if (k<0){
            k=0;
        }
        if (flags[3]==1){
            if (frameScriptList[k]>0){
                scriptNum=frameScriptList[k]-1;

                script=frameScripts[scriptNum][1];
                n1=frameScripts[scriptNum][2];
                n2=frameScripts[scriptNum][3];
                n3=frameScripts[scriptNum][4];
                n4=frameScripts[scriptNum][5];


                switch(script){
                    case 2:
                        // With set[24]==1 a pause command waits only 50 ms, or 300 ms when n1 is
                        // over 1000, instead of n1 ms.
                        if (set[24]==1){
                        	if (n1<=1000){
                        		pause(50);
                        	}else{
                        	    pause(300);
                        	}                        	
                        }else{
                            pause(n1);
                        }
                    break;
                    case 3: //play sound
                        playTheSound(n1, n3);

                        // When audio markers exist (flags[86]>0), n2==0 also starts the timer with
                        // the sound.
                        if (flags[86]>0 && n2==0){
                            startTheTimer();
                        }
                    break;
                    // Command 4 turns the frame into a menu screen: mode 4 stops run from
                    // advancing, and with n1==1 the selection and key routing are cleared unless
                    // menuResetOff asked to keep them once.
                    case 4:
                    	mode=4; //Show menu
                    	set[16]=0; //turn off menu
                    	if (menuResetOff==false && n1==1){
                            sct=-1;
                            aBtn=-1;
                            cBtn=-1;
                            set[22]=1;
                            set[46]=0; //Do not allow keys move focus when routing with dialog
                            set[91]=0; //back key off
                    	}
                        screens.addElement(new Integer(k));

                        // n2==1 also disables focus movement and the back key for this screen.
                        set[60]=n2; //Disable basic menu control
                        if (set[60]==1){
                        	set[46]=0;
                        	set[91]=0; //backKey
                        }	
                        
    	                menuResetOff=false;
                        //Route buttons
                        getScreenBtns();
                        // n3 is the one-based first scrolling button and n4 the value stored in
                        // set[94], used by getNextBtn and by paint as the row offset.
                        set[93]=n3-1; //First button -1
                        set[94]=n4; //Repeat screen

                        // Every fifth menu screen requests a garbage collection.
                        set[26]=set[26]+1;

                        if (set[26]==5){
                            Runtime.getRuntime().gc();
                            set[26]=0;
                        }
                    break;
                    case 6: //Run the user defined timer
                        startTheTimer();
                    break;
                    case 8: //show answer bank
                        set[16]=1; //Switch on answerbank;
                        set[19]=n1;
                        set[20]=n2;
                        set[21]=n3;
                        set[18]=n4;
                    break;
                    case 10: //Exit
                        present.notifyDestroyed();
                    break;						
                    case 12: //getframe
						// On no match k takes n1; on a match k is set one before the scene stored
						// in the matching state row. checkState is called a second time to read
						// that scene.
						if (checkState()==-1){
							k=n1;
						}else{
							k=checkState()-1;
						}	
						// A non-zero n2 clears that state entry after the jump.
						if (n2!=0){
							state[n2]=0; //Set this state to zero
						}
						aBtn=-1;
						sct=-1;
						resetFramerate(k);
					break;
                    case 13: //set(p) = set+value
						// n2==1 counts state n1 up by one; otherwise the entry is set to 1.
						if (n2==1){
							state[n1]=state[n1]+1; //Set state sets
						}else{
	                        state[n1]=1; //One value sets
						}	
                    break;
                    // Command 14 jumps to frame n1, optionally repeating: with n2=2 the first two
                    // calls step back to n1-1, the third moves on one frame and clears the repeat
                    // counter set[8].
                    case 14: //show frame
                		//Reset key event temporary constants
                        set[93]=0;
                        set[94]=0;
                        set[95]=0;
                        set[96]=0;
                        set[101]=0;
                        set[102]=0;
                        set[54]=9999; //Reset getframeview
                        if (n3==1){
                        	stopSound();
                        }	

                        //repeat scene
                        if (n2>0){
                            if (set[8]<n2){
                                set[8]=set[8]+1;
                                k=n1-1; //step back
                            }else{
                                k=k+1; //step forward
                                set[8]=0;
                            }
                        }else{
                            k=n1-1; //step back
                        }
                		resetFramerate(k);
                    break;
					case 15:
						// Command 15 with all four arguments 0 clears the whole state array;
						// otherwise each non-zero argument names one entry to clear, so entry 0
						// can only be cleared by the first form.
						if ((n1+n2+n3+n4)==0){
			                for (int i=0;i<state.length;i++){
			                    state[i]=0; //sets the entire state array to zero
			                }
							break;
						}
						if (n1!=0){
							state[n1]=0;
						}
						if (n2!=0){
							state[n2]=0;
						}
						if (n3!=0){
							state[n3]=0;
						}
						if (n4!=0){
							state[n4]=0;
						}
					break;
	                case 23: //restore the frame clipping
	                	// Restores the frame clip only when flags[61]==0; after a type 26 cast
	                	// member changed it, this puts back the layout values.
	                	if (flags[61]==0){
					    	clipx=flags[46];
					    	clipy=flags[47];
					    	clipw=flags[48];
					    	cliph=flags[49];
	                	}
	                break;
					case 24: //gettoken
						// n2==0 sets token n1 to 1; any other n2 adds one.
						if (n2==0){
		                    tokens[n1]=1;
						}else{
		                    tokens[n1]++;
						}	
					break;
					case 25: //testscore
			    		// Compares the token sum with n4: n1 0 tests more, 1 less, 2 equal; the
			    		// true branch goes to n2, the false to n3. With tokens 2 and 3 and n1=0,
			    		// n4=4, the sum 5 sends k to n2.
			    		int score=0;
	    				for (int i=0;i<tokens.length;i++){
	                		score=score+tokens[i]; //Calculate score
	                	}	
	    					
	    				if (n1==0){ //more
	    					if (score>n4){
	    						k=n2;
	    					}else{
	    						k=n3;
	    					}	
	    				}else if (n1==1){ //less
	    					if (score<n4){
	    						k=n2;
	    					}else{
	    						k=n3;
	    					}	
	    				}else if (n1==2){ //equal
	    					if (score==n4){
	    						k=n2;
	    					}else{
	    						k=n3;
	    					}	
	    				}
						aBtn=-1;
						sct=-1;
	    				resetFramerate(k);
					break;	
					case 26: //resettokens
	    				for (int i=0;i<tokens.length;i++){
	                		tokens[i]=0; //Reset
	                	}	
					break;	
					case 27: //getinput
						set[46]=n1; //Allow btn move
                        set[91]=n2; //Allow backkey
                        if (n3>0){
                        	set[67]=n3; //Left key btn
                        }	
                        if (n4>0){
                        	set[68]=n4; //Right key btn
                        }	
					break;	
					case 28: //stopinput
						set[46]=0; //Do not allow keys move focus when routing with dialog
                        set[91]=0; //Do not allow use of backkey
					break; 
					case 29: //exitonback
						set[59]=1; //Allow exit when pressing the back key
					break;	
					case 30: //forgetback
						set[59]=0; //Do not allow exit when pressing the back key
					break; 
					case 31: //jointoepisode
	                    // The current sound switch is kept in soundIsOn, which Reset copies back
	                    // into flags[8] after reloading the episode named by allStrings[n1].
	                    internal=allStrings[n1];
	                    soundIsOn=flags[8];
	                    //Reset movie
	                    ready=-20; //turn off repaints and frameo allocation
	                    episode=false;
	                    r=new Reset(this,this);
	                    r.start();					
					break;
	                case 32: //storetokens
	                    // Writes every token through dat.setSetting at its own index; command 33
	                    // reads them back the same way.
	                    for(int i=0;i<tokens.length;i++){
	                        dat.setSetting(i,tokens[i]);
	                    }
	                break;		
	                case 33: //retreivetokens
	                    for (int i=0;i<tokens.length;i++){
	                        tokens[i]=dat.getSetting(i);
	                    }
	                break;			
	                case 34: //getvalue(token,true,false, match)
	                	// Goes to n2 when token n1 equals n4, else to n3.
	                	if (tokens[n1]==n4){
	                		k=n2;
	                	}else{
	                		k=n3;
	                	}	
						aBtn=-1;
						sct=-1;
						resetFramerate(k);

	                break;
					case 35: //getstring
						o("n1: "+n1);
						o("n2: "+n2);
						o("n3: "+n3);
						o("n4: "+n4);
						
						// The token value picks a row of gameStrings rows n2 wide: with
						// tokens[n1]=2 and n2=5 the index is 2*5+4-1=13, and that entry is parsed
						// as a digit and compared with set[97].
						n1=tokens[n1];//Get token
						n2=(n1*n2)+4-1; //Get position in string
						n2=Integer.parseInt(gameStrings[n2]); //Get digit from string
						
						if (set[97]==n2){//Match digit with set
							k=n3;	
						}else{
							k=n4;	
						}
						
						aBtn=-1;
						sct=-1;
						resetFramerate(k);
					break;
	            	case 36: //setdigit(value)
	            		// set[98] is read by paint type 7 as the one-based digit position used to
	            		// pick its string.
	            		set[97]=n1;
	            		set[98]=n2; //set digit based strings
	            	break;					
				}
	        }
	    }
        return false;
    }

    /**
     * An interrupt just ends the wait early.
     */
    public void pause( int time ) {
        //wait
        try{
	        Thread.currentThread().sleep(time);
        }catch( InterruptedException e ){}
    }

    /**
     * Draws only when ready is 1: fills the whole canvas with the background color, fills the
     * frame clip with color flags[40], then draws each cast member of frame k in order, so later
     * members cover earlier ones.
     */
    public void paint(Graphics g) {
        //Draw movie
        if (ready==1) {
	        g.setClip(0,0,canvasW,canvasH); //draw clear screen
	        g.setColor(set[33],set[34],set[35]);
	        g.fillRect(0, 0, canvasW, canvasH);

            //Draw canvas for frame according to clipping constants or flags
            g.setColor(getR(flags[40]),getG(flags[40]),getB(flags[40]));
            g.setClip(clipx,clipy,clipw,cliph);
            g.fillRect(clipx,clipy,clipw,cliph);

			// data[0]==-1 marks a frame without cast members.
			if (frames[k].data[0]!=-1){
	            for (int c=0;c<frames[k].castNum;c++){
	                //Cycle through the cast members of the frame
	        
	                t=castList0[frames[k].data[c]];
	                p=castList1[frames[k].data[c]];
	                x=castList2[frames[k].data[c]]+clipx;
	                y=castList3[frames[k].data[c]]+clipy;
	                w=castList4[frames[k].data[c]];
	                h=castList5[frames[k].data[c]];
	        
	                switch (t){
	                    case 0:
	                        //movie image
	                        g.drawImage(pics[p], x, y,  Graphics.TOP | Graphics.LEFT);
	                    break;

	                    case 1:
	                        //square
	                        g.setColor(getR(p),getG(p),getB(p));
	                        g.fillRect(x, y, w, h);
	                    break;

	                    case 2:
	                        //circle
	                        g.setColor(getR(p),getG(p),getB(p));
	                        g.fillArc(x, y, w, h, 0, 360);
	                    break;

	                    case 3:
	                        //diagonal
	                        g.setColor(getR(p),getG(p),getB(p));
	                        g.drawLine(x, y, x + w-1, y + h-1);
	                    break;

	                    case 4:
	                        //stripes
	                        g.setColor(getR(p),getG(p),getB(p));
	                        nn=0;

	                        // Horizontal bands repeat every x pixels and vertical bands every y
	                        // pixels, each h wide; a zero or negative offset skips that direction,
	                        // which also prevents an endless loop.
	                        if ((x-clipx)>0){
		                        while (nn<=clipy+cliph+y){
		                            g.fillRect(clipx, nn-(x/2), clipw,  h);
		                            nn=nn+x; //Separate vertically
		                        }
	                        }

	                        if ((y-clipy)>0){	                        
		                        nn=0;
		                        while (nn<=clipx+clipw+x){
		                            g.fillRect(nn-(y/2), clipy, h, cliph);
		                            nn=nn+y; //Separate horizontally
		                        }
	                        }	                        
	                    break;

	                    // Fills the clip area left, right, above and below the member rectangle,
	                    // leaving the rectangle itself untouched.
	                    case 5: //Fill the area around a rectangle
                            g.setColor(getR(p),getG(p),getB(p));

                            //print 4 fields around the rectangle
			                g.fillRect(clipx, clipy, x-clipx, cliph);
			                g.fillRect(x+w, clipy, clipw-(x+w)+clipx, cliph);
			                g.fillRect(clipx, clipy, clipw, y-clipy);
			                g.fillRect(clipx,h+y, clipw, cliph-(y+h)+clipy);
                        break;					

	                    case 6: //Asset
                            // The asset number p is one-based.
                            g.drawImage(assets[p-1], x, y,  Graphics.TOP | Graphics.LEFT);
                        break;
						
						case 7: //Game string selected by a token value
							// Token p selects a row of gameStrings rows flags[136] wide. With
							// set[98]>0 a digit is read first: flags[136]=4, token value 2 and
							// set[98]=3 read entry 2*4+2=10, and its value becomes the position
							// used for the string drawn. With set[98]==0 the cast height h is the
							// position.
							sn=p;
							nn=tokens[sn]; //get order of token value
							
							if (set[98]>0){
								h=set[98]; //get value for which digit to display
                    			h=(nn*flags[136])+(h-1); //get offset in char array
								h=Integer.parseInt(gameStrings[h]); //get value to display
							}	
							
                			h=(nn*flags[136])+(h-1); //get digit char
                			g.setColor(getR(fontData[w][3]),getG(fontData[w][3]),getB(fontData[w][3])); //Print the text

					        g.setFont(getTextFont(w)); //style, color, size					
					                        
                            //Draw the text
		                    g.drawString(gameStrings[h],x+flags[97],y+flags[98],Graphics.LEFT|Graphics.BASELINE);	                       
	                		
						break;
						
	                    case 8: //Single text line
	                        sn=p;

                            g.setColor(getR(fontData[w][3]),getG(fontData[w][3]),getB(fontData[w][3]));
					        g.setFont(getTextFont(w)); //style, color, size
                            // Only the first string of the location is drawn.
                            nn=stringLocs[sn].data[0];
                            
	                        //Vertical offset of a scrolling menu
	                		if (cBtn>=set[93] && set[95]+set[93]<btns.size()){
            					set[95]=cBtn-set[93];	                			
	                		}	                			
	                		set[96]=set[94]*set[95];

                            if (nn!=-1){
		                        g.drawString(allStrings[nn],x+flags[97],y+flags[98]-set[96],Graphics.LEFT|Graphics.BASELINE);
                            }	
	                    break;
	                    case 9: //scrolls
	                    	//check what button really is selected
	                        if (cBtn>0){
	                            int dw=0;

	                            int bh=y+h;

	                            if (btns.size()>0){
	                                dw=h/btns.size();
	                            }else{
	                            	dw=0;
	                            }	

	                            if (dw>0){
	                                y=y+(dw*cBtn);
	                            }	

	                            if (btns.size()>0){
		                            if (cBtn>btns.size()-2){
                                        //Stop at the end
		                                y=bh-6;
	                            	}
	                            }	
	                        }

	                        g.setColor(getR(p),getG(p),getB(p));
	                        g.fillRect(x,y,w,6); //All scrollbars have same height
	                    break;
	                    case 10: //empty circle
	                        g.setColor(getR(p),getG(p),getB(p));
	                        g.drawArc(x, y, w, h, 0, 360);
	                    break;

	                    case 11:
	                        //empty square
	                        g.setColor(getR(p),getG(p),getB(p));
	                        g.drawRect(x, y, w, h);
	                    break;
	                    
	                    case 12: //checkbox

	                        g.setColor(getR(flags[134]),getG(flags[134]),getB(flags[134]));
	                        g.drawRect(x, y-set[96], h, h);
	                        
	                        if (tokens[w]==1){
		                        g.setColor(getR(p),getG(p),getB(p));
                                g.fillRect(x+1, y+1-set[96],  h-2, h-2);
                            }	
	                    break;
	                    

	                    case 13: //Draw multiline text
	                        sn=p;
                            g.setColor(getR(fontData[w][3]),getG(fontData[w][3]),getB(fontData[w][3]));
					        g.setFont(getTextFont(w)); //style, color, size
					        
					        //Cycle through lines
					        lineHeight=g.getFont().getHeight()+flags[64]; //get fontsize
					        align=x; //Copy the alignment property
					        for (int i=0;i<stringLocs[sn].data.length;i++){
		                    	nn=stringLocs[sn].data[i];
		                    	x=align; //each line is placed from the member's x
								if (nn!=-1){
									// Alignment codes in h: -1111 centers in the clip, -1112
									// centers one pixel further right, -1114 centers on x and
									// -1115 ends the line at x; other values start at x.
									if (h==-1111){
			                            x=clipx+((clipw-g.getFont().stringWidth(allStrings[nn]))/2)-flags[97]; //center padding	
			                        }else if (h==-1112){
			                            x=clipx+((clipw-g.getFont().stringWidth(allStrings[nn]))/2)-flags[97]+1; //center padding	
			                        }else if (h==-1114){
		                            	x=x-(g.getFont().stringWidth(allStrings[nn])/2); //center padding
		                            }else if (h==-1115){
		                            	x=x-g.getFont().stringWidth(allStrings[nn]); //trailing						
		                            }
			                        g.drawString(allStrings[nn],x+flags[97],y+flags[98],Graphics.LEFT|Graphics.BASELINE);
								}
		                    	y=y+lineHeight;
					        }
				        break;

	                    case 14:
	                        //Text with word highlighting
	                        sn=p;
	                        
	                        // A different string restarts highlighting at the first word of the
	                        // first line.
	                        if (sn!=set[54]){
	                        	set[54]=sn;
	                        	set[55]=0; //reset wordhilighter
	                        	set[53]=0; //reset sentence indicator
	                        	set[56]=0;
	                        }
	                        
	                        // h==1000 turns highlighting off for this member.
	                        if (h==1000){
	                        	set[56]=1;
	                        }else{
                            	set[56]=0;
	                        }	

					        g.setFont(getTextFont(w)); //style, color, size
					        //Cycle through lines
					        lineHeight=g.getFont().getHeight()+flags[64]; //get fontsize
					        
					        v=null;
					        int [] wc=new int [stringLocs[sn].data.length];//wordcount
					        
					        for (int i=0;i<stringLocs[sn].data.length;i++){
                                xx=0;
		                    	nn=stringLocs[sn].data[i];
		                        //Print and calculate new position for each word
								align=x; //Copy the alignment property
								
								if (nn!=-1){
									// v holds where each word starts, then the string end: "one
									// two" gives 0, 3, 7, so wc is 2 and the pieces drawn are
									// "one" and " two", each piece's space carried at its front.
									v=new Vector(1,2);
		                            v.addElement(new Integer(xx));
	                            	while (allStrings[nn].indexOf(" ",xx)!=-1){
	                                    xx=allStrings[nn].indexOf(" ",xx);
	                                    v.addElement(new Integer(xx));
	                                    xx++;
	                            	}
									wc[i]=v.size(); //Store number of words here
									v.addElement(new Integer(allStrings[nn].length()));
									
									//print words
									for (int ii=0;ii<v.size()-1;ii++){
	                                    xx=((Integer) v.elementAt(ii)).intValue();  
	                                    h=((Integer) v.elementAt(ii+1)).intValue();
			
	                                    g.setColor(getR(fontData[w][3]),getG(fontData[w][3]),getB(fontData[w][3]));
		                                g.drawString(allStrings[nn].substring(xx, h),x+flags[97],y+flags[98],Graphics.LEFT|Graphics.BASELINE);
		                                
		                                //Highlight current word
		                                if (i==set[55] && set[56]==0 && ii==set[53]){
		                                	g.setColor(255, 0, 0); //hilight
		                                	g.drawString(allStrings[nn].substring(xx, h),x+flags[97],y+flags[98],Graphics.LEFT|Graphics.BASELINE);
		                                }
		                                
		                                x=x+flags[114]+g.getFont().stringWidth(allStrings[nn].substring(xx, h));
	                                }
								}	
	                            y=y+lineHeight;
                                x=align; //reapply the alignment property

					        }
                            
	                    	//Update wordhighliter( Hilight next word )
							if (set[56]==0 && set[55]<wc.length){
								if (set[53]>=wc[set[55]]-1){ //an empty line has no words to pass
		                            set[55]=set[55]+1;
		                            set[53]=0;
								}else{
									set[53]=set[53]+1;
								}	
							}							

				        break;

		                // Draws the two message buffers on consecutive lines.
		                case 20: //Message lines
                            g.setColor(getR(fontData[w][3]),getG(fontData[w][3]),getB(fontData[w][3]));
					        g.setFont(getTextFont(w));
                            lineHeight=g.getFont().getHeight()+flags[64]; //get fontsize
		           	        g.drawString(message1.toString(), x+flags[97], y+flags[98], Graphics.LEFT|Graphics.BASELINE);
		           	        g.drawString(message2.toString(), x+flags[97], y+flags[98]+lineHeight, Graphics.LEFT|Graphics.BASELINE);
						break;
		                
	                	case 21: //Token score
                	        g.setColor(getR(fontData[w][3]),getG(fontData[w][3]),getB(fontData[w][3]));
					        g.setFont(getTextFont(w)); //style, color, size		                
							int score=0;
							// h==0 shows the sum of all tokens; any other h shows token h alone.
							if (h==0){
		                		for (int i=0;i<tokens.length;i++){
		                			score=score+tokens[i];
		                		}			                
							}else{
							//print single
								score=tokens[h];
							}
	                        g.drawString(String.valueOf(score),x+flags[97],y+flags[98],Graphics.LEFT|Graphics.BASELINE);
		                    break;

                        case 25: //Scrolling text field
                            sn=p;
                            g.setColor(getR(fontData[w][3]),getG(fontData[w][3]),getB(fontData[w][3]));
					        g.setFont(getTextFont(w)); //style, color, size

                            // The scrolling field is the button with action 25 whose im0 is this
                            // string location.
                            sct=getField(sn,25);

						    lineHeight=g.getFont().getHeight()+flags[64]; //get fontsize

                            // Line breaks are computed once per field and reused while the same
                            // field is drawn.
                            if (csct!=sct){
                                //Calculate all line breaks in this scrolltext
                                createScroll(c,sct,g);
                            }
                            // n1 holds the line count, n2 the first visible line and n3==1 marks a
                            // field that does not scroll and always starts at its first line.
                            buttons[sct].n1=scrollLines.size();

                            lines=0;

                            //Cycle through the vector
		                    baseline=clipy+buttons[sct].y+(lines*lineHeight);

		                    //Reset scroll
		                    if (buttons[sct].n3==1){
		                    	buttons[sct].n2=0;
		                    }	
		                    
	                        for (int i=buttons[sct].n2;i<scrollLines.size();i++){
	                            lineData=(int [] ) scrollLines.elementAt(i);
	                            baseline=clipy+buttons[sct].y+(lines*lineHeight);

	                            // Only lines whose baseline fits within the button height minus
	                            // one line are drawn; lines below are counted but skipped.
	                            if (baseline<=clipy+buttons[sct].y+buttons[sct].h-(lineHeight)){
	                            	g.drawString(allStrings[sn].substring(lineData[0],lineData[1]),x+flags[97],baseline+flags[98],Graphics.LEFT|Graphics.BASELINE);
	                            }
	                            lines++;
	                        }

	                        //draw scrollbars
	                        if (buttons[sct].n3==0){
		                        x=x+2; //to make innerpadding
		                        g.setColor(getR(flags[144]),getG(flags[144]),getB(flags[144]));
		                        y=clipy+(buttons[sct].y-(lineHeight))+set[82];
		                        y2=y+4;
		                        x=x+buttons[sct].w+4;
                                //arrow
                                g.drawLine(x,y,x-3,y+3);
                                g.drawLine(x,y,x+3,y+3);
                                g.drawLine(x-3,y+3,x+3,y+3);

		                        y=clipy+(buttons[sct].y+((buttons[sct].h-(lineHeight))+set[83]));

                                g.drawLine(x,y+3,x-3,y);
                                g.drawLine(x,y+3,x+3,y);
                                g.drawLine(x-3,y,x+3,y);

		                        //fill scrollbar
		                        g.setColor(getR(flags[145]),getG(flags[145]),getB(flags[145]));
		                        g.fillRect(x-2,y2,5,y-y2);

		                        if (set[85]==1){
			                        //draw thumb
			                        g.setColor(getR(flags[146]),getG(flags[146]),getB(flags[146]));
		                        	set[84]=-1*scrollLines.size();
		                            w=(y-y2+set[84])/buttons[sct].n1;
			                        h=(buttons[sct].n2*(w+1)); //Move coordinate
			                        h=y2+h-(w);
			
			                        if (buttons[sct].n2>=buttons[sct].n1-flags[152]){
			                            h=y-5; //Move to bottom
			                        }
		
			                        if (h+5>y){
			                        	h=y-5;
		                            }
			                        if (h<=clipy+(buttons[sct].y-(lineHeight))+set[82]+4){
			                        	h=clipy+(buttons[sct].y-(lineHeight))+set[82]+4;
		                            }
			                        g.fillRect(x-2,h,5,5);
		                        }
	                        }
                        break;
						// Replaces the clip for members drawn after it and for later paints, until
						// script command 23 restores it.
						case 26: //Set clip area
		                    clipx=x;
		                    clipy=y;
		                    clipw=w;
		                    cliph=h;
         		        break;			                
	                }
	            }
			}
            //Draw button highlight
            buttonHighlight(g);
        }

        // These run on every paint whatever the stage; each checks its own ready range.
        loadingScreen(g);
        clearScreen(g);
        showDebug(g);
    }
//End of paint

    public void showDebug(Graphics g){
        //Draw currently executed frame number
        if (ready>0 && set[48]==1) {
            g.setColor(255,255,255);
            g.fillRect(clipx,clipy,36,18);
            g.setColor(0, 0, 0);
            g.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD,  Font.SIZE_MEDIUM));
            g.drawString((k+1) + " ",clipx+3,clipy+13,Graphics.LEFT | Graphics.BASELINE);
        }

        //Draw key codes
        if (ready>0 && flags[80]==1) {
            g.setColor(0, 0, 0);
            g.fillRect(clipx,clipy,clipw,clipy+25);
            g.setColor(255,255,255);
            g.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD,  Font.SIZE_MEDIUM));
            g.drawString(kcn,clipx+3,clipy+20,Graphics.LEFT | Graphics.BASELINE);
		}

		//Display loading state, ready=1 is the normal state (main loop)
        if (ready>-14 && ready<1 && set[49]==1) {
                g.setColor(0, 0, 0);
                g.fillRect(clipx,clipy,clipw,clipy+25);
                g.setColor(255,255,255);
                g.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD,  Font.SIZE_SMALL));

                String mem=(Runtime.getRuntime().freeMemory()/1000)+"k : "+(Runtime.getRuntime().totalMemory()/1000)+"k";
                g.drawString(ready+" : " + mem,(clipw/2),clipy+20,Graphics.HCENTER | Graphics.BASELINE);
		}

		//Display mode and frame during operation
        if (ready==1 && set[50]==1) {
                g.setColor(0, 0, 0);
                g.fillRect(clipx,clipy,clipw,clipy+25);
                g.setColor(255,255,255);
                g.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD,  Font.SIZE_SMALL));

                String mem=(Runtime.getRuntime().freeMemory()/1000)+"k : "+(Runtime.getRuntime().totalMemory()/1000)+"k";
                g.drawString(mode+":"+k+" : " + mem,(clipw/2),clipy+20,Graphics.HCENTER | Graphics.BASELINE);
		}
    }

    //Manage images for current book
    public void loadImages(){
        if (flags[1]==1){
        	// flags[52]==1 reads pictures from packed image data fetched for the current episode;
        	// otherwise each is a resource at picsf plus its name from picList.
        	if (flags[52]==1){
        		dat=null;
                Runtime.getRuntime().gc();
                dat=new Dat(this);
                dat.getKarImgData(internal);
        	}        	

            // Reset leaves set[1] at -1, so the loop loads indexes 0 to flags[32]-1: with 3
            // pictures set[1] takes 0, 1 and 2.
            while(set[1]<flags[32]-1){
                set[1]++;
                set[28]++;

                try{
                    if (episode==true) {
						repaint();
						serviceRepaints();
                    }else{
                    	if (flags[52]==0){
                            pics[set[1]]=Image.createImage(picsf+picList[set[1]]);
                    	}else{
                            // getOffset gives the start of image set[1] in the packed bytes and
                            // imageOffset[set[1]] its length.
                            pics[set[1]]=Image.createImage(dat.byts,dat.getOffset(dat.imageOffset,set[1]),dat.imageOffset[set[1]]);
                        }
                        

                        if (flags[78]==1){
                            Runtime.getRuntime().gc();
                        }
                        //Redraw the loader after loading each file
						repaint();
						serviceRepaints();
                    }
                }catch(IllegalArgumentException e){
                   o("File: "+set[1]+" failed to load");
                }catch(Exception e){
                    o("File: "+set[1]+" failed");
                }
            }

            //Load optional asset to one array
            if (flags[58]>0){
                set[12]=flags[32];
            	dat=null;
                Runtime.getRuntime().gc();
                dat=new Dat(this);
                dat.getKarImgData(allStrings[flags[60]]);

                set[1]=0;
                assets=new Image[flags[58]];
                int [] nf=dat.intby1(allStrings[flags[65]],",",String.valueOf(flags[58]));

                while(set[1]<flags[58]){
	                if (nf[set[1]]==1){
	                    set[28]++;

	                    try{
		                    assets[set[1]]=Image.createImage(dat.byts,dat.getOffset(dat.imageOffset,set[1]),dat.imageOffset[set[1]]);
							repaint();
							serviceRepaints();
	                    }catch(IllegalArgumentException e){
	                       o("File Asset: "+set[1]+" failed to load");
	                    }catch(Exception e){
	                        o("File Asset: "+set[1]+" failed "+e.getMessage());
	                    }
	                }
	                if (flags[78]==1){
	                    Runtime.getRuntime().gc();
	                }

	                set[1]=set[1]+1;
                }
            }
        }
    }

    /**
     * Clears the whole display once each time set[27] is raised; the area is 20 pixels larger than
     * the canvas so edges are covered.
     */
    public void clearScreen(Graphics g){
        //Fill the whole screen with the background color
        if (ready>-1 && set[27]==1){
            set[27]=0;
            g.setColor(set[33],set[34],set[35]);//Same color as background
            g.setClip(0,0,getWidth()+20,getHeight()+20);
            g.fillRect(0, 0, getWidth()+20, getHeight()+20);
            repaint();
        }
    }

    /**
     * Draws the loading screen from ready -18 to 0. The background and publisher lines are painted
     * while set[61]==0 or after the canvas was hidden.
     */
    public void loadingScreen(Graphics g){
        if (ready<=0 && ready>=-18) {
            if (set[61]==0 || set[62]==1){
                g.setColor(set[33],set[34],set[35]);
                g.fillRect(0, 0, getWidth()+20, getHeight()+20);

                //Publisher text
                g.setColor(set[36],set[37],set[38]);
                g.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD,  Font.SIZE_MEDIUM));
                if (publisher[0]!=null){
		            g.drawString(publisher[0],canvasW/2,20,Graphics.HCENTER|Graphics.BASELINE);
		            g.drawString(publisher[1],canvasW/2,38,Graphics.HCENTER|Graphics.BASELINE);
                }
            }

            if (ready>=-17) {
            	// Fill width is twice the finished load stages plus the per-file width for each
            	// loaded file: 10 stages, 3 files and 2 pixels per file give 26, capped at the bar
            	// width set[30].
            	set[31]=(set[29]*2)+(set[28]*set[32]);//bar width used by system objects

	            //Reset bar in case of overflow
            	if (set[31]>set[30]){
            		 set[31]=set[30];
            	}

                g.setColor(set[69],set[70],set[71]);
                g.fillRect(canvasW/2-(set[30]/2),50, set[30]+1, 11); //All fields

	            g.setColor(set[39],set[40],set[41]);
                g.drawRect(canvasW/2-(set[30]/2),50, set[30]+1, 11); //Fraction Frame.

                g.setColor(set[42],set[43],set[44]);
                g.fillRect(canvasW/2-(set[30]/2)+1,51, set[31], 10); //Fraction Bar.

                if (set[73]==1 && set[78]==1){
                    g.setColor(set[75],set[76],set[77]);
	            	// The activity segment restarts at width 1 once it reaches the bar width.
	            	if (set[74]>set[30]-1){
	            		 set[74]=1;
	            	}
                    g.fillRect(canvasW/2-(set[30]/2)+1+(set[31]),51, set[74], 10); //Activity Bar.
                }

                //Number font
                if (set[61]==0){ //fill the rectangle
		            g.setColor(set[33],set[34],set[35]);//Same color as background
		            g.fillRect(0, 75, canvasW, 20);
                    g.setColor(set[36],set[37],set[38]);
                    g.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD,  Font.SIZE_SMALL));
                	// The total counts 17 load steps plus the pictures and flags[66].
                	g.drawString((set[28]+set[29])+" / "+(17+flags[32]+flags[66]),canvasW/2,83,Graphics.HCENTER|Graphics.BASELINE); //Display load progress
            	}
            }
        }
    }

    /**
     * Highlights the selected button (state 2): types 0 and 4 get a red outline, type 5 has its
     * text redrawn in highlight colors, either as a full-width bar when set[60]==1 or as three
     * offset copies.
     */
    public void buttonHighlight(Graphics g){
        if (flags[11]==1 && aBtn!=-1){
            if (buttons[aBtn].state>0) {
                if (buttons[aBtn].type==0){
                    if (buttons[aBtn].state==2){
                        g.setColor(255,0,0);
                        g.drawRect(buttons[aBtn].x+clipx, buttons[aBtn].y+clipy,buttons[aBtn].w, buttons[aBtn].h);
                    }
                }

                if (buttons[aBtn].type==4){
                    if (buttons[aBtn].state==2){
                        g.setColor(255,0,0);
                        g.drawRect(buttons[aBtn].x+clipx, buttons[aBtn].y+clipy,buttons[aBtn].w+1, buttons[aBtn].h+1);
                    }
                }

				//Text button
                if (buttons[aBtn].type==5) {
                	if (buttons[aBtn].state==2){
						g.setFont(getTextFont(buttons[aBtn].w));
		                nn=stringLocs[buttons[aBtn].im0].data[0];
		                w = g.getFont().stringWidth(allStrings[nn]);

		                //0=leading
		                //-1114 = Center
		                //-1115=trailing
		                xx=0;

		                // Alignment codes are stored in the button height: -1114 centers, -1115
		                // trails; other values start at x.
		                if (buttons[aBtn].h==-1114 || buttons[aBtn].h==-1115){
		                    xx=buttons[aBtn].h; //align text
		                }

		                h=g.getFont().getHeight()+flags[64];//Add spacing

		                //Draw button text
		                y=buttons[aBtn].y;
		                x=buttons[aBtn].x;

		           if (set[60]==1){
		                g.setColor(getR(flags[12]),getG(flags[12]),getB(flags[12]));
		                // flags[27] and flags[23] are the left and right margins of the bar,
		                // flags[18] and flags[19] its padding; colors flags[12] to flags[15] give
		                // fill, dark edge, light edge and text.
		                g.fillRect(clipx+flags[27], y-flags[19]+clipy-h-set[96], clipw-(flags[23]+flags[27]), h+flags[18]+flags[19]);//light

		                g.setColor(getR(flags[13]),getG(flags[13]),getB(flags[13]));
		                g.drawLine(clipx+flags[27], y+clipy+flags[18]-set[96], (clipx+(clipw-(flags[23]+flags[27])))-1+flags[27], y+clipy+flags[18]-set[96]);//dark

		                g.setColor(getR(flags[14]),getG(flags[14]),getB(flags[14]));
		                g.drawLine(clipx+flags[27], (y+(clipy-1))+flags[18]-set[96], clipx+(clipw-(flags[23]+flags[27]))-1+flags[27], (y+(clipy-1))+flags[18]-set[96]);//light

		                g.setColor(getR(flags[15]),getG(flags[15]),getB(flags[15]));
		                
		                // Text wider than the bar scrolls left one pixel per paint. The first
		                // paint places it at the left edge; once its end passes the left edge it
		                // restarts at the right edge, and set[102]==1 from then on keeps it
		                // moving.
		                if (flags[150]==1){
		                	 if (w>clipw-(flags[23]+flags[27])){
				                 g.setClip(clipx+flags[27], clipy, clipw-flags[23], cliph); //Clip
				                 
				                 if (set[102]==0){
				                 	set[101]=x+clipx+flags[97]+flags[20]-set[100]; //calculate 
				                 }else{
				                 	set[101]=set[101]-1; //calculate 
				                 }	
				                 
				                 if ((set[101]+w)<x+clipx+flags[97]+flags[20]){
				                 	set[100]=0; //reset
				                 	set[101]=x+clipx+flags[97]+flags[20]+clipw-(flags[23]+flags[27]);
				                 	set[102]=1;
				                 }
		                 
				                 //Horisontal scroll text
		                         g.drawString(allStrings[nn], set[101], y+clipy+flags[98]+flags[20]-set[96], Graphics.LEFT | Graphics.BASELINE);	
				                 set[100]=set[100]+1;                      
		                	}else{                		
		                        g.drawString(allStrings[nn], x+clipx+flags[97]+flags[20], y+clipy+flags[98]+flags[20]-set[96], Graphics.LEFT | Graphics.BASELINE);	                		
		                	}	                	
		                }else{                			
		                    g.drawString(allStrings[nn], x+clipx+flags[97]+flags[20], y+clipy+flags[98]+flags[20]-set[96], Graphics.LEFT | Graphics.BASELINE);	                			
		                }	
		            }else{
			                
			                // Three copies at offsets 0, 2 and 1 pixels in colors flags[99],
			                // flags[101] and flags[100]; the last one drawn sits on top.
			                if (xx==-1114){ 
			                    xx=g.getFont().stringWidth(allStrings[nn])/2; //center
			                }	
			                if (xx==-1115){
			                    xx=g.getFont().stringWidth(allStrings[nn]); //trailing
			                }
			                g.setColor(getR(flags[99]),getG(flags[99]),getB(flags[99]));
			                g.drawString(allStrings[nn], x+clipx+flags[97]-xx, y+clipy+flags[98]-set[96], Graphics.LEFT | Graphics.BASELINE);

		                    g.setColor(getR(flags[101]),getG(flags[101]),getB(flags[101]));
		                    g.drawString(allStrings[nn], x+clipx+flags[97]+2-xx, y+clipy+flags[98]+2-set[96], Graphics.LEFT | Graphics.BASELINE);

		                    g.setColor(getR(flags[100]),getG(flags[100]),getB(flags[100]));
		                    g.drawString(allStrings[nn], x+clipx+flags[97]+1-xx, y+clipy+flags[98]+1-set[96], Graphics.LEFT | Graphics.BASELINE);
		            }
		        }
                }
            }
        }
    }

/**
 * Paints synchronously, returning only after the repaint is serviced.
 */
public void doRepaint(){
	repaint();
	serviceRepaints();
}

/**
 * Each stage increases set[29], which the loader bar uses, and paints synchronously so progress
 * shows while loading blocks this thread.
 */
public void showReady(int readystatus){
	ready=readystatus;
	set[29]++;
	repaint();
	serviceRepaints();
}

    /**
     * Rebuilds btns for frame k from the first buttonFrames row whose data[0] equals k; the rest
     * of that row lists the screen's buttons. set[25] stays 1 meanwhile so key handlers ignore the
     * half-built list.
     */
    public void getScreenBtns(){
        set[25]=1;
        set[93]=0;
        set[94]=0;
        set[95]=0;
        set[96]=0;

        if (flags[11]==1) {
            btns = new Vector();
            //collect the buttons of the current frame
            for (int i = 0; i < buttonFrames.length; i++) {
                if (buttonFrames[i].data[0] == k) {

                    for (int ii = 1; ii < buttonFrames[i].data.length; ii++) {
                        btns.addElement(new Integer(buttonFrames[i].data[ii])); //screen has btns
                    }
                    break;
                }
            }
        }
        set[25]=0;
    }

/**
 * Moves the selection one step: reverse true goes to the next position, false to the previous.
 * Wrapping happens only when set[94]==0, and with the back key on the last two positions are
 * skipped. With 5 buttons and set[91]==1 the last selectable position is 2, so from 2 forward
 * wraps to 0.
 */
public int getNextBtn(boolean reverse){
	if (flags[11]==1 && set[25]==0 && mode==4){
        set[92]=btns.size()-1; //last selectable button

        if (set[91]==1){
        	set[92]=set[92]-2;
        }	 
	        	
       	if (flags[150]==1){
       		set[102]=0; //shows the beginning
       		set[100]=0; //start scroller
       	}        	

        if (btns.size()>0 ) {
            //Move the button selector up or down
            if (reverse) {
                if (cBtn==set[92]){
		            //Repeat
		            if (set[94]==0){
                        cBtn=0;
		            }	
                }else{
                    cBtn++;
                }	
            }else{
                if (cBtn>0){
                    cBtn--;
                }else{
		            //Repeat
		            if (set[94]==0){
                        cBtn=set[92];
		            }	
                }	
            }

            //eliminate error
            if (cBtn<0){
            	cBtn=0;
            }
            if (cBtn>btns.size()-1){
            	cBtn=btns.size()-1;
            }

            btnObj = (Integer) btns.elementAt(cBtn);
            //assign button object
            if (btnObj!=null){
            	aBtn=btnObj;
            }else{
            	aBtn=0;
            }	

            if (aBtn<0){
            	aBtn=0;
            }
            if (aBtn>buttons.length-1){
            	aBtn=buttons.length-1;
            }	

            // Marks the button selected so buttonHighlight draws it on the repaint below.
            buttons[aBtn].state = 2; //Select (Press) button
        }
	}
    repaint();
    serviceRepaints();
    return aBtn;
}

/**
 * Presses the button at a one-based position on the current screen and clears the selection
 * afterwards; returns -1 after a press or when the position does not exist.
 */
public int getBtn(int position){ //Get button by its position on the current screen
	if (flags[11]==1 && set[25]==0 && mode==4){
	    // position is 1-based on the current screen. A position past the end is caught
	    // and leaves no button active.
	    if (position>0){
            if (btns.size()>0){
                try{
                    btnObj = (Integer) btns.elementAt(position-1); //get button.
                    aBtn=btnObj;
                    buttons[aBtn].state=2; //Set for only one repaint cycle

                    repaint();
                    serviceRepaints();

                    setButtons(aBtn); //Exec the action
                    aBtn=-1;
                }catch(ArrayIndexOutOfBoundsException e){
                    aBtn=-1;
                }
            }
		}
	}
	return aBtn;
}

    /**
     * Translates the key to a game action, then handles the two configurable extra keys, the game
     * actions, the pound and 9 keys and, in test mode, frame stepping keys.
     */
    public void keyPressed(int keycode){
        code=getGameAction(keycode);

		if (ready>0 && flags[80]==1){ //Show keycodes and actioncodes
    		kcn=keycode+" : "+code+" : "+getKeyName(keycode);
		}
        
        // While ad.check is true, every key is cancelled except KEY_NUM9, and that one only when
        // set[99]==1.
        if (ad.check){
        	//Cancel keys
            if (keycode!=Canvas.KEY_NUM9 || set[99]!=1){
                keycode=-9999;
                code=-9999;
            }
        }
        
		// With the answer bank shown (set[16]==1) an extra key jumps to one of its three targets
		// chosen by set[63] or set[64]; otherwise it presses the assigned button when the back key
		// is enabled.
		if (keycode==set[65]){
            if (set[16]==1) {
                if (set[63]==1){
                    simpleJump(set[19]);
                }else if(set[63]==2){
	                simpleJump(set[20]);
                }else if(set[63]==3){
	                simpleJump(set[18]);
                }
            }else{
            	if (set[67]>0 && set[91]==1){
            		getBtn(set[67]);
            	}	
            }
        }

		if (keycode==set[66]){
            if (set[16]==1) {
                if (set[64]==1){
                    simpleJump(set[19]);
                }else if(set[64]==2){
	                simpleJump(set[20]);
                }else if(set[64]==3){
	                simpleJump(set[18]);
                }
            }else{
            	if (set[68]>0 && set[91]==1){
            		getBtn(set[68]);
            	}	
            }
        }

    switch (code) {
        case Canvas.UP:
            // With a scrolling field on screen, up and down scroll it unless it is fixed;
            // otherwise they move or press buttons.
            if (sct!=-1) {
                if (buttons[sct].n3==0){
                    if (buttons[sct].n2>0){
                        buttons[sct].n2--;
                    }
                    repaint();
                }
            }else{

                //Step the answers
                if (set[46]==1){
                    getBtn(flags[76]);
                }else{
                    getNextBtn(false);
                }
            }
        break;

        case Canvas.LEFT:
            if (set[16]==1) { //Answer bank
                simpleJump(set[20]);
            }else {
	            if (set[46]==1){
	                getBtn(flags[74]);
				}else{
	                getNextBtn(false);
	            }
	        } 

        break;

        case Canvas.RIGHT:
            if (set[16]==1) { //Answer bank
                simpleJump(set[19]);
            }else{
            	if (set[46]==1){
            		getBtn(flags[75]);
            	}else{
					getNextBtn(true);
            	}	
            }
        break;

        case Canvas.DOWN:
            if (sct!=-1) {
                if (buttons[sct].n3==0){
                    //Change by one to avoid blank screens
                    if (buttons[sct].n2<buttons[sct].n1-flags[152]){
                        buttons[sct].n2++;
                    }
                    repaint();
                }
            }else{
                if (set[46]==1){
                    getBtn(flags[77]);
                }else{
	                getNextBtn(true);
                }	
            }
        break;

        case Canvas.FIRE:
            // With set[46]==1 each direction and fire press a fixed button position from flags[73]
            // to flags[77]; otherwise fire presses the highlighted button.
            if (set[46]==1){
                getBtn(flags[73]);
            }else{
				if (aBtn!=-1) {
	                setButtons(aBtn);
		            aBtn=-1;
	            }
            }
        break;

    }
    
    switch (keycode){
		case Canvas.KEY_POUND:
			// The pound key mutes only when flags[104] allows it and unmutes only when flags[112]
			// also allows it; soundIsOn keeps the choice across episode reloads.
			if (flags[104]==1){
                if (set[11]==0){
	            	//Turn off
					stopSound();
	                set[11]=1; //Sound off
	                flags[8]=0; //sound off
                    soundIsOn=0;
                }else{
                	if (flags[112]==1){
		            	//Turn on
		                flags[8]=1; //sound on
                        soundIsOn=1;
		                set[11]=0; //Sound on
                	}	
                }	
			}
		break;
		case Canvas.KEY_NUM9:
            // Key 9 works only when exit on back is on, a menu frame exists and the movie runs; it
            // goes to the home frame flags[148] if ad.check is set, else to the menu frame
            // flags[109].
            if (set[59]==1 && flags[109]>0 && ready==1) {
		        //Display menu
                
            if (ad.check){
        		o("Cancel 9");
                ad.error=5555;
                k=flags[148]; //Home screen
                //reset the flag
                ad.check=false;
            }else{
                k=flags[109]; //Menu frames
            	if (flags[150]==1){
                	set[102]=0; //Start scrolling text from start
                	set[101]=0; //reset scoll
            	}        	
            }
            	resetFramerate(k);

		    	resetMenuSets();
                set[22]=1;
                mode=5;
                repaint();
                serviceRepaints();
            }
		break;
    }

    // Test-mode keys step frames and switch to mode 4 so run does not advance: 1 and 3 move by
    // one, 4 and 6 by ten, kept between 0 and flags[2]-1.
    if (set[47]==1){
	    switch (keycode) {
	        case Canvas.KEY_NUM1: //Previous Frame
	            if (k>1){
	                k--;
	            }else{
	                k=0;
	            }
	            mode=4;
    		    repaint();
	        break;
	
	        case Canvas.KEY_NUM3: //Next frame
	            if (k<flags[2]-2){
	                k++;
	            }else{
	                k=flags[2]-1;
	            }
	            mode=4;
    		    repaint();
	        break;
	
	        case Canvas.KEY_NUM4: //Skip 10 frames BACK
	            if (k>10){
	                k=k-10;
	            }else{
	                k=0;
	            }
	            mode=4;
    		    repaint();
	        break;
	
	        case Canvas.KEY_NUM6: //Jump 10 frames FORWARD
	            if (k<flags[2]-11){
	                k=k+10;
	            }else{
	                k=flags[2]-1;
	            }
	            mode=4;
    		    repaint();
	        break;
	    }
    }
}//end keyPressed

    /**
     * Clears menu scrolling, the answer bank, focus routing and any selection so the next screen
     * starts fresh.
     */
    public void resetMenuSets(){
		set[93]=0; //First
       	set[94]=0; //Repeat
        set[95]=0;
        set[96]=0;
        set[16]=0; //Turn off answer bank

        set[46]=0; //Do not allow keys move focus when routing with dialog
        set[23]=0; //Reset flag

        if (sct>=0){
        	buttons[sct].n2=0; //Reposition scroller
        }

        cBtn=-1;
        sct=-1;
        aBtn=-1;
        set[8]=0; // reset menu
    }

/**
 * Jumps to a frame from a key while in a menu or answer bank, stopping sound if set[21] asks for
 * it, and resumes playback.
 */
public void simpleJump(int gotoScene){
    set[54]=9999; //Reset getframeview

    k=gotoScene;
    set[16]=0;
    set[7]=0;

    if (sct>=0){
    	buttons[sct].n2=0; //Reset scroll
    }	

    if (set[21]==1){
        stopSound();
    }	
    set[22]=0;
    set[23]=0;
    // An idle frame loop (a web reply comes in menu mode) is handed the jump, as button jumps
    // do: it steps k to gotoScene, paints it and runs its script. Set to mode 5 first, it could
    // step past gotoScene before the script below read k.
    if (mode!=5){
        k=gotoScene-1;
        resetFramerate(k);
        mode=5;
        return;
    }
    mode=5;
    resetFramerate(k);

    repaint();
    serviceRepaints();

    doFrameScript(false);
}

    /**
     * Maps fontData style 0, 1 and 2 to plain, bold and italic, and size 10 or less to small, 12
     * to medium and 14 or more to large; 11, 13 and unknown styles use the defaults. flags[63]
     * values 1 to 3 override the size.
     */
    public Font getTextFont(int font){
        if (fontData[font][1]==0){
            set[6]=Font.STYLE_PLAIN;
        }else if(fontData[font][1]==1){
            set[6]=Font.STYLE_BOLD;
        }else if(fontData[font][1]==2){
            set[6]=Font.STYLE_ITALIC;
        }else{
            set[6]=Font.STYLE_PLAIN; //default
        }
        if (fontData[font][2]<=10){
            set[5]=Font.SIZE_SMALL;
        }else if (fontData[font][2]==12){
            set[5]=Font.SIZE_MEDIUM;
        }else if (fontData[font][2]>=14){
            set[5]=Font.SIZE_LARGE;
        }else{
            set[5]=Font.SIZE_MEDIUM; //default
        }
		
		//Override if necessary
		if (flags[63]==1){
            set[5]=Font.SIZE_SMALL;
		}else if (flags[63]==2){
            set[5]=Font.SIZE_MEDIUM;
		}else if (flags[63]==3){
            set[5]=Font.SIZE_LARGE;
		}
		
        return Font.getFont(Font.getDefaultFont().getFace(), set[6],  set[5]); //font face, style, size	
    }

    /**
     * Returns the first button with the given action whose im0 equals containID, or -1.
     */
    public int getField(int containID,int action){
        int childID=-1;

        for (int i=0;i<buttons.length;i++){
            if (buttons[i].action==action){
                if (buttons[i].im0==containID) {
                    childID=i;
                    break;
                }
            }
        }
        return childID;
    }

    Date adate;
    int startTime;
    int pauseTime;
    /**
     * Sets the frame rate from flags[4] and starts timing from frame 0.
     */
    public void initFramerate(){
        adate= new Date();
        // Only the low 32 bits of the clock are kept; differences between two such values still
        // come out right in int arithmetic.
        startTime=(int) adate.getTime();
        
        fps=flags[4]; //Framerate for auto mode
        resetFrame=0;
    }
        
    /**
     * Restarts timing at frame resetFrame, so pauses are measured from a jump rather than the
     * movie start.
     */
    public void resetFramerate(int resetFrame){
        adate= new Date();
        startTime=(int) adate.getTime();
        this.resetFrame=resetFrame;
    }
        
    /**
     * Returns how long to wait so frame k appears on schedule: at 10 fps, k=5 after a reset at
     * frame 0 is due at 500 ms, so 320 ms elapsed gives a 180 ms pause; a late frame waits 0.
     */
    public int getPauseTime(int k){
        int ct=getElapsedMills(startTime);
        int used=(k-resetFrame)*(1000/fps);

        if (ct<used){
            pauseTime=used-ct;
            return pauseTime;
        }

        return 0;
    }

    public int getElapsedMills(int time){
        adate= new Date();
        return ((int) adate.getTime()-time);
    }
    
/**
 * Splits on the first character of delimiter into an array of exactly max entries: "a,b" with max
 * 3 gives "a", "b" and null. More parts than max throws ArrayIndexOutOfBoundsException; adjacent
 * delimiters give empty strings.
 */
public String[] stringby1(String sbuf,String delimiter,int max){
	// Creates a String array from a delimited String
		StringBuffer sb=new StringBuffer(sbuf);
		int p=0;
		sb.append(delimiter); //terminate the last part
		String[] s = new String[max];
		char dl=delimiter.charAt(0);
		StringBuffer sub = new StringBuffer("");

		for (int i=0;i<sb.length();i++){
			if(sb.charAt(i)!=dl){
				sub.append(sb.charAt(i));
			}else{
				s[p]=sub.toString();
			 	sub = new StringBuffer("");
	    		p++;
	    	}
	    }

		return s;
	}

	/**
	 * colorList rows hold red, green and blue for a color index.
	 */
	public int getR(int color){
		return (colorList[color][0]);
	}
		
	public int getG(int color){
		return (colorList[color][1]);
	}
		
	public int getB(int color){
		return (colorList[color][2]);
	}

    /**
     * Splits allStrings[sn] into lines that fit buttons[sct].w and stores begin, end, x and y of
     * each in scrollLines. It uses and changes the shared fields: y advances one line height per
     * line and w holds the last measured width. With "aa bb" where "aa b" is too wide, the break
     * falls back after the space: lines "aa " and "bb".
     */
    public void createScroll(int i,int sct,Graphics g){
        csct=sct;
        scrollLines=new Vector();
    	sn=castList1[frames[k].data[i]]; //Return the string location
	    g.setFont(getTextFont(w)); //style, color, size

        sl=allStrings[sn].length();
        b=0;
        e=0;
        cline=-1;
        int start=0;
	    lineHeight=g.getFont().getHeight()+flags[64]; //get fontsize

		//Split the text into lines that fit the field width
		while (e<sl-1){
		    e++; //Increment character

            // A newline ends the line before it; the newline itself is left out.
            if ( allStrings[sn].charAt(e)=='\n'){
            	cline++;
                int [] lineInfo = {b, e, x, y}; //the line up to the newline
                scrollLines.addElement(lineInfo);
            	b=e+1; //the next line starts after the newline
            	start=b;
                y=y+lineHeight;
            }else{
	    	    w=g.getFont().stringWidth(allStrings[sn].substring(b,e));//Calculate width of substring
                // When the text from b to e no longer fits the field width, the break moves back
                // to just after the nearest space in the line, or a word with none is cut.
                if (w>buttons[sct].w) {
	    	 	    //Line break at the previous space
	    	 	    cline++;

	       	        found=false;
                    int over=e; //the text up to over-1 fits

	    	 	    while (e>b && found==false){ //search this line only
	    	 	        if (allStrings[sn].charAt(e-1)==' '){
                            found=true;
			            }
	    		        e--; //Find nearest space
	    	        }
                    e++;
                    if (found==false){
                        // A word with no space before it is cut one character before the point
                        // where it overflowed, but every line keeps at least one character.
                        e=Math.max(over-1,b+1); //no space: the word breaks where it stops fitting
                    }

                    int [] lineInfo = new int[4];
                    lineInfo[0]=b;
                    lineInfo[1]=e;
                    lineInfo[2]=x;
                    lineInfo[3]=y;
                    //Store character and xy position for each string

                    scrollLines.addElement(lineInfo);
                    start=e;
                    y=y+lineHeight;
                    b=e; //Start at new character position
                }
            }
            // When e reaches the last character, the rest from the last line start to the end of
            // the string is stored.
            if (e==sl-1){
                //last line
                int [] lineInfo = new int[4];
                lineInfo[0]=start;
                lineInfo[1]=sl; //up to the end of the string
                lineInfo[2]=x;
                lineInfo[3]=y;

                scrollLines.addElement(lineInfo);
            }

        }
        // cline counts the breaks found; paint replaces n1 with the full line count right after
        // this call.
        buttons[sct].n1=cline;
    }

	/**
	 * Returns column 26 of the first stateList row whose first flags[91] values equal state,
	 * storing that row index in set[2]; -1 when no row matches.
	 */
	public int checkState(){
		int result=-1;

        boolean eq=false;
		for (int i=0;i<flags[92];i++){
			eq=true;

			for (int d=0;d<flags[91];d++){
			    if (stateList[i][d]!=state[d]){
			    	eq=false;
			        break;
			    }
			}
    		if (eq){
		        result=stateList[i][26]; //Scene to jump to
		        set[2]=i;
		        break;
	    	}	
    	}

		return result;
	}

/**
 * Records the start time in set[4], zeroes the timer value and marks the timer running.
 */
public void startTheTimer(){
    adate= new Date();
    set[4]=(int)adate.getTime(); //timer start time
    set[3]=0;
    set[7]=1;
}

    /**
     * Writes a line to standard output.
     */
    public void o(String s){
        System.out.println(s);
    }

/**
 * Loads or reloads the movie on its own thread, advancing ready through the load stages and
 * leaving the canvas in ready 1 with startUp cleared.
 */
static class Reset extends Thread {
    Kallisto canvas;
    private final Kallisto owner;

    Reset(Kallisto owner,Kallisto c) { 
    	this.owner=owner;
    	canvas=c; 
    }

    public void run() {
    	Runtime.getRuntime().gc();
    	
    	// On a reload every loaded table is dropped first so memory is free before the new data is
    	// read.
    	if (owner.startUp==false) {
	    	//Release arrays
	        owner.flags=null;
	        owner.allStrings=null;
	        owner.colorList=null;
	        owner.fontData=null;
	        owner.stringLocs=null;
	        owner.stateList=null;
	        owner.audioMarkers=null;
	        owner.sounds=null;
	        owner.pics=null;
	        owner.picList=null;
	        owner.assets=null;
	        
	        //Release objects
	        owner.frames=null;
	        owner.frameScripts=null;
	        owner.castList0=null;
	        owner.castList1=null;
	        owner.castList2=null;
	        owner.castList3=null;
	        owner.castList4=null;
	        owner.castList5=null;
	        owner.frameScriptList=null;
	        owner.markers=null;
	        owner.buttonFrames=null;
	        owner.buttons=null;
	        owner.dat=null;
	        Runtime.getRuntime().gc(); //Collect garbage
    	}
	                	
        // -18 makes the loading screen visible from the first stage.
        owner.ready=-18;

        // The canvas size is read only on the first load and reused for later episodes.
        if (owner.startUp) {
        	owner.clipw=canvas.getWidth();
	        owner.cliph=canvas.getHeight();
	        owner.canvasW=canvas.getWidth();
	        owner.canvasH=canvas.getHeight();
        }	

        // Runtime switches are reset on every load; those copied from flags further down are set
        // only on the first load.
        owner.set[1]=-1; //Current image location
        owner.set[2]=0; //Matched state
        owner.set[3]=0; //Timer
        owner.set[4]=0; //Timer start time
        owner.set[7]=0; //Timer running
        owner.set[8]=0; //Repeat loop
        owner.set[9]=-1; //Soundfile
        owner.set[10]=0; //Repeat sound
        owner.set[11]=0; //Sound muted by the user
		owner.set[12]=0;
		owner.set[14]=0;
		owner.set[15]=0;
        owner.set[16]=0; //turn the answerbank off
        owner.set[17]=0;
        owner.set[18]=0; //Answer bank jump 3

            owner.set[19]=0; //Answer bank jump 1
            owner.set[20]=0; //Answer bank jump 2
            owner.set[21]=0; //Stop sound on jump
		owner.set[22]=0;
		owner.set[23]=0;
		owner.set[24]=0; //Fast-forward (short pauses)
		owner.set[25]=1; //button system busy
		owner.set[26]=0; //menu counter for garbage collection
		owner.set[27]=0; //clear the screen
		owner.set[28]=0; //Loaded files
        owner.set[29]=0; //Loading steps
        owner.set[30]=0; //Loader bar width
        owner.set[31]=1; //Loader bar fill
		owner.set[32]=1; //Loader bar width per file
		owner.set[45]=1;
		owner.set[46]=0; //allow keys move focus with numeric keys
		owner.set[52]=0;
		owner.set[53]=0; //hilight word counter
		owner.set[54]=9999; //string shown with word highlighting
		owner.set[55]=0; //line of the highlighted word
		owner.set[56]=0; //word highlighting off
		owner.set[57]=0;
		owner.set[58]=0;
		owner.set[59]=1; //allow exit when pressing the back key
		owner.set[60]=0; //Disable basic menu control
		owner.set[62]=0; //set by hideNotify
		owner.set[73]=0; //activity bar on
		owner.set[74]=0; //Activity width
		
		owner.set[81]=0;
		owner.set[87]=0; //Get special data to save later
		owner.set[90]=0;
		owner.set[92]=0; //Last selectable button

		//Screen drawing constants
		owner.set[93]=0; //First scrolling button
		owner.set[94]=0; //Repeat screen
		owner.set[95]=0; //indicates current visible btn
		owner.set[96]=0; //Vertical screen offset
		owner.set[97]=0; //digit to match
		owner.set[98]=0; //digit based text position
		owner.set[100]=0; //Scroller position
		owner.set[101]=5; //Scroller text position

        owner.k=0; //Manage animation
        owner.cBtn=-1; //selected answer
        owner.aBtn=-1; //Highlight toggled btn
        owner.sct=-1; //ButtonType scroller
        owner.csct=-1; //Cached scroll line breaks
        owner.screens=new Vector(0,10);
        owner.screens.removeAllElements();

        if (owner.startUp) {
	    	//Initiate accountmanager
	        owner.ad=new Alldata(canvas); //Accounting and data management 
        }

        //Read basic layout information
        owner.dat=new Dat(canvas);

        if (owner.episode==false){
	        owner.flags=owner.dat.fetchIntData(256,"data_008.prm",null);
        }

        // Bar width is 34 pixels plus one width per file; if that is under 60 each file gets 2
        // pixels: 5 pictures and 3 extra give 42, so it becomes 34+16=50.
        owner.set[30]=34+((owner.flags[32]+owner.flags[66])*owner.set[32]);

        if (owner.set[30]<  60){ //Check if the value is too low
            owner.set[32]=2;
            owner.set[30]=34+((owner.flags[32]+owner.flags[66])*owner.set[32]);
        }

        owner.showReady(-17);
        //Read the gamestring data here
        if (owner.episode==false){
        	owner.allStrings=owner.dat.fetchStringData("data.prm",null,owner.flags[31]);
        }
        
        owner.showReady(-16);
        if (owner.flags[26]>0 && owner.episode==false) {
            owner.colorList=owner.dat.fetchShortData(owner.flags[26],"data_010.prm",3,null);
        }

        //Text position values
        int t[]=owner.dat.intby1("0,0,0,0,0,0",",","6");
        	
        try{          
            String s=owner.present.getAppProperty("Text-Position");
            t=owner.dat.intby1(s,",","6");
            	
            owner.flags[97]=t[0];
            owner.flags[98]=t[1];
            owner.flags[64]=t[2];
            owner.flags[63]=t[5];
            	
        }catch(Exception e){
        	//Keep defaults
        }

        // Display, timing, scroll and storage switches are copied from flags only on the first
        // load, so later episodes keep them.
        if (owner.startUp) {
	        owner.set[47]=owner.flags[89]; //test_mode
	        owner.set[48]=owner.flags[90]; //show frame number
	        owner.set[49]=owner.flags[82]; //show_ready
	        owner.set[50]=owner.flags[81]; //show_mode
	        owner.set[72]=owner.flags[78];
	        owner.set[78]=owner.flags[120]; //activity bar
	        owner.set[79]=owner.flags[121]; //frame pause
	        owner.set[80]=owner.flags[122]; //frame timing
	        owner.set[82]=owner.flags[125]; //scroll arrow offset
	        owner.set[83]=owner.flags[126]; //scroll arrow offset
	        owner.set[84]=owner.flags[127];
	        owner.set[85]=owner.flags[128]; //scroll thumb
	        owner.set[86]=owner.flags[129]; //resume sound
            owner.set[88]=owner.flags[133]; //store tokens
            owner.set[89]=owner.flags[134];
	        owner.set[99]=owner.flags[147]; //allow key 9 while loading

	        // Tokens are created only on the first load, so their values survive episode reloads.
	        owner.tokens=new int[owner.flags[132]-owner.flags[131]];
	
	        for (int i=0;i<owner.tokens.length;i++){
	            owner.tokens[i]=0;
	        }
	
	         String s="false";
	
	        try{
	            //Dev modus
	            s=owner.present.getAppProperty("Test-Mode");
	
	            if (s.equals("true")){
		            owner.set[47]=1; //test_mode
	            }	
	        }catch(Exception e){}

	        owner.set[51]=owner.flags[79]; //loop_animation
	    }	

        if (owner.flags[16]==1) {
        	if (owner.episode==false){
        		owner.fontData=owner.dat.fetchShortData(owner.flags[30],"data_009.prm",4,null);
        	}
        	if (owner.episode==false && owner.flags[108]==1){
        		owner.episodeUrl=owner.present.getAppProperty("Episode-URL");
        		owner.episodeExt=owner.allStrings[owner.flags[107]];
        	}
        	owner.showReady(-15);
        	if (owner.episode==false){
        		owner.stringLocs=owner.dat.fetchFrameoData(owner.flags[22],"data_007.prm",null);
        	}
        }

        owner.showReady(-14);
        if (owner.episode==false){
        	owner.stateList=owner.dat.fetchShortData(owner.flags[92],"data_013.prm",owner.flags[93],null);
        }
        // State is cleared on every load.
        owner.state=new int[owner.flags[91]];
        for (int i=0;i<owner.flags[91];i++){
        	owner.state[i]=0;
        }

        if (owner.flags[86]>0){
        	if (owner.episode==false){
        		owner.audioMarkers=owner.dat.fetchShortData(owner.flags[86],"data_012.prm",2,null);
        	}
        	owner.set[3]=0;
        }

        owner.sound=new Sound(canvas);
        // On a reload the user's sound choice saved in soundIsOn replaces the value read from
        // flags.
        if (owner.startUp==false){
        	owner.flags[8]=owner.soundIsOn;
        }
        if (owner.flags[7]>0){
        	owner.sounds=owner.stringby1(owner.allStrings[owner.flags[53]],",",owner.flags[7]);
        	owner.sound.initSound(owner.sounds,"sound_dir/");
        }

        // With flags[39]==0 pictures are resources under a folder named by allStrings[flags[55]];
        // otherwise names are used as given.
        if (owner.flags[1]==1){
        	if (owner.flags[39]==0){
        		owner.picsf="/"+owner.allStrings[owner.flags[55]]+"/";
        	}else{
        		owner.picsf="";
        	}
        	owner.pics=new Image[owner.flags[32]];
        	if (owner.flags[52]==0){
        		owner.picList=owner.stringby1(owner.allStrings[owner.flags[54]],",",owner.flags[32]);
        	}
        }

        Runtime.getRuntime().gc();
        owner.showReady(-13);
        // set[73] shows the activity bar only while the frames are fetched.
        if (owner.episode==false){
        	owner.set[74]=0;
        	owner.set[73]=1;
        	owner.frames=owner.dat.fetchFrameoData(owner.flags[2],"data_002.prm",null);
        	owner.set[73]=0;
        }

        owner.showReady(-12);
        if (owner.flags[56]>0 && owner.episode==false){
        	owner.frameScripts=owner.dat.fetchShortData(owner.flags[56],"data_006.prm",6,null);
        }

        owner.showReady(-11);
        if (owner.episode==false){
        	owner.castList0=owner.dat.fetchIntData(owner.flags[36],"data_001_0.prm",null);
        	owner.showReady(-10);
        	owner.castList1=owner.dat.fetchIntData(owner.flags[36],"data_001_1.prm",null);
        	owner.showReady(-9);
        	owner.castList2=owner.dat.fetchIntData(owner.flags[36],"data_001_2.prm",null);
        	owner.showReady(-8);
        	owner.castList3=owner.dat.fetchIntData(owner.flags[36],"data_001_3.prm",null);
        	owner.showReady(-7);
        	owner.castList4=owner.dat.fetchIntData(owner.flags[36],"data_001_4.prm",null);
        	owner.showReady(-6);
        	owner.castList5=owner.dat.fetchIntData(owner.flags[36],"data_001_5.prm",null);
        }

        owner.showReady(-5);
        if (owner.flags[3]==1 && owner.episode==false){
        	owner.frameScriptList=owner.dat.fetchIntData(owner.flags[2],"data_004.prm",null);
        }

        owner.showReady(-4);
        if (owner.episode==false){
        	owner.markers=owner.dat.fetchIntData(owner.flags[21],"data_011.prm",null);
        }

        owner.mode=owner.flags[38];

        int [][] btnData=null;
        if (owner.flags[11]==1){
        	if (owner.episode==false){
        		btnData=owner.dat.fetchShortData(owner.flags[10],"data_005.prm",14,null);
        	}
        	owner.showReady(-3);
        	if (owner.episode==false){
        		owner.buttonFrames=owner.dat.fetchFrameoData(owner.flags[149],"data_003.prm",null);
        	}
        	owner.showReady(-2);
        	owner.buttons=new Pushbtn[owner.flags[10]];
        	// Each row of button data gives one Pushbtn; the constructor takes the columns in the
        	// order shown, with column 13 fourth.
        	for (int i=0;i<owner.flags[10];i++){
        		owner.buttons[i]=new Pushbtn(btnData[i][1],btnData[i][2],btnData[i][3],btnData[i][13],btnData[i][4],
        				btnData[i][5],btnData[i][7],btnData[i][8],btnData[i][9],btnData[i][10],btnData[i][11],btnData[i][12]);
        	}
        }

        owner.initFramerate();

        if (owner.flags[137]>0){
        	owner.o("allStrings[flags[137]]: "+owner.allStrings[owner.flags[137]]+" "+(owner.flags[135]*owner.flags[136]));
        	owner.gameStrings=owner.dat.fetchStringData(owner.allStrings[owner.flags[137]],null,owner.flags[135]*owner.flags[136]);
        }

        Runtime.getRuntime().gc();
        owner.showReady(-1);

        // ready 0 keeps paint out of frame drawing while the loading screen keeps showing image
        // progress.
        owner.ready=0;
        
    	if (owner.flags[70]==1){
    		owner.publisher[0]=owner.allStrings[owner.flags[69]];
        }
    	if (owner.flags[72]==1){
        	owner.publisher[1]=owner.allStrings[owner.flags[71]];
    	}
    	
        owner.loadImages();

        // With flags[61]==1 the frame clip takes the layout size plus the Text-Position extras and
        // is centered when smaller than the canvas: a 140 wide frame on a 176 wide canvas starts
        // at x 18.
        if (owner.startUp) {
		    if (owner.flags[61]==1){
		    	//Adjust frame clipping
		    	owner.clipx=0;
		    	owner.clipy=0;
		    	owner.clipw=owner.flags[48]+t[3];
		    	owner.cliph=owner.flags[49]+t[4];
		
		    	owner.flags[48]=owner.flags[48]+t[3];
		    	owner.flags[49]=owner.flags[49]+t[4];
		
		    	if (owner.flags[48]<owner.canvasW){
		    		owner.clipx=(owner.canvasW-owner.clipw)/2; //center
		    	}
		    	if (owner.flags[49]<owner.canvasH){
		    		owner.clipy=(owner.canvasH-owner.cliph)/2; //center
		    	}
		    }	
    	
	        owner.set[63]=owner.flags[24];
	        owner.set[64]=owner.flags[25];
	        owner.set[65]=owner.flags[28]; //first extra key
	        owner.set[66]=owner.flags[29]; //second extra key
	        owner.set[67]=owner.flags[33]; //button for the first extra key
	        owner.set[68]=owner.flags[34]; //button for the second extra key
        }
        
        // From here run plays frames and paint draws them.
        owner.ready=1;
    
        owner.set[27]=1;
        owner.repaint();
        owner.serviceRepaints();
    
        owner.set[62]=0;//reset hideNotify
    	
        if (owner.startUp) {
			if (owner.flags[123]==1){
				owner.dat.initSetting();
			}
            owner.set[61]=owner.flags[116]; //keep_loadscreen
            // The loading screen background is then always skipped for later reloads, whatever
            // flags[116] held.
            owner.set[61]=1; //Always show
        }
        
        // Later runs of Reset treat the load as a reload.
        owner.startUp=false;
    }
    
}

}
