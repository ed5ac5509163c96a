/*
 * Builds a java command from this JVM's own java binary and class path, pointing JNA's library
 * path at the absolute stubs/target folder, then runs the named main class with the given
 * arguments and returns its exit code together with its standard output and error, merged into one
 * string.
 */
package common_java;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs an example's main in a JVM of its own, as README does, against the driver's stand-in
 * (built in stubs/target) and the print queue's stand-in (on the test class path).
 */
public class StandIns
{
    public record Result(int exitCode, String output) {}

    public static Result Run(Map<String, String> settings, Class<?> main, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djna.library.path=" + new File("../stubs/target").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // only the settings that the test names
        builder.environment().keySet().removeIf(name -> name.startsWith("CARD_PRINTER_"));
        builder.environment().putAll(settings);
        Process process = builder.start();
        // Reading to the end before waiting drains the pipe so the child cannot stall on a full
        // buffer. The read returns only when the child closes its output, so the timeout below
        // applies only after that.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), output);
    }
}
