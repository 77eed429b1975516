/*
 * Stand-in Player for every media type, made by the stand-in Manager. This machine has no sound
 * device, so nothing is heard, but the player does a player's work: it keeps its states with their
 * legal moves and a clock that runs in real time while started, and tells its listeners STARTED,
 * STOPPED, END_OF_MEDIA and CLOSED on a thread of its own. The media's length is read from the
 * media: MP3 through mp3agic, WAV through AudioSystem, MIDI through MidiSystem. Its
 * MetaDataControl gives an MP3 file's ID3 tags.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.MetaDataControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

final class SilentPlayer implements Player, MetaDataControl, Runnable {
	private final String type;
	/** Length of the media in microseconds. */
	private final long duration;
	private final Vector keys = new Vector();
	private final Vector values = new Vector();
	private final Vector listeners = new Vector();
	/** Events waiting for the worker, each {name, data}. */
	private Vector events = new Vector();
	private Thread worker;
	private int state = UNREALIZED;
	private int loopCount = 1;
	private int loopsLeft = 1;
	/** Media time in microseconds when last started, stopped or set. */
	private long position;
	private long startedAt;

	SilentPlayer(InputStream stream, String type) throws IOException, MediaException {
		this.type = type;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = stream.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		stream.close();
		byte[] media = bytes.toByteArray();
		try {
			if (type.equals("audio/mpeg")) {
				duration = readMp3(media);
			} else if (type.equals("audio/midi")) {
				duration = MidiSystem.getSequence(new ByteArrayInputStream(media)).getMicrosecondLength();
			} else {
				AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(media));
				duration = (long) (audio.getFrameLength() * 1000000.0 / audio.getFormat().getFrameRate());
			}
		} catch (Exception e) {
			throw new MediaException("cannot read " + type + ": " + e);
		}
	}

	/**
	 * mp3agic reads files only, so the media goes through a temporary one.
	 */
	private long readMp3(byte[] media) throws Exception {
		File file = File.createTempFile("media", ".mp3");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(media);
			out.close();
			Mp3File mp3 = new Mp3File(file);
			ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
			if (tag != null) {
				addKey("title", tag.getTitle());
				addKey("artist", tag.getArtist());
				addKey("album", tag.getAlbum());
			}
			return mp3.getLengthInMilliseconds() * 1000;
		} finally {
			file.delete();
		}
	}

	private void addKey(String key, String value) {
		if (value != null && value.length() > 0) {
			keys.addElement(key);
			values.addElement(value);
		}
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	private long now() {
		if (state != STARTED) {
			return position;
		}
		return Math.min(duration, position + (System.currentTimeMillis() - startedAt) * 1000);
	}

	/**
	 * Queues an event for the worker, which is started while there is work.
	 */
	private void post(String event, Object data) {
		events.addElement(new Object[] {event, data});
		wake();
	}

	private void wake() {
		if (worker == null) {
			worker = new Thread(this);
			worker.setDaemon(true);
			worker.start();
		}
		notifyAll();
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	/**
	 * A player at the end of its media starts again from the beginning.
	 */
	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED) {
			return;
		}
		if (position >= duration) {
			position = 0;
		}
		startedAt = System.currentTimeMillis();
		state = STARTED;
		post(PlayerListener.STARTED, new Long(position));
	}

	public synchronized void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			position = now();
			state = PREFETCHED;
			post(PlayerListener.STOPPED, new Long(position));
		}
	}

	public synchronized void deallocate() {
		checkOpen();
		if (state == STARTED) {
			position = now();
			post(PlayerListener.STOPPED, new Long(position));
		}
		if (state >= PREFETCHED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state != CLOSED) {
			state = CLOSED;
			post(PlayerListener.CLOSED, null);
		}
	}

	public synchronized long setMediaTime(long time) throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("unrealized");
		}
		position = Math.max(0, Math.min(duration, time));
		startedAt = System.currentTimeMillis();
		wake();
		return position;
	}

	public synchronized long getMediaTime() {
		return now();
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	/**
	 * -1 loops for ever.
	 */
	public synchronized void setLoopCount(int count) {
		checkOpen();
		if (state == STARTED) {
			throw new IllegalStateException("started");
		}
		if (count == 0) {
			throw new IllegalArgumentException("loop count 0");
		}
		loopCount = count;
		loopsLeft = count;
	}

	public synchronized void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public synchronized void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] {this};
	}

	public Control getControl(String name) {
		return name.equals("MetaDataControl") || name.equals("javax.microedition.media.control.MetaDataControl") ? this
				: null;
	}

	public String[] getKeys() {
		String[] result = new String[keys.size()];
		keys.copyInto(result);
		return result;
	}

	public String getKeyValue(String key) {
		int index = keys.indexOf(key);
		return index == -1 ? null : (String) values.elementAt(index);
	}

	/**
	 * Each end of the media is told; the media starts again while loops are left.
	 */
	private void endOfMedia() {
		position = duration;
		post(PlayerListener.END_OF_MEDIA, new Long(duration));
		if (loopsLeft == -1 || --loopsLeft > 0) {
			position = 0;
			startedAt = System.currentTimeMillis();
			post(PlayerListener.STARTED, new Long(0));
		} else {
			loopsLeft = loopCount;
			state = PREFETCHED;
		}
	}

	/**
	 * The worker: waits for the end of the media while started and tells the listeners each event,
	 * in order and outside the lock. It ends when nothing is left to do.
	 */
	public void run() {
		while (true) {
			Vector batch;
			Vector targets;
			synchronized (this) {
				while (events.isEmpty()) {
					if (state != STARTED) {
						worker = null;
						return;
					}
					long left = duration - now();
					if (left > 0) {
						try {
							wait((left + 999) / 1000);
						} catch (InterruptedException e) {
						}
					} else {
						endOfMedia();
					}
				}
				batch = events;
				events = new Vector();
				targets = (Vector) listeners.clone();
			}
			for (int i = 0; i < batch.size(); i++) {
				Object[] event = (Object[]) batch.elementAt(i);
				for (int j = 0; j < targets.size(); j++) {
					try {
						((PlayerListener) targets.elementAt(j)).playerUpdate(this, (String) event[0], event[1]);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
