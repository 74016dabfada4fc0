/*
 * Checks that a store built with exportDslAsFile writes each exported DSL to a file named by its
 * first argument, creating the folder when it is missing, and that a store built without it writes
 * nothing.
 */
package com.ca.codesv.protocols.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {

    private static final String DSL = "{\"protocol\": \"HTTP\", \"request\": {\"method\": \"GET\", \"url\": \"http://localhost:9201/users\"}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportWritesTheDslIntoTheFolder() throws Exception {
        File exportDir = new File(folder.getRoot(), "stubs");
        TxnRepoStore store = new TxnRepoStoreBuilder().exportDslAsFile(exportDir.getPath()).build(this);
        store.exportDsl("getUser.json", DSL);

        assertEquals(DSL, FileUtils.readFileToString(new File(exportDir, "getUser.json"), StandardCharsets.UTF_8));
    }

    @Test
    public void exportKeepsOneFilePerDslAndNoneWhenOff() {
        new TxnRepoStoreBuilder().exportDslAsFile(folder.getRoot().getPath()).build(this).exportDsl("first.json", DSL);
        // getInstance returns a store that still exports to the folder; afterwards the test
        // expects the folder to hold only second.json, not first.json.
        TxnRepoStore.getInstance().exportDsl("second.json", DSL);
        assertArrayEquals(new String[] {"second.json"}, folder.getRoot().list());

        // A store built without exportDslAsFile writes no file, so the listing stays the same.
        new TxnRepoStoreBuilder().build(this).exportDsl("third.json", DSL);
        assertArrayEquals(new String[] {"second.json"}, folder.getRoot().list());
    }
}
