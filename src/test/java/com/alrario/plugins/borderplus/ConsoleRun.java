package com.alrario.plugins.borderplus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.Console;

/**
 * The stand-in server's console started in-process on the plug-in's own classes, with what it
 * prints kept for the test to read.
 */
final class ConsoleRun {
    final File folder;
    final File dataFolder;
    final Console console;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    ConsoleRun(File folder, String... standIns) throws Exception {
        this.folder = folder;
        this.dataFolder = new File(folder, "plugins/BorderPlus");
        this.console = new Console(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        console.start(ConsoleRun.class.getClassLoader(), List.of(standIns));
    }

    /** The config.yml of the jar with each pair of texts replaced, written before the start. */
    static void config(File folder, String... replacements) throws IOException {
        String text;
        try (InputStream in = ConsoleRun.class.getClassLoader().getResourceAsStream("config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        write(folder, "config.yml", text);
    }

    /** Writes a file into the data folder (plugins/BorderPlus) of the server in this folder. */
    static void write(File folder, String name, String text) throws IOException {
        File file = new File(folder, "plugins/BorderPlus/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    BorderPlus plugin() {
        return (BorderPlus) console.getPlugin();
    }

    /** Everything printed so far. */
    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the console lines and gives what they printed. */
    String run(String... lines) {
        int start = out.size();
        for (String line : lines) {
            console.run(line);
        }
        byte[] bytes = out.toByteArray();
        return new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8);
    }
}
