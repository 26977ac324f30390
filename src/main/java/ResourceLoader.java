import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

	private static Vector pendingPaths = new Vector(); // image file paths
	private static Vector hashes = new Vector(); // image name hashes
	public static Vector images = new Vector(); // loaded images
	private static boolean[] loaded;
	private static int count = 0;
	private static ResourceLoader instance = new ResourceLoader();

	private ResourceLoader() {
	}

	/**
	 * The key is the hash of the file name without folder or extension, so "/img/hero.png" hashes
	 * "hero".
	 */
	public static final void registerImage(String s) {
		pendingPaths.addElement(s);
		String s1 = s
				.substring(s.lastIndexOf('/') + 1, s.lastIndexOf('.'));
		Integer integer = new Integer(hashName(s1));
		hashes.addElement(integer);
		images.addElement((Image) null);
		count++;
		// Rebuilt on every registration, clearing all flags, so register images before loading
		// levels.
		loaded = new boolean[count];
	}

	public static Vector levels = new Vector();
	public static Vector loadedLevels = new Vector();
	public static int loadedCount = 0;

	public static final Animation loadLevel(String s) {
		try {
			InputStream inputstream = instance.getClass()
					.getResourceAsStream(s);
			byte[] buf = new byte[512];
			// Skips 9 bytes, then reads five little-endian shorts: width, height, x and y offsets,
			// frame count.
			new DataInputStream(inputstream).readFully(buf, 0, 9);
			Short short1 = new Short(readShort(inputstream));
			Short short2 = new Short(readShort(inputstream));
			Short short3 = new Short(readShort(inputstream));
			Short short4 = new Short(readShort(inputstream));
			Short short5 = new Short(readShort(inputstream));
			short width = short1.shortValue();
			short height = short2.shortValue();
			short xOffset = short3.shortValue();
			short yOffset = short4.shortValue();
			byte[][] frameDefs = new byte[short5.shortValue()][];
			for (int i = 0; i < frameDefs.length; i++) {
				frameDefs[i] = new byte[2];
				inputstream.read(frameDefs[i], 0, 1);
				Integer integer1 = new Integer(readInt(inputstream));
				// An unregistered hash gives -1, the write throws, and the method returns null.
				int idx = hashes.indexOf(integer1);
				loaded[idx] = true;
				frameDefs[i][1] = (byte) idx;
			}

			Animation animation = new Animation(frameDefs, inputstream, width,
					height, xOffset, yOffset);
			inputstream.close();
			levels.addElement(animation);
			loadedLevels.addElement(animation);
			return animation;
		} catch (Exception exception) {
			System.out.println("555555555~~~~bad lack " + s);
			System.out.println(exception);
			return null;
		}
	}

	public static final void loadImages() {
		boolean flag = false;
		while (!flag) // retry until success
		{
			try {
				// Any exception restarts the whole pass, so a path that never loads keeps this
				// loop running.
				for (int k = 0; k < count; k++) {
					if (loaded[k]) {
						images.setElementAt(
								Image.createImage((String) pendingPaths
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
	 * loadLevel adds each animation to both vectors; the second loop skips those, so each
	 * animation advances once per call.
	 */
	public static final void updateAll() {
		for (int i = 0; i < loadedLevels.size(); i++) {
			((Animation) loadedLevels.elementAt(i)).advance();
		}
		for (int i = 0; i < levels.size(); i++) {
			if (!loadedLevels.contains(levels.elementAt(i)))
				((Animation) levels.elementAt(i)).advance();
		}
	}

	/**
	 * result * 33 + char with int wraparound; "ab" gives 97, then 97 * 33 + 98 = 3299.
	 */
	public static final int hashName(String s) {
		int result = 0;
		for (int k = 0; k < s.length(); k++) {
			result = (result << 5) + result + (s.charAt(k) & 0xffff);
		}

		return result;
	}

	/**
	 * Little-endian; bytes 0x34, 0x12 give 0x1234. A failed read leaves zeros.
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
