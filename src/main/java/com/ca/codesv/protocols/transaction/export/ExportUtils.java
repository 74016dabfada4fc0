package com.ca.codesv.protocols.transaction.export;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers for exporting DSL stubs.
 */
public class ExportUtils {
    private static final Logger logger = LoggerFactory.getLogger(ExportUtils.class);

    /**
     * Joins the parts as given; callers pass the separators.
     */
    public static String combinePaths(String... parts) {
        // E.g. ("out", "/", "a.json") gives "out/a.json", but ("out", "a.json") gives "outa.json".
        return String.join("", parts);
    }

    /**
     * Makes the folder, emptied first when clean is set, and returns its path.
     */
    public static String createStubDirectory(String path, boolean clean) {
        File directory = new File(path);
        try {
            if (clean && directory.exists()) {
                // Empties the contents but keeps the folder itself.
                FileUtils.cleanDirectory(directory);
            }
            // Creates missing parents; fails if a file already has that path.
            FileUtils.forceMkdir(directory);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create stub directory " + path, e);
        }
        return directory.getPath();
    }

    /**
     * Deletes the files in the folder whose text equals the DSL.
     */
    public static void deleteDuplicateStubs(String folder, String dsl) {
        // Null when the folder is missing or not a directory; subfolders are not searched.
        File[] files = new File(folder).listFiles(File::isFile);
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                // Exact text match in UTF-8, so a stub differing only in whitespace stays. The
                // first failure stops the loop, leaving later files unchecked.
                if (FileUtils.readFileToString(file, StandardCharsets.UTF_8).equals(dsl)) {
                    logger.debug("Deleting duplicate stub {}", file);
                    FileUtils.forceDelete(file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot delete duplicate stub " + file, e);
            }
        }
    }
}
