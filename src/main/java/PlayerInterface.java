/*
 * Scans every file-system root for .mp3 files, reads each file's title, album and artist through
 * MMAPI metadata, and builds in-memory indexes that map artists to albums and tracks and albums to
 * tracks. The query methods return names sorted and joined with '|'. The track queries also
 * replace the current playlist with the matching URLs, kept in the same order as the returned
 * titles. playTrack, pause, stop and playNextTrack then drive a single Player over that playlist.
 * NormalPlaybackPlayerListener calls playNextTrack at end of media, and playQuadrapop loops a
 * bundled MIDI tune instead of the playlist. collectTracks must run before any query, and one of
 * the track queries must run before playTrack.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;

public class PlayerInterface implements PlayerListener {
	/**
	 * Fixed capacities for the top-level tables; addArtist, addAlbum and addTrack write at the
	 * current count without checking it against these limits.
	 */
	private static final int MAX_ARTISTS = 1000;
	private static final int MAX_ALBUMS = 1000;
	private static final int MAX_TRACKS = 1000;
	private static final int MAX_ARTIST_ALBUMS = 50;
	private static final int MAX_ALBUM_TRACKS = 50;
	/**
	 * Each artist's track row starts with 50 * 50 = 2500 slots and, unlike the album rows, is
	 * never grown.
	 */
	private static final int MAX_ARTIST_TRACKS = 50 * MAX_ARTIST_ALBUMS;
	private static final String themeTune = "/sounds/ingame_music.mid";

	private Player player;
	/**
	 * Set once a track starts, and cleared by stop or when playNextTrack runs past the end of the
	 * playlist.
	 */
	private boolean isPlaylistInitialised;
	private boolean isTrackSleeping;
	int trackCount;
	/**
	 * Indexed like trackNames; each entry is the four-element url/title/album/artist array built
	 * by getMetaDataForMp3File.
	 */
	String[][] trackInfo;
	/**
	 * Shared scratch record: getMetaDataForMp3File replaces it and playerUpdate writes into it, so
	 * it always describes the most recently probed file.
	 */
	private String[] currentTrackData;

	private String[] artists;
	private int artistCount;

	private String[] albums;
	private int albumCount;

	/**
	 * Rows hold album or track indexes, not names; the matching count array says how many leading
	 * slots of each row are valid.
	 */
	private int[][] artistAlbums;
	private int[] artistAlbumsCount;
	private int[][] albumTracks;
	private int[] albumTracksCount;

	private int[][] artistTracks;
	private int[] artistTracksCount;

	private String[] trackNames;
	private String[] trackUrls;

	/**
	 * Separate listener for playback players, so end-of-media advances the playlist while this
	 * object's own playerUpdate handles only metadata probes.
	 */
	private PlayerListener normalPlaybackPlayerListener = new NormalPlaybackPlayerListener(
			this);
	/**
	 * URLs of the last track query, kept in the same order as the titles it returned; playTrack
	 * numbers refer to positions in this array.
	 */
	private String[] playlist;
	private int currentTrack;
	/**
	 * When set, startPlaying and playNextTrack play the bundled MIDI tune instead of playlist
	 * entries; every track query clears it.
	 */
	private boolean isQuadrapopTheme;

	public PlayerInterface() {
		isPlaylistInitialised = false;
	}

	public void collectTracks() {
		// Resets all counts and tables so a rescan starts empty; trackInfo keeps its array and its
		// slots are overwritten as tracks are found again.
		trackCount = 0;
		if (trackInfo == null) {
			trackInfo = new String[MAX_TRACKS][];
		}
		artists = new String[MAX_ARTISTS];
		artistCount = 0;
		albums = new String[MAX_ALBUMS];
		albumCount = 0;
		artistAlbums = new int[MAX_ARTISTS][];
		artistAlbumsCount = new int[MAX_ARTISTS];
		albumTracks = new int[MAX_ALBUMS][];
		albumTracksCount = new int[MAX_ALBUMS];
		artistTracks = new int[MAX_ARTISTS][];
		artistTracksCount = new int[MAX_ARTISTS];
		trackNames = new String[MAX_TRACKS];
		trackUrls = new String[MAX_TRACKS];
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements()) {
			String root = (String) roots.nextElement();
			// Root names from FileSystemRegistry end with '/', so appending child names later
			// yields valid file URLs.
			String dirName = "file:///" + root;
			collectChildFiles(dirName);
		}
	}

	/**
	 * Recursive depth-first walk: entries from list() that end with '/' are directories, and only
	 * names ending in lowercase ".mp3" become tracks. An IOException stops this directory only,
	 * and the caller goes on with its next sibling.
	 */
	private void collectChildFiles(String dirUrl) {
		FileConnection dir = null;
		try {
			dir = (FileConnection) Connector.open(dirUrl);
			if (!dir.exists()) {
				return;
			}
			Enumeration children = dir.list();
			while (children.hasMoreElements()) {
				String childName = (String) children.nextElement();
				String childUrl = dirUrl + childName;
				if (childName.endsWith("/")) {
					collectChildFiles(childUrl);
				} else if (childName.endsWith(".mp3")) {
					collectTrack(childUrl);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (dir != null) {
				try {
					// Closed in finally so the connection is released on the early return for a
					// missing directory as well as on errors.
					dir.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void collectTrack(String url) {
		getMetaDataForMp3File(url);
		// Tracks are keyed by title, so a second file with the same title reuses the first index
		// and keeps the first URL. Its metadata then overwrites trackInfo for that index.
		int trackIndex = addTrack(currentTrackData[0], currentTrackData[1]);
		trackInfo[trackIndex] = currentTrackData;
		int artistIndex = addArtist(currentTrackData[3]);
		int albumIndex = addAlbum(currentTrackData[2]);
		addArtistsAlbum(artistIndex, albumIndex);
		addAlbumsTrack(albumIndex, trackIndex);
		addArtistsTrack(artistIndex, trackIndex);
	}

	/**
	 * Linear search over the first length slots; returns -1 when absent, which the add methods use
	 * to decide whether to append.
	 */
	private int indexOf(String[] array, int length, String element) {
		for (int i = 0; i < length; i++) {
			if (array[i].equals(element)) {
				return i;
			}
		}
		return -1;
	}

	private int indexOf(int[] array, int length, int element) {
		for (int i = 0; i < length; i++) {
			if (array[i] == element) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the existing index when the name is already known, otherwise appends it; for
	 * example, artists "A","B" then "A" again yields 0, 1, 0.
	 */
	private int addArtist(String name) {
		int index = getArtistIndex(name);
		if (index == -1) {
			index = artistCount;
			artists[artistCount] = name;
			artistCount++;
		}
		return index;
	}

	private int addAlbum(String name) {
		int index = indexOf(albums, albumCount, name);
		if (index == -1) {
			index = albumCount;
			albums[albumCount] = name;
			albumCount++;
		}
		return index;
	}

	/**
	 * The url is stored only when the title is new.
	 */
	private int addTrack(String url, String name) {
		int index = indexOf(trackNames, trackCount, name);
		if (index == -1) {
			index = trackCount;
			trackNames[trackCount] = name;
			trackUrls[trackCount] = url;
			trackCount++;
		}
		return index;
	}

	/**
	 * Each row is allocated on first use with room for MAX_ARTIST_ALBUMS entries and grows when
	 * full. An album already listed for the artist is not added again.
	 */
	private void addArtistsAlbum(int artistIndex, int albumIndex) {
		if (artistAlbums[artistIndex] == null) {
			artistAlbums[artistIndex] = new int[MAX_ARTIST_ALBUMS];
			artistAlbumsCount[artistIndex] = 0;
		}
		int[] hisAlbums = artistAlbums[artistIndex];
		if (indexOf(hisAlbums, artistAlbumsCount[artistIndex], albumIndex) == -1) {
			if (artistAlbumsCount[artistIndex] == hisAlbums.length) {
				hisAlbums = artistAlbums[artistIndex] = grow(hisAlbums);
			}
			hisAlbums[artistAlbumsCount[artistIndex]] = albumIndex;
			artistAlbumsCount[artistIndex]++;
		}
	}

	/**
	 * Same scheme as addArtistsAlbum, with rows of MAX_ALBUM_TRACKS that double when full, for
	 * example 50 to 100 slots.
	 */
	private void addAlbumsTrack(int albumIndex, int trackIndex) {
		if (albumTracks[albumIndex] == null) {
			albumTracks[albumIndex] = new int[MAX_ALBUM_TRACKS];
			albumTracksCount[albumIndex] = 0;
		}
		int[] itsTracks = albumTracks[albumIndex];
		if (indexOf(itsTracks, albumTracksCount[albumIndex], trackIndex) == -1) {
			if (albumTracksCount[albumIndex] == itsTracks.length) {
				itsTracks = albumTracks[albumIndex] = grow(itsTracks);
			}
			itsTracks[albumTracksCount[albumIndex]] = trackIndex;
			albumTracksCount[albumIndex]++;
		}
	}

	/**
	 * Returns a copy of a full row with twice the room.
	 */
	private int[] grow(int[] row) {
		int[] grown = new int[row.length * 2];
		System.arraycopy(row, 0, grown, 0, row.length);
		return grown;
	}

	/**
	 * Rows start at MAX_ARTIST_TRACKS slots and a track already listed for the artist is skipped.
	 */
	private void addArtistsTrack(int artistIndex, int trackIndex) {
		if (artistTracks[artistIndex] == null) {
			artistTracks[artistIndex] = new int[MAX_ARTIST_TRACKS];
			artistTracksCount[artistIndex] = 0;
		}
		int[] hisTracks = artistTracks[artistIndex];
		if (indexOf(hisTracks, artistTracksCount[artistIndex], trackIndex) == -1) {
			hisTracks[artistTracksCount[artistIndex]] = trackIndex;
			artistTracksCount[artistIndex]++;
		}
	}

	/**
	 * Fills currentTrackData with url, title, album, artist. Title defaults to the url and album
	 * and artist to "unknown", and they stay that way when the player or its MetaDataControl is
	 * unavailable or an exception occurs.
	 */
	private void getMetaDataForMp3File(String url) {
		currentTrackData = new String[4];
		currentTrackData[0] = url;
		currentTrackData[1] = url;
		currentTrackData[2] = "unknown";
		currentTrackData[3] = "unknown";

		// create a Player for our file
		Player p = null;
		try {
			p = Manager.createPlayer(url);
			// Registering this object means any STARTED event from the probe player runs
			// playerUpdate, which mutes it, reads metadata into the same currentTrackData and
			// stops it.
			p.addPlayerListener(this);
			p.prefetch();
			p.realize();
			MetaDataControl mc = (MetaDataControl) ((Controllable) p)
					.getControl("MetaDataControl");

			// get the metadata
			if (mc == null) {
				// no metadata for this player: the defaults stay
				return;
			}
			// get the metadata property keys/properties for this (MP3) file
			String[] keys = mc.getKeys();
			String value, key;
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];
				value = mc.getKeyValue(key);
				if (key.equals("title")) {
					currentTrackData[1] = value;
				} else if (key.equals("album")) {
					currentTrackData[2] = value;
				} else if (key.equals("artist") || key.equals("author")) {
					currentTrackData[3] = value;
				}

			}
			// Waits at most 50 ms, then deallocates whatever state was reached.
			waitForState(p, Player.PREFETCHED);// briefly wait for the prefetched state
			p.deallocate();// release the player's resources
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		} finally {
			// closing also drops the listener, on every path
			if (p != null) {
				// Closing in finally releases the probe player even when prefetch or the metadata
				// read throws.
				p.close();
			}
		}

	}

	/**
	 * Callback to receive information about current song
	 * 
	 * @see
	 * javax.microedition.media.PlayerListener#playerUpdate(javax.microedition
	 * .media.Player, java.lang.String, java.lang.Object)
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		// Only STARTED is handled; the player is muted first, and after the metadata is copied
		// into currentTrackData it is stopped.
		if (event.equals(PlayerListener.STARTED)) {
			// mute
			VolumeControl vc = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setMute(true);
			}
			// get the metadata
			MetaDataControl mc = (MetaDataControl) ((Controllable) player)
					.getControl("MetaDataControl");
			if (mc == null) {
				// no metadata for this player: the defaults stay
				return;
			}
			// get the metadata property keys/properties for this (MP3) file
			String[] keys = mc.getKeys();
			String value, key;
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];
				value = mc.getKeyValue(key);
				if (key.equals("title")) {
					currentTrackData[1] = value;
				} else if (key.equals("album")) {
					currentTrackData[2] = value;
				} else if (key.equals("artist") || key.equals("author")) {
					currentTrackData[3] = value;
				}

			}
			try {
				player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Busy-waits by yielding until the player reports the state or 50 ms pass, whichever comes
	 * first; it returns silently on timeout.
	 */
	private void waitForState(Player player, int state) {
		long time = System.currentTimeMillis() + 50;
		while (System.currentTimeMillis() < time && player.getState() != state) {
			Thread.yield();
		}
	}

	public String playTrack(int number) {
		// Guards against no track query having run yet and against numbers at or past the playlist
		// end.
		if (playlist == null || playlist.length <= number) {
			return "Number is wrong";
		}
		currentTrack = number;
		return startPlaying();
	}

	/**
	 * Returns "" on success or an error message; no exception escapes, including OutOfMemoryError.
	 */
	private String startPlaying() {
		try {
			// Releases the previous player before a new one is created, and closes it once the
			// new one is.
			Player previous = player;
			if (player != null) {
				player.deallocate();
			}
			if (isQuadrapopTheme) {
				// The theme tune is read from the application's own resources as MIDI, independent
				// of the playlist.
				InputStream is = getClass().getResourceAsStream(themeTune);
				player = Manager.createPlayer(is, "audio/midi");
			} else {
				String url = playlist[currentTrack];
				player = Manager.createPlayer(url);
			}
			if (previous != null) {
				previous.close();
			}
			// Attaching the playback listener makes end-of-media call playNextTrack, which chains
			// through the playlist.
			player.addPlayerListener(normalPlaybackPlayerListener);
			player.prefetch();
			player.realize();

			player.start();
			isPlaylistInitialised = true;
			return "";
		} catch (IOException e) {
			return "Cannot read file " + playlist[currentTrack] + " : "
					+ e.toString();
		} catch (MediaException e) {
			return "Cannot play " + playlist[currentTrack] + " : "
					+ e.toString();
		} catch (OutOfMemoryError e) {
			return e.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/*
	 * Returns the track data as an array: url, title, album, artist
	 */
	public String[] getInfo(String url) {
		getMetaDataForMp3File(url);
		return currentTrackData;
	}

	/**
	 * Player stop Returns "" if OK, else error message
	 * 
	 */
	public String stop() {
		// Rewinding to zero means a later pause() toggle resumes from the start, not from the stop
		// point.
		try {
			player.stop();
			player.setMediaTime(0);
			isPlaylistInitialised = false;
			return "";
		} catch (MediaException e) {
			e.printStackTrace();
			return "Cannot stop";
		}
	}

	/**
	 * Player pause/unpause Pause or unpause it.
	 * 
	 * @return "" if everything went ok, else error message
	 */
	public String pause() {
		try {
			// Toggles on the current state: a STARTED player is stopped, and any other state is
			// started.
			if (isPlaying()) {
				player.stop();
				return "";
			} else {
				player.start();
				return "";
			}
		} catch (MediaException e) {
			e.printStackTrace();
			return "Cannot pause";
		}
	}

	private boolean isPlaying() {
		if (player.getState() == Player.STARTED) {
			return true;
		} else {
			return false;
		}
	}

	public boolean getIsPlaylistInitialised() {
		return isPlaylistInitialised;
	}

	public boolean isTrackPlaying() {
		return isPlaying();
	}

	/*
	 * Get the list of artists, sorted Returns artists in the following
	 * format: artist1|artist2|artist3
	 */
	public String getArtists() {
		return getArtists(0, artistCount);
	}

	public String getArtists(int startIndex, int count) {
		// Clips the requested window to what exists; for example, 10 artists with startIndex 8 and
		// count 5 gives n = 2.
		int n = Math.min(artistCount - startIndex, count);
		String[] returnedArtists = new String[n];
		for (int i = 0; i < n; i++) {
			returnedArtists[i] = artists[i + startIndex];
		}
		// Only the selected window is sorted, so paging returns each page sorted internally rather
		// than slices of one sorted list.
		quickSort(returnedArtists, 0, n - 1);
		return toReturnedList(returnedArtists);
	}

	private String toReturnedList(String[] a) {
		int maxLength = 10000;
		StringBuffer result = new StringBuffer(maxLength);
		for (int i = 0; i < a.length; i++) {
			// The separator goes before every element except the first; an empty array yields "".
			if (result.length() > 0) {
				result.append("|");
			}
			result.append(a[i]);
		}
		return result.toString();
	}

	public int getArtistCount() {
		return artistCount;
	}

	/*
	 * Get the list of all albums, sorted Returns albums in the following
	 * format: album1|album2|album3
	 */
	public String getAlbums() {
		return getAlbums(0, albumCount);
	}

	/*
	 * Get the list of artists' albums, sorted Returns albums in the following
	 * format: album1|album2|album3
	 */
	public String getAlbums(String artist) {
		// An unknown artist falls back to the list of all albums rather than an empty result.
		int artistIndex = getArtistIndex(artist);
		if (artistIndex == -1) {
			return getAlbums();
		}
		return getAlbums(artist, 0, artistAlbumsCount[artistIndex]);
	}

	/*
	 * Get the list of all albums, sorted, limited by startIndex and count.
	 * Returns albums in the following format: album1|album2|album3
	 */
	public String getAlbums(int startIndex, int count) {
		int n = Math.min(albumCount - startIndex, count);
		String[] returned = new String[n];
		for (int i = 0; i < n; i++) {
			returned[i] = albums[i + startIndex];
		}
		quickSort(returned, 0, n - 1);
		return toReturnedList(returned);
	}

	/*
	 * Get the list of artist's albums, sorted, limited by startIndex and count.
	 * Returns albums in the following format: album1|album2|album3
	 */
	public String getAlbums(String artist, int startIndex, int count) {
		int artistIndex = getArtistIndex(artist);
		if (artistIndex == -1) {
			return getAlbums();
		}
		int n = Math.min(artistAlbumsCount[artistIndex] - startIndex, count);
		String[] returned = new String[n];
		for (int i = 0; i < n; i++) {
			// Rows store album indexes in discovery order, which are turned into names here before
			// sorting.
			returned[i] = albums[artistAlbums[artistIndex][i + startIndex]];
		}
		quickSort(returned, 0, n - 1);
		return toReturnedList(returned);
	}

	public int getAlbumCount() {
		return albumCount;
	}

	public int getAlbumCount(String artist) {
		int artistIndex = getArtistIndex(artist);
		if (artistIndex == -1) {
			return 0;
		}
		return artistAlbumsCount[artistIndex];
	}

	private int getArtistIndex(String artist) {
		return indexOf(artists, artistCount, artist);
	}

	private int getAlbumIndex(String album) {
		return indexOf(albums, albumCount, album);
	}

	/*
	 * Get the count of all tracks. Returns the count
	 */
	public int getTrackCount() {
		return trackCount;
	}

	/*
	 * Get the list of all tracks. Returns track infos in the following format:
	 * Title1|Title2|Title3
	 */
	public String getTracks() {
		return getTracks(0, trackCount);
	}

	public String getTracks(int startIndex, int count) {
		isQuadrapopTheme = false;
		int n = Math.min(trackCount - startIndex, count);
		String[] returned = new String[n];
		// Replaces the playlist, so playTrack numbers now refer to positions in this result.
		playlist = new String[n];
		for (int i = 0; i < n; i++) {
			returned[i] = trackNames[i + startIndex];
			playlist[i] = trackUrls[i + startIndex];
		}
		// Sorts titles and mirrors every swap into playlist, so playlist[i] stays the URL of
		// returned[i].
		sortArrayAndPlaylist(returned, n);
		return toReturnedList(returned);
	}

	/*
	 * Get the list of tracks of a given album. Returns track infos in the
	 * following format: Title1|Title2|Title3
	 */
	public String getTracksByAlbum(String album) {
		// MAX_TRACKS serves as an upper bound on count; the Math.min below clips it to the album's
		// real size.
		return getTracksByAlbum(album, 0, MAX_TRACKS);
	}

	public String getTracksByAlbum(String album, int startIndex, int count) {
		isQuadrapopTheme = false;
		int albumIndex = getAlbumIndex(album);
		// An unknown album falls back to all tracks, which also resets the playlist to every
		// track.
		if (albumIndex == -1) {
			return getTracks();
		}
		int n = Math.min(albumTracksCount[albumIndex] - startIndex, count);
		String[] returned = new String[n];
		playlist = new String[n];
		for (int i = 0; i < n; i++) {
			returned[i] = trackNames[albumTracks[albumIndex][i + startIndex]];
			playlist[i] = trackUrls[albumTracks[albumIndex][i + startIndex]];
		}
		sortArrayAndPlaylist(returned, n);
		return toReturnedList(returned);
	}

	/*
	 * Get the list of tracks of a given artist. Returns track infos in the
	 * following format: Title1|Title2|Title3
	 */
	public String getTracksByArtist(String artist) {
		return getTracksByArtist(artist, 0, MAX_TRACKS);
	}

	public String getTracksByArtist(String artist, int startIndex, int count) {
		isQuadrapopTheme = false;
		int artistIndex = getArtistIndex(artist);
		if (artistIndex == -1) {
			return getTracks();
		}
		int n = Math.min(artistTracksCount[artistIndex] - startIndex, count);
		String[] returned = new String[n];
		playlist = new String[n];
		for (int i = 0; i < n; i++) {
			returned[i] = trackNames[artistTracks[artistIndex][i + startIndex]];
			playlist[i] = trackUrls[artistTracks[artistIndex][i + startIndex]];
		}
		sortArrayAndPlaylist(returned, n);
		return toReturnedList(returned);
	}

	/**
	 * quickSortWithCustomSwap swaps playlist at the same positions as first, so both arrays must
	 * be the same length and aligned.
	 */
	private void sortArrayAndPlaylist(String[] first, int n) {
		quickSortWithCustomSwap(first, 0, n - 1);
	}

	public int getPlaylistLength() {
		return playlist.length;
	}

	public String getPlaylistUrls() {
		return toReturnedList(playlist);
	}

	/**
	 * Called by NormalPlaybackPlayerListener at end of media. In theme mode the tune restarts, so
	 * it loops; otherwise it advances one entry and clears isPlaylistInitialised after the last.
	 */
	public void playNextTrack() {
		player.deallocate();
		if (isQuadrapopTheme) {
			startPlaying();
		} else {
			currentTrack++;
			if (currentTrack < playlist.length) {
				startPlaying();
			} else {
				isPlaylistInitialised = false;
			}
		}

	}

	/**
	 * In-place quicksort where m follows the pivot element as it is swapped. Each pass moves l
	 * right past values not above the pivot and r left past values not below it, then swaps. When
	 * the loop ends the pivot sits at m with smaller values left and larger right. For example,
	 * [c,a,b] becomes [a,c,b] then [a,b,c].
	 */
	private void quickSort(String[] v, int l, int r) {
		if (l >= r) {
			return;
		}
		int l1 = l;
		int r1 = r;
		int m = (r + l) / 2;

		while (l < r) {
			while (isRightOrder(v[l], v[m]) && (l < m)) {
				l++;
			}
			while ((r > m) && isRightOrder(v[m], v[r])) {
				r--;
			}
			String tmp = v[l];
			// swap
			v[l] = v[r];
			v[r] = tmp;
			// If the pivot itself was swapped, m moves to its new slot so later comparisons still
			// use the pivot value.
			if (l == m) {
				m = r;
			} else if (r == m) {
				m = l;
			}
		}
		quickSort(v, l1, m - 1);
		quickSort(v, m + 1, r1);
	}

	/**
	 * Ties count as ordered, so equal strings are never swapped apart; compareTo orders by UTF-16
	 * code unit, so uppercase sorts before lowercase.
	 */
	private boolean isRightOrder(String s1, String s2) {
		if (s1.compareTo(s2) <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same algorithm as quickSort; the only difference is the customSwap call that keeps playlist
	 * aligned with v.
	 */
	private void quickSortWithCustomSwap(String[] v, int l, int r) {
		if (l >= r) {
			return;
		}
		int l1 = l;
		int r1 = r;
		int m = (r + l) / 2;

		while (l < r) {
			while (isRightOrder(v[l], v[m]) && (l < m)) {
				l++;
			}
			while ((r > m) && isRightOrder(v[m], v[r])) {
				r--;
			}
			String tmp = v[l];
			// swap
			v[l] = v[r];
			v[r] = tmp;
			customSwap(l, r);
			if (l == m) {
				m = r;
			} else if (r == m) {
				m = l;
			}
		}
		quickSortWithCustomSwap(v, l1, m - 1);
		quickSortWithCustomSwap(v, m + 1, r1);
	}

	private void customSwap(int l, int r) {
		String tmp = playlist[l];
		playlist[l] = playlist[r];
		playlist[r] = tmp;
	}

	/**
	 * Sets theme mode before startPlaying, which then ignores the playlist and currentTrack.
	 */
	public void playQuadrapop() {
		isQuadrapopTheme = true;
		startPlaying();
	}

	/**
	 * Only stored and returned here; nothing else in this class reads it.
	 */
	public void setTrackSleeping(boolean sleeping) {
		isTrackSleeping = sleeping;

	}

	public boolean getTrackSleeping() {
		return isTrackSleeping;
	}

}
