package t3.utils.export;

/**
 * Where an export's output is written.
 */
public enum ExportContainer {
   FILE,       // export to file
   CLIPBOARD,  // export to clipboard
   COLLECTION // export to a collection
}
