package t3.dataman.mongodb.app;

/**
 * Plays the calling tool's entry class in the tests: App maps this class name to T3Tools.DM, so
 * settings, logs and history go to ~/.3T/data-man-mongodb (user.home is a folder under target/).
 */
public class AppRunner {
}
