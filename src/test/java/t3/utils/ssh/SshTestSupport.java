package t3.utils.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Runs the key tools (ssh-keygen, puttygen) for the SSH tests. */
public class SshTestSupport {

	/** Runs a command in dir, waits at most a minute and fails unless it exits with 0; returns its output. */
	public static String run(File dir, String... command) throws Exception {
		File output = File.createTempFile("cmd", ".out", dir);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(output).start();
		assertTrue("timed out: " + String.join(" ", command), process.waitFor(60, TimeUnit.SECONDS));
		String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		output.delete();
		assertEquals(String.join(" ", command) + ": " + text, 0, process.exitValue());
		return text;
	}

	/** Writes text to dir/name and returns the file. */
	public static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
