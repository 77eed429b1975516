/*
 * Writes the blank placeholder art and sound beside itself: flat-colour images, silent sounds and
 * an empty movie. Run from the checkout: java src/main/resources/MakePlaceholders.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MakePlaceholders {
	/**
	 * The path is relative to the working directory, so the generator has to run from the checkout
	 * root.
	 */
	static final String DIR = "src/main/resources/";
	/**
	 * The five block colours as 0xRRGGBB; slots 17 to 21 each use one, and the -1 slot uses all
	 * five.
	 */
	static final int[] KINDS = {0xD03030, 0x30B040, 0x3060E0, 0xE0D030, 0xA040C0};

	/** Per slot: width, height, colour, alpha (255 opaque, 0 transparent), file (1 or 2, 0 none). */
	static final int[][] SLOTS = {
		{240, 320, 0x102040, 255, 1}, {150, 24, 0xFFFFFF, 255, 1}, {384, 16, 0xF09020, 255, 2},
		{36, 12, 0xA0D0F0, 255, 2}, {30, 30, 0xC0C0C0, 255, 2}, {240, 30, 0xF0F0F0, 255, 2},
		{120, 30, 0xFFE080, 255, 2}, {8, 8, 0x000000, 0, 1}, {24, 48, 0x806040, 255, 1},
		{6, 6, 0x806040, 255, 1}, {240, 3, 0x806040, 255, 1}, {3, 320, 0x806040, 255, 1},
		{240, 320, 0x70A8A8, 255, 2}, {180, 4, 0x000000, 96, 2}, {3, 300, 0x806040, 255, 2},
		{3, 300, 0x806040, 255, 2}, {180, 300, 0x000000, 0, 2}, {960, 30, KINDS[0], 255, 2},
		{960, 30, KINDS[1], 255, 2}, {960, 30, KINDS[2], 255, 2}, {960, 30, KINDS[3], 255, 2},
		{960, 30, KINDS[4], 255, 2}, {450, 150, 0x000000, 0, 2}, {160, 60, 0x3080C0, 255, 1},
		{120, 24, -1, 255, 2}, {90, 12, 0xFFFFFF, 255, 2}, {70, 12, 0xFFFFFF, 255, 2},
		{200, 120, 0x60A0D0, 255, 1}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
	};

	public static void main(String[] args) throws Exception {
		for (int file = 1; file <= 2; file++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int[] slot : SLOTS) {
				// Both files get one short per slot in the same order, 1 when the slot belongs to
				// this file and 0 otherwise, so slot positions line up across the two files; the
				// two all-zero slots only ever write 0.
				out.writeShort(slot[4] == file ? 1 : 0);
				if (slot[4] == file) {
					BufferedImage image = new BufferedImage(slot[0], slot[1], BufferedImage.TYPE_INT_RGB);
					for (int x = 0; x < slot[0]; x++) {
						// The next-pair preview holds one cell in each block colour.
						int colour = slot[2] == -1 ? KINDS[x / 24] : slot[2];
						for (int y = 0; y < slot[1]; y++) {
							image.setRGB(x, y, colour);
						}
					}
					writeBlock(out, png(image));
					if (slot[3] == 255) {
						// A zero length stands for an empty mask block, meaning the image is fully
						// opaque.
						out.writeShort(0);
					} else {
						// The mask's red channel becomes the alpha channel.
						BufferedImage mask = new BufferedImage(slot[0], slot[1], BufferedImage.TYPE_INT_RGB);
						for (int x = 0; x < slot[0]; x++) {
							for (int y = 0; y < slot[1]; y++) {
								// The alpha value goes into the red channel, so alpha 96 paints
								// 0x600000 and alpha 0 paints black.
								mask.setRGB(x, y, slot[3] << 16);
							}
						}
						writeBlock(out, png(mask));
					}
				}
			}
			write(file == 1 ? "images.bin" : "images2.bin", bytes.toByteArray());
		}

		ByteArrayOutputStream sounds = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(sounds);
		// Four silent 250 ms effects come first, then the 4- and 6-second MIDI files, all as
		// length-prefixed blocks.
		for (int i = 0; i < 4; i++) {
			writeBlock(out, wav(250));
		}
		writeBlock(out, midi(4));
		writeBlock(out, midi(6));
		write("sound.bin", sounds.toByteArray());
		// The sounds folder must exist before the file is written into it.
		new File(DIR + "sounds").mkdirs();
		write("sounds/ingame_music.mid", midi(3));

		// An empty movie: header, a 240x320 stage in twips, 12 frames a second, one frame, then
		// ShowFrame and End.
		ByteArrayOutputStream swf = new ByteArrayOutputStream();
		DataOutputStream movie = new DataOutputStream(swf);
		movie.writeBytes("FWS");
		// SWF version 8, then the file length 24 little-endian: 8 header bytes, 8 rectangle bytes,
		// 2 bytes of frame rate, 2 of frame count and 4 of tags.
		movie.writeByte(8);
		movie.writeInt(Integer.reverseBytes(24));
		// The rectangle packs a 5-bit field width of 14, then xmin 0, xmax 4800 (240 × 20 twips),
		// ymin 0 and ymax 6400 (320 × 20 twips); that is 5 + 4 × 14 = 61 bits, padded to 64 by the
		// shift of 3.
		movie.writeLong(((((14L << 14) << 14 | 4800) << 14) << 14 | 6400) << 3);
		// The frame rate is 8.8 fixed point, so 12 << 8 is 12.0 frames a second.
		movie.writeShort(Short.reverseBytes((short) (12 << 8)));
		movie.writeShort(Short.reverseBytes((short) 1));
		// The bytes 40 00 00 00 are a ShowFrame tag (code 1, length 0, little-endian) followed by
		// the End tag.
		movie.writeInt(0x40000000);
		write("quadrapop.swf", swf.toByteArray());
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** Silence, 16-bit mono at 8 kHz. */
	static byte[] wav(int millis) throws IOException {
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// At 8000 frames a second there are 8 per millisecond, so 250 ms gives 2000 frames, or
		// 4000 zero bytes at 2 bytes per mono frame.
		int frames = 8 * millis;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames),
				AudioFileFormat.Type.WAVE, bytes);
		return bytes.toByteArray();
	}

	/** A MIDI file with no notes that lasts the given seconds at the default 120 beats a minute. */
	static byte[] midi(int seconds) throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 96);
		// At 96 ticks per quarter note and 120 beats a minute a second lasts 192 ticks; the empty
		// text event placed at seconds × 192 sets the track's length.
		sequence.createTrack().add(new MidiEvent(new MetaMessage(1, new byte[0], 0), seconds * 192L));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 0, bytes);
		return bytes.toByteArray();
	}

	static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
		// The length is written as a short, so a block must stay below 65536 bytes to be read
		// back.
		out.writeShort(block.length);
		out.write(block);
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(DIR + name);
		out.write(data);
		out.close();
	}
}
