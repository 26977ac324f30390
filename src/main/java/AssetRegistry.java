import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Maps image file names to hashes. It loads only images referenced by a loaded animation.
 */
public final class AssetRegistry {
	private static Vector names = new Vector();

	private static Vector ids = new Vector();

	public static Vector images = new Vector();

	private static boolean[] loaded;

	private static int count = 0;

	private static AssetRegistry instance = new AssetRegistry();

	public static Vector animations = new Vector();

	public static Vector loadedAnimations = new Vector();

	public static int nextIndex = 0;

	private AssetRegistry() {
	}

	/**
	 * Registration order is the index. The name is taken between the last '/' and the last '.', so
	 * "/img/a.png" hashes "a". The loaded flags are recreated here, so register everything before
	 * loadAnimation.
	 */
	public static final void registerImage(String path) {

		names.addElement(path);
		int from = path.lastIndexOf('/') + 1;
		int to = path.lastIndexOf('.');
		String name = path.substring(from, to);
		Integer hash = new Integer(hashName(name));
		ids.addElement(hash);
		images.addElement(null);
		++count;
		loaded = new boolean[count];
	}

	/**
	 * Skips 9 bytes, then reads four shorts for Animation and an entry count. Each entry is one byte
	 * and a 32-bit hash. An unregistered hash gives index -1, which throws and returns null.
	 */
	public static final Animation loadAnimation(String path) {

		try {

			InputStream in = instance.getClass().getResourceAsStream(path);

			byte[] temp = new byte[512];
			new DataInputStream(in).readFully(temp, 0, 9);

			short f1 = readShort(in);
			short f2 = readShort(in);
			short f3 = readShort(in);
			short f4 = readShort(in);
			short entryCount = readShort(in);
			byte[][] entries = new byte[entryCount][];
			for (int i = 0; i < entryCount; ++i) {
				entries[i] = new byte[2];
				in.read(entries[i], 0, 1);
				Integer ref = new Integer(readInt(in));
				int idx = ids.indexOf(ref);
				loaded[idx] = true;
				entries[i][1] = (byte) idx;
			}
			Animation animation = new Animation(entries, in, f1, f2, f3, f4);
			in.close();
			animations.addElement(animation);
			loadedAnimations.addElement(animation);
			return animation;
		}

		catch (Exception e) {
			System.out.println("555555555~~~~bad");

			System.out.println(e);
		}
		return null;
	}

	public static final void loadImages() {
		for (int i = 0; i < count; ++i) {
			if (loaded[i]) {
				try {
					images.setElementAt(Image.createImage((String) names
							.elementAt(i)), i);
				} catch (Exception e) {
					System.out.println("mei tu pian a !!!");
				}
			}
		}
	}

	/**
	 * An animation from loadAnimation sits in both vectors; the second loop skips those, so each one
	 * updates once per call.
	 */
	public static final void updateAnimations() {
		for (int i = 0; i < loadedAnimations.size(); ++i) {
			((Animation) loadedAnimations.elementAt(i)).advance();
		}
		for (int i = 0; i < animations.size(); ++i) {
			if (!loadedAnimations.contains(animations.elementAt(i)))
				((Animation) animations.elementAt(i)).advance();
		}
	}

	/**
	 * Computes hash * 33 + char with int wraparound. Example: "ab" = 97 * 33 + 98 = 3299.
	 */
	public static final int hashName(String name) {
		int hash = 0;
		for (int i = 0; i < name.length(); ++i) {
			hash = (hash << 5) + hash + (name.charAt(i) & 0xFFFF);
		}
		return hash;
	}

	/**
	 * Little-endian. Bytes 0x34, 0x12 give 0x1234. Unread bytes stay 0.
	 */
	public static final short readShort(InputStream in) {
		byte[] buf = new byte[2];
		try {
			new DataInputStream(in).readFully(buf, 0, 2);
		} catch (Exception e) {
		}
		return (short) ((buf[1] << 8 & 0xFF00) + (buf[0] & 0xFF));
	}

	public static final int readInt(InputStream in) {
		byte[] buf = new byte[4];
		try {
			new DataInputStream(in).readFully(buf, 0, 4);
		} catch (Exception e) {
		}
		return (buf[3] << 24 & 0xFF000000) + (buf[2] << 16 & 0xFF0000)
				+ (buf[1] << 8 & 0xFF00) + (buf[0] & 0xFF);
	}
}
