/*
 * execute starts one sh or su process, writes the command and an exit to its stdin, reads stdout
 * and then stderr to the end, and returns the exit code with both texts trimmed. A code of -1
 * means the process could not be started or the wait was interrupted, with the exception's message
 * in errorMsg.
 */
package com.calvovex.videoconference.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a shell command line (pipes allowed) through sh, or su when root is asked for.
 */
public class ShellUtil {

    public static class CommandResult {
        public int code;
        public String successMsg;
        public String errorMsg;
    }

    public static CommandResult execute(String command, boolean asRoot) {
        CommandResult result = new CommandResult();
        result.code = -1;
        try {
            Process process = Runtime.getRuntime().exec(asRoot ? "su" : "sh");
            OutputStream stdin = process.getOutputStream();
            // The trailing exit ends the shell after the command, so the reads below reach end of
            // stream and waitFor returns.
            stdin.write((command + "\nexit\n").getBytes());
            stdin.close();
            result.successMsg = read(process.getInputStream());
            result.errorMsg = read(process.getErrorStream());
            result.code = process.waitFor();
        } catch (IOException | InterruptedException e) {
            result.errorMsg = String.valueOf(e.getMessage());
        }
        return result;
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Trimming drops surrounding whitespace such as the final newline of the output.
        return out.toString().trim();
    }
}
