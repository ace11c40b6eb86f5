package t3.utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.swt.widgets.Shell;

import t3.dataman.mongodb.app.AppRunner;
import t3.utils.properties.AppProperties;

/**
 * Shared by tests that need a started tool: start() runs App's start-up order as the calling tool
 * does, with AppRunner as the tool's class, and accepts the EULA through its dialog.
 */
public final class ToolStartup {

    /** The tool's settings folder, ~/.3T/data-man-mongodb. */
    public static final Path SETTINGS = Paths.get(System.getProperty("user.home"), ".3T", "data-man-mongodb");

    private static Class<?> packagedTool;

    private ToolStartup() {
    }

    public static synchronized void start() throws Exception {
        if (packagedTool == null) {
            packagedTool = packagedTool("1.0.0");
        }
        App.setCurrentTool(App.T3Tools.DM);
        AppProperties.INSTANCE.load(AppRunner.class);
        App.configureLogging(AppRunner.class);
        Shell shell = new Shell(SwtTestSupport.display());
        try {
            acceptEulaDuring(() -> App.displayEula(packagedTool, shell));
        } finally {
            shell.dispose();
        }
    }

    /** Runs action and presses Accept if the EULA dialog shows; returns whether it showed. */
    public static boolean acceptEulaDuring(Runnable action) {
        return SwtTestSupport.runAnswering(s -> SwtTestSupport.findButton(s, "Accept") != null,
                s -> SwtTestSupport.press(s, "Accept"), action);
    }

    /**
     * AppRunner as the tool ships it: its class file in a jar whose manifest carries version. The
     * jar's loader has no parent, so the class comes from the jar, not from the test classes.
     */
    public static Class<?> packagedTool(String version) throws Exception {
        Path jar = Files.createTempFile(Files.createDirectories(Paths.get(System.getProperty("user.home"))), "tool-", ".jar");
        jar.toFile().deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        String entry = AppRunner.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             InputStream in = AppRunner.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return new URLClassLoader(new URL[] {jar.toUri().toURL()}, null).loadClass(AppRunner.class.getName());
    }
}
