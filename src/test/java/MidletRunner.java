import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts GTSMIDlet once in a windowless MicroEmulator and runs each test class from the MIDlet's
 * own class loader, so that the tests reach the game's classes as the host loaded them, resources
 * included.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

	private static final String[] SHARED = { "org.junit.Test", "org.junit.Test$None", "org.junit.Before",
			"org.microemu.MIDletBridge", "org.microemu.MIDletAccess", "org.microemu.DisplayAccess",
			"org.microemu.device.DeviceFactory", "org.microemu.device.Device", "org.microemu.device.DeviceDisplay",
			"org.microemu.device.MutableImage" };

	private static MIDletClassLoader loader;

	public MidletRunner(Class testClass) throws InitializationError {
		super(load(testClass));
	}

	private static synchronized Class load(Class testClass) throws InitializationError {
		try {
			if (loader == null) {
				Headless.main(new String[] { "GTSMIDlet" });
				loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				// JUnit must see its own annotations, and the tests the host's own classes.
				for (int i = 0; i < SHARED.length; i++) {
					loader.disableClassPreporcessing(SHARED[i]);
				}
			}
			return loader.loadClass(testClass.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}
}
