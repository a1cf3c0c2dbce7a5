/*
 * Checks two internal rules of the local engine: which status changes changeStatus allows, and how
 * AitalkResource opens a packed file and reads its entries by name. resource() writes such a file
 * with a header, a table of named entries and the data, so that each case can vary the version and
 * the declared size.
 */
package com.iflytek.yd.speech.aitalk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AitalkRulesTest {

    @Test
    public void statusMovesOnlyAlongTheAllowedPaths() {
        AitalkRecognizer recognizer = new AitalkRecognizer();
        // From the starting status only Initiating is allowed. The later accepted steps are
        // Initiating to Idle, Idle to Running, Running to Idle, Idle to Building and Building to
        // Uninit.
        assertFalse(recognizer.changeStatus(AitalkStatus.Idle));
        assertFalse(recognizer.changeStatus(AitalkStatus.Running));
        assertTrue(recognizer.changeStatus(AitalkStatus.Initiating));
        assertFalse(recognizer.changeStatus(AitalkStatus.Building));
        assertTrue(recognizer.changeStatus(AitalkStatus.Idle));
        assertTrue(recognizer.changeStatus(AitalkStatus.Running));
        assertFalse(recognizer.changeStatus(AitalkStatus.Building));
        assertFalse(recognizer.changeStatus(AitalkStatus.Initiating));
        assertTrue(recognizer.changeStatus(AitalkStatus.Idle));
        assertTrue(recognizer.changeStatus(AitalkStatus.Building));
        assertTrue(recognizer.changeStatus(AitalkStatus.Uninit));
        assertEquals(AitalkStatus.Uninit, recognizer.status);
    }

    private static File resource(int version, int declaredSize, byte[] data) throws Exception {
        // Layout: a 16-byte header of four little-endian ints (0, entry count 2, version, declared
        // size). Then come two 64-byte entries, each holding its name and, at byte 60, its length.
        // The data follows, and 32 spare bytes close the file.
        ByteBuffer file = ByteBuffer.allocate(16 + 2 * 64 + data.length + 32).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(0).putInt(2).putInt(version).putInt(declaredSize);
        file.put("first".getBytes()).position(16 + 60).putInt(3);
        file.put("second".getBytes()).position(16 + 124).putInt(data.length - 3);
        file.put(data);
        File path = File.createTempFile("aitalk", ".res");
        Files.write(path.toPath(), file.array());
        return path;
    }

    @Test
    public void aResourceOpensOnlyWithItsSizeAndVersionAndFindsEntriesByName() throws Exception {
        byte[] data = "abcdefgh".getBytes();
        AitalkResource resource = new AitalkResource();
        // Both a declared size one larger than the data and version 1154 against the expected 1155
        // are refused with 800016.
        assertEquals(800016, resource.open(resource(1155, data.length + 1, data).getPath(), 1155));
        assertEquals(800016, resource.open(resource(1154, data.length, data).getPath(), 1155));

        assertEquals(0, resource.open(resource(1155, data.length, data).getPath(), 1155));
        // Entry indices start at 1; 0 means that no entry has that name.
        assertEquals(1, resource.findIndex("first"));
        assertEquals(2, resource.findIndex("second"));
        assertEquals(0, resource.findIndex("third"));
        // "abcdefgh" splits into entry 1, "abc", and entry 2, "defgh"; reading 3 bytes at offset 1
        // of entry 2 gives "efg".
        assertArrayEquals("efg".getBytes(), resource.readBytes(2, 1, 3));
        resource.close();
    }
}
