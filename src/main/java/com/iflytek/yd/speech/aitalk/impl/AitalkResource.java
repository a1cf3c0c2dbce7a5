/*
 * Reads a packed resource file made of a little-endian header, a table of named entries and then
 * their data, and serves byte ranges of one entry by index. open loads the table and must succeed
 * before findIndex and readBytes are used. findIndex turns a name into the 1-based index that
 * readBytes takes. The RandomAccessFile stays open between reads until close or the next open.
 */
package com.iflytek.yd.speech.aitalk.impl;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import com.iflytek.yd.log.Logging;

public class AitalkResource {
    private String path;
    private int version;
    private ArrayList<Entry> entries;
    private RandomAccessFile file;
    private byte[] buffer;

    public int open(String path, int version) {
        if (null == path) {
            // A null path is replaced by a placeholder string and then handled like any other path
            // that cannot be opened.
            path = "xxxx not set";
        }

        this.path = path;
        this.version = version;

        // Reused by readBytes for every read of exactly 1024 bytes.
        this.buffer = new byte[1024];

        try {
            loadIndex();
            return 0;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (VersionException e) {
            e.printStackTrace();
        } catch (SizeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any load failure, including a size or version mismatch, is reported as 800016, and a
        // file left open by a short read is closed.
        close();
        return 800016;

    }

    public void close() {
        if (null != this.file) {
            try {
                this.file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.file = null;
        }
    }

    public int findIndex(String name) {
        // 0 means not found. A match at list position i returns i + 1, so the first entry gives 1.
        int index = 0;

        if ((null == this.entries) || (null == name)) {
            Logging.error("AitalkRes", "openFile NULL RES");
            return index;
        }

        for (int i = 0; i < this.entries.size(); ++i) {
            if (name.equals(this.entries.get(i).name)) {
                index = i + 1;
                break;
            }

        }

        return index;
    }

    public byte[] readBytes(int index, int offset, int length)
            throws IOException {
        byte[] bBytes;
        if (length == 1024) {
            // A 1024-byte read returns the shared buffer, so the next 1024-byte read overwrites
            // its contents; callers that keep the data must copy it.
            bBytes = this.buffer;
        } else {
            bBytes = new byte[length];
        }

        if (null == this.file) {
            Logging.error("AitalkRes", "readFile ERROR RES");
            throw new FileNotFoundException();
        }

        // index is 1-based as returned by findIndex, and offset is relative to the start of the
        // entry. For example, an entry at 144 read with offset 10 seeks to 154.
        offset = this.entries.get(index - 1).offset + offset;
        this.file.seek(offset);
        this.file.read(bBytes);
        return bBytes;
    }

    private void loadIndex() throws IOException {
        close();
        this.entries = new ArrayList<Entry>();
        this.file = new RandomAccessFile(this.path, "r");
        int len = (int) this.file.length();
        // The header is four little-endian ints: the first is skipped, followed by the entry
        // count, the format version and the data size.
        readInt(this.file);
        int count = readInt(this.file);
        int version = readInt(this.file);
        int size = readInt(this.file);
        // Expected length is 16 header bytes, 64 bytes per entry, the data and 32 more bytes. For
        // example, 2 entries and 1000 data bytes need 16 + 128 + 1000 + 32 = 1176.
        int sum = (16 + count * 64 + size + 32);

        if (len != sum) {
            Logging.error("AitalkRes", "error size " + len + " sum " + sum);
            this.file.close();
            this.file = null;

            throw new SizeException(this);
        }

        Logging.debug("AitalkRes", "R_VER=" + this.version + " VER=" + version
                + " file_len " + len + " data_size " + size);

        if (version != this.version) {
            this.file.close();
            this.file = null;
            throw new VersionException(this);
        }

        // Data starts right after the entry table, and entries lie back to back in table order.
        // With 2 entries the first starts at 144 and the second at 144 plus the first entry's
        // length.
        int offset = 16 + count * 64;

        for (int i = 0; i < count; ++i) {
            Entry entry = new Entry(this);
            // Each table row is a 60-byte name, trimmed of surrounding whitespace and zero
            // padding, followed by a 4-byte length.
            byte[] bString = new byte[60];
            this.file.read(bString);
            entry.length = readInt(this.file);

            entry.name = new String(bString).trim();

            entry.offset = offset;
            offset += entry.length;
            this.entries.add(entry);
        }
    }

    // 以小端序读取4字节整数
    private static final int readInt(RandomAccessFile in) throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        return ((ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
    }
}
