package t3.utils.export;

/**
 * Output formats; this dialog offers only the two JSON variants.
 */
public enum ExportFormat {
    JSON_MONGO_SHELL,   // can be imported into mongo shell and MongoChef in typed notation
    JSON_MONGOEXPORT,   // produces json as mongoexport does
    JSON_SIMPLE_MULTILINE,
    CSV,
    IGNORE
}
