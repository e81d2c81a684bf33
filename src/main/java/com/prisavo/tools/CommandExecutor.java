/*
 * Runs a shell command to the end and returns its combined output as an in-memory stream.
 */
package com.prisavo.tools;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommandExecutor {

    /** Runs the command line in a shell, waits for it to end and gives back what it printed. */
    public static InputStream getCommandConsoleWithBlock(String cmdline) throws IOException {
        Process process = new ProcessBuilder("sh", "-c", cmdline).redirectErrorStream(true).start();
        try (InputStream out = process.getInputStream()) {
            // All output, errors included, is drained before waiting, so the command cannot stall
            // on a full pipe while this thread waits.
            byte[] output = IOUtils.toByteArray(out);
            process.waitFor();
            return new ByteArrayInputStream(output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
