/*
 * Entry point of the application: startApp builds the game canvas once, and a Timer runs its
 * GameTask every 40 ms. The interface language comes from the stored choice, else the device
 * locale, else the x-default-locale property, else the code in the first entry of the menu's
 * languageNames. On the stored and device-locale paths, failing to read that language's text file
 * also falls back to the first entry. pauseApp pauses a running race and saves a mode-30 session
 * string. destroyApp writes settings and language before releasing resources and stopping the
 * timer.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rally extends MIDlet 
{
	public  Display display = Display.getDisplay(this);
	public  GameCanvas game;

	private Timer timer;
	private GameTask gameTask;

  public final void initGame()
  {
	game = new GameCanvas(this);

	timer = new Timer();
	gameTask = new GameTask(game);
	// We set the game at 25 Frames Per Second, which gives us 1 cycle every 40 ms.
	timer.schedule(gameTask,0L,40L);

	
	String tempLang = null;
	
	if ((tempLang = SaveGameStoreHolder.loadLanguage()) == null)
    {
    	final String languageCode;
    	
    	if ((languageCode = System.getProperty("microedition.locale")) == null)
    	{
    		final String defaultCode;
    		
    		if((defaultCode = System.getProperty("x-default-locale")) == null)
    		{
    			// Entries read "name,code"; the code is everything after the comma, so
    			// "English,en" yields "en".
    			if(game.menu.languageNames[0] != null)
    		    {
    		    	String language = game.menu.languageNames[0]; 
    		      	game.menu.languageCode = language.substring(language.indexOf(',')+1, language.length());
    		    }
    		     else
    		    	System.out.println("No Lang found");
    		}
    		else
    			game.menu.languageCode = defaultCode.substring(0, 2);
         		      	
    	}
    	else
    	{
    		// Only the first two characters are kept, so "en-US" becomes "en".
    		game.menu.languageCode = languageCode.substring(0, 2);
    		try
    		{
    			// Probes that the text file exists. A missing resource gives a null stream, whose
    			// read throws a NullPointerException that lands in the catch and switches to the
    			// first listed language. The bytes read are not used.
    			java.io.InputStream in = getClass().getResourceAsStream("/texts."+ game.menu.languageCode +".txt");
    			java.io.DataInputStream din = new java.io.DataInputStream(in);
    			byte[] data = new byte[1000];
    			din.read(data);
    			din.close();
    		}
    		catch(Exception e)
    		{
    			if(game.menu.languageNames[0] != null)
    		    {
    		    	String language = game.menu.languageNames[0];
    		    	game.menu.languageCode = language.substring(language.indexOf(',')+1, language.length());
    		    	System.out.println(language);
    		    }
    		     else
    		    	System.out.println("No Lang found");	
    		}
    		
    	}  
    		 	
    }
	else
	{
		game.menu. languageCode = tempLang;
		
		try
		{
			java.io.InputStream in = getClass().getResourceAsStream("/texts."+ game.menu.languageCode +".txt");
			java.io.DataInputStream din = new java.io.DataInputStream(in);
			byte[] data = new byte[1000];
			din.read(data);
			din.close();
		}
		catch(Exception e)
		{
			if(game.menu.languageNames[0] != null)
		    {
		    	String language = game.menu.languageNames[0];
		    	game.menu. languageCode = language.substring(language.indexOf(',')+1, language.length());
		    	System.out.println(language);
		    }
		     else
		    	System.out.println("No Lang found");	
		}
	}	
	  
	// Runs after every path above, so the strings load for whichever language code was settled on.
	game.menu.translationCount = game.menu.loadStrings("texts", game.menu.translations,0);	
		
  }


  public final void startApp()
  {
   // The null check makes a resume after pauseApp skip re-initialisation, keeping the running
   // canvas and timer.
   if (game == null)
   {
	 // Three zero entries are placed in the shared pit stop list before the game is built.
	 PlayerCar.pitStopTimes.addElement(new Integer(0));
	 PlayerCar.pitStopTimes.addElement(new Integer(0));
	 PlayerCar.pitStopTimes.addElement(new Integer(0));	 
	 initGame(); 
     display.setCurrent(game);
   }
   
  }
 
  public final void pauseApp()
  {
		if(game!=null)
		{
			try
			{
				// Only screenState 10 is paused. The screen moves to state 2, pending keys are
				// flagged for clearing, and raceStartTime is re-stamped.
				if(game.screenState == 10)
				{
					game.game.racePaused = true;
			        game.game.clearKeysPending = true;
					game.screenState = 2;
					game.game.raceStartTime = System.currentTimeMillis();
					if(game.game.mode == 30)
			    	{
			    		// Same "track#name@score,..." layout that RaceScreen.restoreState parses.
			    		String IDString = game.game.trackNo+"#"+NameEntry.name+"@"+ game.game.score+game.game.encodeScores();
			    		System.out.println("pauseApp = "+IDString);
			    		SavedGameStore.save(IDString);
			    	}
				}
			}
			catch (Exception e) 
			{  	
				    System.out.println("hideNotify"+e);
			}  
		}
  }

   public final void destroyApp(boolean unconditional)
   {
	String music, effects, accel;
	if(game.game.soundOn)
	{
		music = "On";
	}
	else
	{
		music = "Off";
	}
	
	if(game.game.soundOn)
	{
		effects = "On";
	}
	else
	{
		effects = "Off";
	}
	
	if(game.game.autoAccelerate)
	{
		accel = "On";
	}
	else
	{
		accel = "Off";
	}
	String frontWing, rearWing;	
	frontWing = String.valueOf(FixedMath.toWhole(RaceController.toDegrees(PlayerCar.frontWingAngle)));
	rearWing = String.valueOf(FixedMath.toWhole(RaceController.toDegrees(PlayerCar.rearWingAngle)));
	// Format "difficulty*music:effects:accel#front!rear", for example "Easy*On:Off:On#83!120". The
	// RaceController constructor reads it back and applies toRadians to undo the toDegrees scaling
	// used here.
	String sample = (game.game.difficulty + "*"  + music +":"+ effects+":"+accel+"#"+frontWing+"!"+rearWing);
    SettingsStore2.save(sample);
    SaveGameStoreHolder.saveLanguage(game.menu.languageCode);
    System.out.println("saving"+sample);
    // Settings and language are saved before resources are released, while game.game is
    // still reachable.
    game.releaseResources();
    game.stopThreads();
    timer.cancel();
    display.setCurrent(null);
   }
  
  public final void quit()
  {
    destroyApp(true);
    notifyDestroyed();
  }

}
