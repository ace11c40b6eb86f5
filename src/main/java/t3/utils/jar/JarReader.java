package t3.utils.jar;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarReader
{
    /**
     * Reads the Implementation-Version of the manifest of the jar appClass was loaded from. Throws
     * when the class does not come from a jar (e.g. from a classes folder), or the jar has no
     * manifest or no version.
     */
    public static Metadata getManifestMetadata(Class<?> appClass) throws IOException
    {
        CodeSource source = appClass.getProtectionDomain().getCodeSource();

        if (source == null || source.getLocation() == null)
        {
            throw new IOException("No code source for '" + appClass.getName() + "'.");
        }

        File file;

        try
        {
            file = new File(source.getLocation().toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            throw new IOException("Unusable code source for '" + appClass.getName() + "'.", e);
        }

        if (!file.isFile())
        {
            throw new IOException("'" + appClass.getName() + "' is not loaded from a jar: " + file);
        }

        try (JarFile jar = new JarFile(file))
        {
            Manifest manifest = jar.getManifest();
            String version = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);

            if (version == null)
            {
                throw new IOException("No Implementation-Version in the manifest of " + file);
            }

            return new Metadata(version.trim());
        }
    }
}
