/*
 * Loads images on demand for animations. Every image path is registered first, along with a hash
 * of its bare file name. loadAnimation then reads an animation file, maps each frame's hash to a
 * registered index and marks that image, and loadImages creates only the marked images. updateAll
 * advances each loaded animation once per call.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

	private static Vector paths = new Vector(); // image file paths
	private static Vector hashes = new Vector(); // image name hashes
	public static Vector images = new Vector(); // loaded images
	private static boolean[] loaded;
	private static int count = 0;
	private static ResourceLoader instance = new ResourceLoader();

	private ResourceLoader() {
	}

	/**
	 * For example, "/gfx/hero.png" is hashed as "hero"; paths, hashes and images share one index.
	 */
	public static final void registerImage(String s) {
		paths.addElement(s);
		String s1 = s
				.substring(s.lastIndexOf('/') + 1, s.lastIndexOf('.'));
		Integer integer = new Integer(hashName(s1));
		hashes.addElement(integer);
		images.addElement(null);
		count++;
		// Rebuilt on every registration, clearing all flags, so register images before loading
		// animations.
		loaded = new boolean[count];
	}

	public static Vector animations = new Vector();
	public static Vector loadedAnimations = new Vector();
	public static int copyCount = 0;

	/**
	 * File layout, little-endian: 9 skipped bytes, then width, height, x offset, y offset and a
	 * frame count, then for each frame one byte and a 4-byte name hash; the rest of the stream
	 * goes to Animation. Any exception is printed and the method returns null.
	 */
	public static final Animation loadAnimation(String s) {
		try {
			InputStream inputstream = instance.getClass()
					.getResourceAsStream(s);
			byte[] buf = new byte[512];
			// DataInputStream adds no buffering, so each new wrapper takes exactly the bytes asked
			// for from the shared stream.
			new DataInputStream(inputstream).readFully(buf, 0, 9);
			short width = readShort(inputstream);
			short height = readShort(inputstream);
			short xOffset = readShort(inputstream);
			short yOffset = readShort(inputstream);
			byte[][] frameDefs = new byte[readShort(inputstream)][];
			for (int i = 0; i < frameDefs.length; i++) {
				frameDefs[i] = new byte[2];
				inputstream.read(frameDefs[i], 0, 1);
				Integer integer1 = new Integer(readInt(inputstream));
				// A hash that was never registered gives -1, which throws on the next line, so the
				// method returns null.
				int idx = hashes.indexOf(integer1);
				loaded[idx] = true;
				frameDefs[i][1] = (byte) idx;
			}

			Animation animation = new Animation(frameDefs, inputstream, width,
					height, xOffset, yOffset);
			inputstream.close();
			animations.addElement(animation);
			loadedAnimations.addElement(animation);
			return animation;
		} catch (Exception exception) {
			System.out.println("555555555~~~~bad lack " + s);
			System.out.println(exception);
			return null;
		}
	}

	/**
	 * Any exception restarts the pass from index 0 and recreates every marked image, until one
	 * full pass succeeds.
	 */
	public static final void loadImages() {
		boolean flag = false;
		while (!flag) // retry until success
		{
			try {
				for (int k = 0; k < count; k++) {
					if (loaded[k]) {
						images.setElementAt(
								Image.createImage((String) paths
										.elementAt(k)), k);
					}

				}

				flag = true;
			} catch (Exception exception) {
				flag = false;
			}
		}
	}

	/**
	 * loadAnimation adds each animation to both vectors; the second loop skips those, so each
	 * animation advances once per call.
	 */
	public static final void updateAll() {
		for (int i = 0; i < loadedAnimations.size(); i++) {
			((Animation) loadedAnimations.elementAt(i)).advance();
		}
		for (int i = 0; i < animations.size(); i++) {
			if (!loadedAnimations.contains(animations.elementAt(i)))
				((Animation) animations.elementAt(i)).advance();
		}
	}

	/**
	 * Computes result * 33 + char, wrapping on overflow. For example, "ab" gives 97, then 97 * 33
	 * + 98 = 3299.
	 */
	public static final int hashName(String s) {
		int result = 0;
		for (int k = 0; k < s.length(); k++) {
			result = (result << 5) + result + (s.charAt(k) & 0xffff);
		}

		return result;
	}

	/**
	 * Reads the low byte first, so bytes 0x34, 0x12 give 0x1234; bytes that are not read stay 0.
	 */
	public static final short readShort(InputStream read) {
		byte buf[] = new byte[2];
		try {
			new DataInputStream(read).readFully(buf, 0, 2);
		} catch (Exception exception) {
		}
		return (short) ((buf[1] << 8) & 0xff00 | buf[0] & 0xff);
	}

	public static final int readInt(InputStream read) {
		byte buf[] = new byte[4];
		try {
			new DataInputStream(read).readFully(buf, 0, 4);
		} catch (Exception exception) {
		}
		return (buf[3] << 24) & 0xff000000 | (buf[2] << 16) & 0xff0000
				| (buf[1] << 8) & 0xff00 | buf[0] & 0xff;
	}
}
