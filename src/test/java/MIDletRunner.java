import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class as MicroEmulator runs the game: the device booted as Headless.main boots it,
 * and the project's classes and the test loaded through a MIDletClassLoader, which rewrites their
 * resource loads to read from its own path: target/classes and target/test-classes.
 */
public final class MIDletRunner extends BlockJUnit4ClassRunner {

    /**
     * The headless screen: each paint of the current Displayable lands in its image.
     */
    public static DisplayComponent screen;
    private static MIDletClassLoader loader;

    public MIDletRunner(Class test) throws Exception {
        super(boot().loadClass(test.getName()));
    }

    private static synchronized ClassLoader boot() throws Exception {
        if (loader == null) {
            Headless headless = new Headless();
            Field context = Headless.class.getDeclaredField("context");
            context.setAccessible(true);
            screen = ((EmulatorContext) context.get(headless)).getDisplayComponent();
            String[] params = {"--rms", "memory", "--resizableDevice", "240", "320"};
            ((Common) MIDletBridge.getMicroEmulator()).initParams(new ArrayList(Arrays.asList(params)),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            loader = new MIDletClassLoader(MIDletRunner.class.getClassLoader()) {
                // The MIDlet's classes are the default package's. JUnit, this runner and the
                // emulator (Injected and MIDletThread among them) stay shared and unrewritten.
                public boolean classLoadByParent(String name) {
                    return name.indexOf('.') >= 0 || name.startsWith("MIDletRunner");
                }
            };
            loader.addURL(new File("target/classes").toURI().toURL());
            loader.addURL(new File("target/test-classes").toURI().toURL());
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }
}
