import java.io.File;
import java.io.FileOutputStream;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

/**
 * Writes silent MP3 files for the player's tests: MPEG frames of 417 bytes (header FF FB 90 00,
 * 128 kbit/s at 44.1 kHz, about 26 ms each) under an ID3 tag that mp3agic writes.
 */
final class Mp3s {
	/**
	 * With a null title the file gets no tag.
	 */
	static void write(File file, int frames, String title, String artist, String album) throws Exception {
		file.getParentFile().mkdirs();
		File raw = title == null ? file : File.createTempFile("raw", ".mp3");
		FileOutputStream out = new FileOutputStream(raw);
		for (int i = 0; i < frames; i++) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			out.write(frame);
		}
		out.close();
		if (title != null) {
			Mp3File mp3 = new Mp3File(raw);
			ID3v24Tag tag = new ID3v24Tag();
			tag.setTitle(title);
			tag.setArtist(artist);
			tag.setAlbum(album);
			mp3.setId3v2Tag(tag);
			mp3.save(file.getPath());
			raw.delete();
		}
	}
}
