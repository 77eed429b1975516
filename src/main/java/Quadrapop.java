import com.sonyericsson.capuchin.FlashCanvas;
import com.sonyericsson.capuchin.FlashDataRequest;
import com.sonyericsson.capuchin.FlashDataRequestListener;
import com.sonyericsson.capuchin.FlashImage;
import com.sonyericsson.capuchin.FlashPlayer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Midlet for Quadrapop application. The application uses the Capuchin library to create a visually rich midlet 
 * using SWF files (quadrapop.swf).
 */
public class Quadrapop extends MIDlet implements FlashDataRequestListener
{
	/*
	 * This is the Flash Player that holds our content.
	 */
	private FlashPlayer flashPlayer;

	/*
	 * This is the Flash Image that holds our content.
	 */
	private FlashImage flashImage;

	/*
	 * This is the Quadrapop's canvas responsible for drawing the contents of 
	 * the Flash Player.
	 */
	private myFlashCanvas flashCanvas;

	/*
	 * Playlist controller class
	 */
	private PlayerInterface playerInterface;

	/*
	 * Is the midlet started for the first time?
	 */
	private boolean hasAppStarted;

	// *** myFlashCanvas class Implementation begins ***
	/**
	 * Canvas layer on which the flashplayer's data is drawn.<br>
	 * This Canvas class is the core displayable UI for the application.
	 */
	public static class myFlashCanvas extends FlashCanvas
	{
		/*
		 * reference to quadrapopmidlet
		 */
		final Quadrapop owner;

		/**
		 * Canvas layer on which the flashplayer's data is drawn.
		 * @param image
		 */
		public myFlashCanvas(Quadrapop quadrapop, FlashImage image)
		{
			super(image);

			/*
			 * Keep a reference to the Quadrapopmidlet, that contains the PlayerInterface 
			 * which is needed to deal with the music while in hide/show notify.
			 */
			owner = quadrapop;
		}

		/**
		 * Called by the system when the Canvas is about to be hidden.<br>
		 * A playing track is paused and flagged as sleeping, so it can be
		 * resumed on showNotify.
		 */
		protected void hideNotify()
		{
			if(owner.playerInterface.isTrackPlaying())
			{
				owner.playerInterface.pause();
				owner.playerInterface.setTrackSleeping(true);
			}
		}

		/**
		 * Called by the system when the hidden Canvas is about to become visible.<br>
		 * If the music was suspended on a hideNotify event, the sleeping flag is
		 * set; in that case we resume the music and clear the flag.
		 */
		protected void showNotify()
		{
			if(owner.playerInterface.getTrackSleeping())
			{
				owner.playerInterface.pause();
				owner.playerInterface.setTrackSleeping(false);
			}
		}
	}
	// *** myFlashCanvas class Implementation ends ***

	/**
	 * Instantiates the Quadrapop midlet, this applet is build using the Capuchin library 
	 * which plays Adobe Flash SWF files. This class handles the data requests of the SWF file
	 * and acts as a bridge between the SWF file and the music player.
	 */
	public Quadrapop()
	{
		/*
		 * Load the image that has our flash
		 * resource and build the Flash Player from it. 
		 */
		try
		{
			/*
			 * Open a stream on the flash file
			 */
			InputStream is = getClass().getResourceAsStream("/quadrapop.swf");

			/*
			 * Create the FlashImage object from the stream
			 */
			flashImage = FlashImage.createImage(is, null);

			/*
			 * Attach listener to flash image to receive Flash data requests.
			 */
			flashImage.setFlashDataRequestListener(this);

			/*
			 * Create quadrapop canvas for rendering the flash data
			 */
			flashCanvas = new myFlashCanvas(this, flashImage);

			/*
			 * Create the FlashPlayer object from the FlashImage object
			 */
			flashPlayer = FlashPlayer.createFlashPlayer(flashImage, flashCanvas);

			/*
			 * Set the application view in fullscreenmode in order to maximize it's real estate.
			 */
			flashCanvas.setFullScreenMode(true);

			/*
			 * Create the interface to the dataProvider
			 */
			playerInterface= new PlayerInterface();

			/*
			 * Applet isn't started the first time yet!
			 */
			hasAppStarted = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	// *** Data requests methods implementation begins ***
	/*
	 * All data requests required by the Flash image.
	 * 
	 * @param request The data request that is causing this method to be called.
     */
	public synchronized void dataRequested(FlashDataRequest request)
	{
		//Get the commandargs from the request
		String[] args = request.getArgs();
		
		//Get all args
		String commandName = args[0];

		String error = "";
		//*********** Command: quit
		if (commandName.equals("quit"))
		{
			//*COMMAND SYNTAX: quit
			destroyApp(true);
		}
		//*********** Command: collectMusic
		else if (commandName.equals("collectMusic"))
		{
			//*COMMAND SYNTAX: collectMusic		
			playerInterface.collectTracks();
		}
		//*********** Command: downloadTheme
		else if (commandName.equals("downloadTheme"))
		{
			//*COMMAND SYNTAX: downloadTheme [themeID, themeName]
			//			args[0] =  downloadTheme
			//			args[1] =  themeID
			//			args[2] =  themeName
			String themeID = args[1];
			String themeName = args[2];
			request.setProperty("status",Theme.downloadTheme(themeID, themeName));
		}
		//*********** Command: getAllThemes
		else if (commandName.equals("getAllThemes"))
		{
			//*COMMAND SYNTAX: getAllThemes
			Theme.collectAllThemes();
			request.setProperty("themes",Theme.getThemes());
			request.setProperty("themeTypes",Theme.getThemeTypes());
			request.setProperty("themePaths",Theme.getThemePaths());
			request.setProperty("numThemes",Theme.getNumThemes());
			Theme.initThemeCollection();
		}
		//*********** Command: installTheme
		else if (commandName.equals("installTheme"))
		{
			//*COMMAND SYNTAX: installTheme [path]
			String url = args[1];

			request.setProperty("response",Theme.installTheme(url));
		}

		//*********** Command: clearTheme
		else if (commandName.equals("clearTheme"))
		{
			//*COMMAND SYNTAX: clearTheme [isInstalled themename]
			String isInstalled = args[1];
			String theme = args[2];
			if (isInstalled.equals("true"))	{
				Theme.deleteInstalledTheme(theme);
				request.setProperty("response",theme + " deleted");
			} else {
				Theme.deleteuninstalledTheme(theme);
				request.setProperty("response",theme + " deleted");
			}
		}
		//*********** Command: getThemeExist
		else if (commandName.equals("getThemeExist"))
		{
			//*COMMAND SYNTAX: getThemeExist [themename]
			String theme = args[1];

			if(Theme.verifyTheme(theme)) {
				request.setProperty("themeExists","1");
			} else { request.setProperty("themeExists","0");}
		}
		//*********** Command: isPlaying
		else if (commandName.equals("isPlaying"))
		{
			//*COMMAND SYNTAX: isPlaying
			if(playerInterface.getIsPlaylistInitialised()) {
				request.setProperty("isPlaying","true");
			}
			else {request.setProperty("isPlaying", "false");}

		}
		//*********** Command: trackCount
		else if (commandName.equals("trackCount"))
		{
			//*COMMAND SYNTAX: trackCount
			int trackCount = playerInterface.getTrackCount(); 
			request.setProperty("trackCount", trackCount);

		}
		//*********** Command: play
		else if (commandName.equals("play"))
		{
			//*COMMAND SYNTAX: play [trackIndex]
			//			args[0] =  play
			//			args[1] =  trackIndex

			int number = Integer.parseInt(args[1]);
			error = playerInterface.playTrack(number);
		}
		//*********** Command: playQuadrapop
		else if (commandName.equals("playQuadrapop"))
		{
			//*COMMAND SYNTAX: playQuadrapop
			playerInterface.playQuadrapop();
		}
		//*********** Command: stop
		else if (commandName.equals("stop"))
		{
			//*COMMAND SYNTAX: stop

			error = playerInterface.stop();
		}
		//*********** Command: pause
		else if (commandName.equals("pause"))
		{
			//*COMMAND SYNTAX: pause

			error = playerInterface.pause();
		}
		//*********** Command: info
		else if (commandName.equals("info"))
		{
			//*COMMAND SYNTAX: info [URL]
			//			args[0] =  info
			//			args[1] =  url
			String url = args[1];
			String[] info = playerInterface.getInfo(url);
			request.setProperty("url",info[0]);
			request.setProperty("title",info[1]);
			request.setProperty("album",info[2]);
			request.setProperty("artist",info[3]);
		}
		//*********** Command: artists
		else if (commandName.equals("artists"))
		{
			//*COMMAND SYNTAX: artists [startIndex count]
			if (args.length == 1)
			{
				//*COMMAND SYNTAX: artists
				request.setProperty("returnString",playerInterface.getArtists());
				request.setProperty("count",playerInterface.getArtistCount());

			}
			else if (args.length == 3){
				//*COMMAND SYNTAX: artists [startIndex count]
				//  args[0] artists
				//  args[1] startIndex
				//  args[2] count
				int startIndex = Integer.parseInt(args[1]);
				int count = Integer.parseInt(args[2]);
				request.setProperty("returnString",playerInterface.getArtists(startIndex, count));
				request.setProperty("count",playerInterface.getArtistCount());

			}
			else
			{
				error = "command syntax: artists [startIndex count]";
			}
		}
		//*********** Command: albums
		else if (commandName.equals("albums"))
		{
			//*COMMAND SYNTAX: albums
			String returnString = "";
			int returnCount = 0;			
			if (args.length == 1)
			{
				returnString = playerInterface.getAlbums();
				returnCount = playerInterface.getAlbumCount();
			}
			else if (args.length == 2){
				//*COMMAND SYNTAX: albums artist
				String artist = args[1];
				returnString = playerInterface.getAlbums(artist);
				returnCount = playerInterface.getAlbumCount(artist);
			}
			else if (args.length == 3){
				//*COMMAND SYNTAX: albums startIndex count
				int startIndex = Integer.parseInt(args[1]);
				int count = Integer.parseInt(args[2]);
				returnString = playerInterface.getAlbums(startIndex, count);
				returnCount = playerInterface.getAlbumCount();
			}
			else if (args.length == 4){
				//*COMMAND SYNTAX: albums artist startIndex count
				String artist   = args[1];
				int startIndex  = Integer.parseInt(args[2]);
				int count       = Integer.parseInt(args[3]);
				returnString = playerInterface.getAlbums(artist, startIndex, count);
				returnCount = playerInterface.getAlbumCount(artist);
			}
			request.setProperty("returnString",returnString);
			request.setProperty("count",returnCount);

		}
		//*********** Command: tracks
		else if (commandName.equals("tracks"))
		{
			//*COMMAND SYNTAX: tracks
			String returnString = "";
			String filePaths = "";
			int returnCount = 0;			
			switch(args.length)
			{
			//*COMMAND SYNTAX: tracks
								case 1:
									returnString = playerInterface.getTracks();
									break;
			//*COMMAND SYNTAX: tracks startIndex count
								case 3:
									int startIndex = Integer.parseInt(args[1]);
									int count = Integer.parseInt(args[2]);
									returnString = playerInterface.getTracks(startIndex, count);
									break;
			//*COMMAND SYNTAX: tracks filter
								case 2:
									String filter = args[1];
									if (filter.startsWith("album:")) {
										String album = filter.substring("album:".length());
										returnString = playerInterface.getTracksByAlbum(album);
									} else if (filter.startsWith("artist:")) {
										String artist = filter.substring("artist:".length());
										returnString = playerInterface.getTracksByArtist(artist);
									} else {
										error = "Filter must start with album: or artist:";
									}									
									break;
			//*COMMAND SYNTAX: tracks filter startIndex count
								case 4:
									String filt = args[1];
									int startIndx = Integer.parseInt(args[2]);
									int cnt = Integer.parseInt(args[3]);
									if (filt.startsWith("album:")) {
										String album = filt.substring("album:".length());
										returnString = playerInterface.getTracksByAlbum(album, startIndx, cnt);
									} else if (filt.startsWith("artist:")) {
										String artist = filt.substring("artist:".length());
										returnString = playerInterface.getTracksByArtist(artist, startIndx, cnt);
									} else {
										error = "Filter must start with album: or artist:";
									}	
									break;
			//*COMMAND SYNTAX: UNKNOWN*********** 
								default:
									error = "command syntax: tracks [startIndex count]";
									break;
			
							}
			returnCount = playerInterface.getPlaylistLength();
			filePaths = playerInterface.getPlaylistUrls();
			request.setProperty("returnString",returnString);
			request.setProperty("filePath",filePaths);
			request.setProperty("count",returnCount);
		}

		//Add error to request
		if (error.length() > 0)
		{
			request.setProperty("error", error);
		}

		//call complete on object
		request.complete();
	}

    // *** Command implementation ends ***

	// *** Application lifecycle methods implementation begins ***
	/**
	 * Notification to start the application.<br>
	 * Used to place the flashPlayer on the DIspaly object.
	 */
	protected void startApp()
	{
		/*
		 * Lets get the folder structure created
		 */
		if(!hasAppStarted)
		{
			Theme.checkThemeFolder();

			/*
			 * Set Display to show the flash canvas
			 */
			if (flashPlayer != null)
			{
				Display.getDisplay(this).setCurrent(flashPlayer.getDisplayable());
			}

			/*
			 * Yes it's starting and yes it's running, finally
			 */
			hasAppStarted = true;
		}
	}

	/**
	 * Not implemented
	 */
	protected void pauseApp()
	{

	}

	/**
	 * When this method is called the app shuts down<br>
	 * Informs player it's time to quit
	 */
	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
	// *** Application lifecycle methods implementation ends ***
}
