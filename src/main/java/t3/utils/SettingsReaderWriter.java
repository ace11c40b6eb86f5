package t3.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

/**
 * Stores a settings map as the XStream XML of a LinkedHashMap, so key order and value types
 * (Integer, String, nested maps) survive a reload. A null path is never an error: read returns
 * null and write returns false.
 */
public class SettingsReaderWriter
{
    /**
     * Returns the stored map, or null when the path is null, the file does not exist or cannot be
     * read as a map. xstream may be null for a default one.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(Path path, XStream xstream)
    {
        if (path == null || !Files.exists(path))
        {
            return null;
        }

        try (InputStream in = new BufferedInputStream(Files.newInputStream(path)))
        {
            Object result = (xstream == null ? new XStream() : xstream).fromXML(in);

            if (result instanceof Map)
            {
                return new LinkedHashMap<>((Map<String, Object>) result);
            }

            Logger.error("Settings file '" + path + "' holds no map.");
        }
        catch (Exception ex)
        {
            Logger.error(ex, "Unable to read settings from '" + path + "'.");
        }

        return null;
    }

    public static boolean write(Path path, Map<String, Object> map)
    {
        return write(path, map, null);
    }

    /**
     * Overwrites the file with the map. Returns false if the path is null or the write fails.
     * xstream may be null for a default one.
     */
    public static boolean write(Path path, Map<String, Object> map, XStream xstream)
    {
        if (path == null)
        {
            return false;
        }

        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path)))
        {
            (xstream == null ? new XStream() : xstream).toXML(new LinkedHashMap<>(map), out);
            return true;
        }
        catch (Exception ex)
        {
            Logger.error(ex, "Unable to write settings to '" + path + "'.");
            return false;
        }
    }
}
