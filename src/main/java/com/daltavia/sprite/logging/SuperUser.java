/*
 * The root shell. requestRoot starts `su` and asks `id` whether it answers as uid 0. execute runs one
 * command in that shell, starting the shell first if there is none, and returns when the command has
 * finished. exit ends the shell. A shell that has ended (root refused) is started again on next use.
 */
package com.daltavia.sprite.logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public final class SuperUser {
    /** Echoed after each command: the line that ends its output. */
    private static final String DONE = "__sprite_done__";

    private static Process shell;
    private static Writer input;
    private static BufferedReader output;

    private SuperUser() {
    }

    public static synchronized boolean requestRoot() throws IOException {
        String reply = run("id");
        return reply != null && reply.contains("uid=0");
    }

    public static synchronized void execute(String shellCommand) throws IOException {
        if (run(shellCommand) == null) {
            throw new IOException("No root shell for: " + shellCommand);
        }
    }

    public static synchronized void exit() {
        if (shell != null) {
            shell.destroy();
            shell = null;
        }
    }

    /**
     * Runs the command in the shell; returns its output, or null when the shell has ended.
     */
    private static String run(String command) throws IOException {
        if (shell == null) {
            shell = new ProcessBuilder("su").redirectErrorStream(true).start();
            input = new OutputStreamWriter(shell.getOutputStream(), "UTF-8");
            output = new BufferedReader(new InputStreamReader(shell.getInputStream(), "UTF-8"));
        }
        StringBuilder sb = new StringBuilder();
        try {
            input.write(command + "\necho " + DONE + "\n");
            input.flush();
            String line;
            while ((line = output.readLine()) != null) {
                if (line.endsWith(DONE)) {
                    return sb.append(line, 0, line.length() - DONE.length()).toString();
                }
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
        exit();
        return null;
    }
}
