// Stand-in of an LHA library's archive reader (lib.archive.lzh.LzhFile): only the members this app calls.
// Reads header levels 0, 1 and 2; extracts entries stored with -lh0- (no compression) and -lh5- (LZSS with
// static Huffman, 8 KiB dictionary). Any other method makes getInputStream throw an IOException naming it.
package lib.archive.lzh;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Scans every header once, when the object is built, and lists the entries in archive order. Each
 * name gets its directory extension in front and has backslashes turned into slashes. The file
 * stays open until close. getInputStream seeks to the entry's recorded data offset and reads the
 * whole packed body into memory. It returns that body as is for -lh0- and fully decoded to the
 * original size for -lh5-, so nothing is streamed. Header checksums and data CRCs are skipped over
 * and never checked.
 */
public class LzhFile {
    private static final Charset NAME_CHARSET = Charset.forName("Shift_JIS");

    private final RandomAccessFile file;
    private final List<LzhEntry> entries = new ArrayList<>();

    public LzhFile(File archive) throws IOException {
        file = new RandomAccessFile(archive, "r");
        try {
            readHeaders();
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    public Iterator<LzhEntry> entries() {
        return entries.iterator();
    }

    public LzhEntry getEntry(String name) {
        for (LzhEntry entry : entries) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    public InputStream getInputStream(LzhEntry entry) throws IOException {
        if (entry == null) {
            throw new IOException("no such entry");
        }
        byte[] packed = new byte[(int) entry.compressedSize];
        file.seek(entry.dataOffset);
        file.readFully(packed);
        if ("-lh0-".equals(entry.method)) {
            return new ByteArrayInputStream(packed);
        }
        if ("-lh5-".equals(entry.method)) {
            return new ByteArrayInputStream(new Lh5Decoder(packed).decode((int) entry.originalSize));
        }
        throw new IOException("unsupported LHA method " + entry.method + " for " + entry.name);
    }

    public void close() throws IOException {
        file.close();
    }

    private void readHeaders() throws IOException {
        long pos = 0;
        long length = file.length();
        while (pos < length) {
            file.seek(pos);
            int first = file.read();
            if (first <= 0) {
                break; // end-of-archive mark
            }
            byte[] base = new byte[24];
            base[0] = (byte) first;
            file.readFully(base, 1, 23);
            String method = new String(base, 2, 5, "US-ASCII");
            long packedSize = u32(base, 7);
            long originalSize = u32(base, 11);
            int level = base[20] & 0xff;
            String dir = "";
            String name;
            long dataOffset;
            if (level == 0 || level == 1) {
                int headerSize = first;
                byte[] h = new byte[headerSize + 2];
                file.seek(pos);
                file.readFully(h);
                int nameLength = h[21] & 0xff;
                name = text(h, 22, nameLength);
                long next = pos + headerSize + 2;
                if (level == 1) {
                    int extSize = u16(h, headerSize);
                    while (extSize != 0) {
                        byte[] ext = new byte[extSize];
                        file.seek(next);
                        file.readFully(ext);
                        if (ext[0] == 1) {
                            name = text(ext, 1, extSize - 3);
                        } else if (ext[0] == 2) {
                            dir = text(ext, 1, extSize - 3);
                        }
                        next += extSize;
                        packedSize -= extSize;
                        extSize = u16(ext, extSize - 2);
                    }
                }
                dataOffset = next;
            } else if (level == 2) {
                int headerSize = u16(base, 0);
                byte[] h = new byte[headerSize];
                file.seek(pos);
                file.readFully(h);
                name = "";
                int p = 24;
                int extSize = u16(h, p);
                p += 2;
                while (extSize != 0) {
                    if (h[p] == 1) {
                        name = text(h, p + 1, extSize - 3);
                    } else if (h[p] == 2) {
                        dir = text(h, p + 1, extSize - 3);
                    }
                    int following = u16(h, p + extSize - 2);
                    p += extSize;
                    extSize = following;
                }
                dataOffset = pos + headerSize;
            } else {
                throw new IOException("unsupported LHA header level " + level);
            }
            if (!dir.isEmpty() && !dir.endsWith("/")) {
                dir += "/";
            }
            name = (dir + name).replace('\\', '/');
            entries.add(new LzhEntry(name, method, packedSize, originalSize, dataOffset));
            pos = dataOffset + packedSize;
        }
    }

    /** Decodes a stored name; byte 0xFF is the directory separator of extended headers. */
    private static String text(byte[] b, int off, int len) {
        byte[] copy = java.util.Arrays.copyOfRange(b, off, off + len);
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] == (byte) 0xff) {
                copy[i] = '/';
            }
        }
        return new String(copy, NAME_CHARSET);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    private static long u32(byte[] b, int off) {
        return (u16(b, off) | (long) u16(b, off + 2) << 16);
    }

    /** The -lh5- decoder of LHA (Okumura's ar002 scheme): blocks of Huffman-coded literals and matches. */
    private static final class Lh5Decoder {
        private static final int NC = 510;  // 256 literals + match lengths 3..256
        private static final int NP = 14;   // dictionary bits + 1
        private static final int NT = 19;
        private static final int CBIT = 9;
        private static final int PBIT = 4;
        private static final int TBIT = 5;

        private final byte[] in;
        private int inPos;
        private int bitbuf;
        private int subbitbuf;
        private int bitcount;
        private int blocksize;

        private final int[] left = new int[2 * NC - 1];
        private final int[] right = new int[2 * NC - 1];
        private final int[] cLen = new int[NC];
        private final int[] cTable = new int[4096];
        private final int[] ptLen = new int[NT];
        private final int[] ptTable = new int[256];

        Lh5Decoder(byte[] in) {
            this.in = in;
        }

        byte[] decode(int size) throws IOException {
            byte[] out = new byte[size];
            fillbuf(16);
            int pos = 0;
            while (pos < size) {
                int c = decodeC();
                if (c < 256) {
                    out[pos++] = (byte) c;
                } else {
                    int len = c - 253;
                    int from = pos - decodeP() - 1;
                    if (from < 0) {
                        throw new IOException("corrupt -lh5- data");
                    }
                    for (int k = 0; k < len && pos < size; k++) {
                        out[pos++] = out[from++];
                    }
                }
            }
            return out;
        }

        private void fillbuf(int n) {
            bitbuf = (bitbuf << n) & 0xffff;
            while (n > bitcount) {
                n -= bitcount;
                bitbuf = (bitbuf | subbitbuf << n) & 0xffff;
                subbitbuf = inPos < in.length ? in[inPos++] & 0xff : 0;
                bitcount = 8;
            }
            bitcount -= n;
            bitbuf |= subbitbuf >> bitcount;
        }

        private int getbits(int n) {
            int x = bitbuf >> (16 - n);
            fillbuf(n);
            return x;
        }

        private int decodeC() throws IOException {
            if (blocksize == 0) {
                blocksize = getbits(16);
                readPtLen(NT, TBIT, 3);
                readCLen();
                readPtLen(NP, PBIT, -1);
            }
            blocksize--;
            int j = cTable[bitbuf >> 4];
            if (j >= NC) {
                int mask = 1 << 3;
                do {
                    j = (bitbuf & mask) != 0 ? right[j] : left[j];
                    mask >>= 1;
                } while (j >= NC);
            }
            fillbuf(cLen[j]);
            return j;
        }

        private int decodeP() {
            int j = ptTable[bitbuf >> 8];
            if (j >= NP) {
                int mask = 1 << 7;
                do {
                    j = (bitbuf & mask) != 0 ? right[j] : left[j];
                    mask >>= 1;
                } while (j >= NP);
            }
            fillbuf(ptLen[j]);
            if (j != 0) {
                j = (1 << (j - 1)) + getbits(j - 1);
            }
            return j;
        }

        private void readPtLen(int nn, int nbit, int special) throws IOException {
            int n = getbits(nbit);
            if (n == 0) {
                int c = getbits(nbit);
                java.util.Arrays.fill(ptLen, 0, nn, 0);
                java.util.Arrays.fill(ptTable, c);
                return;
            }
            int i = 0;
            while (i < n && i < nn) {
                int c = bitbuf >> 13;
                if (c == 7) {
                    int mask = 1 << 12;
                    while ((mask & bitbuf) != 0) {
                        mask >>= 1;
                        c++;
                    }
                }
                fillbuf(c < 7 ? 3 : c - 3);
                ptLen[i++] = c;
                if (i == special) {
                    c = getbits(2);
                    while (--c >= 0 && i < nn) {
                        ptLen[i++] = 0;
                    }
                }
            }
            while (i < nn) {
                ptLen[i++] = 0;
            }
            makeTable(nn, ptLen, 8, ptTable);
        }

        private void readCLen() throws IOException {
            int n = getbits(CBIT);
            if (n == 0) {
                int c = getbits(CBIT);
                java.util.Arrays.fill(cLen, 0);
                java.util.Arrays.fill(cTable, c);
                return;
            }
            int i = 0;
            while (i < n && i < NC) {
                int c = ptTable[bitbuf >> 8];
                if (c >= NT) {
                    int mask = 1 << 7;
                    do {
                        c = (bitbuf & mask) != 0 ? right[c] : left[c];
                        mask >>= 1;
                    } while (c >= NT);
                }
                fillbuf(ptLen[c]);
                if (c <= 2) {
                    if (c == 0) {
                        c = 1;
                    } else if (c == 1) {
                        c = getbits(4) + 3;
                    } else {
                        c = getbits(CBIT) + 20;
                    }
                    while (--c >= 0 && i < NC) {
                        cLen[i++] = 0;
                    }
                } else {
                    cLen[i++] = c - 2;
                }
            }
            while (i < NC) {
                cLen[i++] = 0;
            }
            makeTable(NC, cLen, 12, cTable);
        }

        private void makeTable(int nchar, int[] bitlen, int tablebits, int[] table) throws IOException {
            int[] count = new int[17];
            int[] weight = new int[17];
            int[] start = new int[18];
            for (int i = 0; i < nchar; i++) {
                count[bitlen[i]]++;
            }
            for (int i = 1; i <= 16; i++) {
                start[i + 1] = start[i] + (count[i] << (16 - i));
            }
            if (start[17] != 1 << 16) {
                throw new IOException("corrupt -lh5- table");
            }
            int jutbits = 16 - tablebits;
            for (int i = 1; i <= tablebits; i++) {
                start[i] >>= jutbits;
                weight[i] = 1 << (tablebits - i);
            }
            for (int i = tablebits + 1; i <= 16; i++) {
                weight[i] = 1 << (16 - i);
            }
            int k = 1 << tablebits;
            for (int i = start[tablebits + 1] >> jutbits; i < k; i++) {
                table[i] = 0;
            }
            int avail = nchar;
            int mask = 1 << (15 - tablebits);
            for (int ch = 0; ch < nchar; ch++) {
                int len = bitlen[ch];
                if (len == 0) {
                    continue;
                }
                int nextcode = start[len] + weight[len];
                if (len <= tablebits) {
                    for (int i = start[len]; i < nextcode; i++) {
                        table[i] = ch;
                    }
                } else {
                    int code = start[len];
                    int[] arr = table;
                    int idx = code >> jutbits;
                    for (int i = len - tablebits; i != 0; i--) {
                        if (arr[idx] == 0) {
                            right[avail] = 0;
                            left[avail] = 0;
                            arr[idx] = avail++;
                        }
                        int node = arr[idx];
                        if ((code & mask) != 0) {
                            arr = right;
                        } else {
                            arr = left;
                        }
                        idx = node;
                        code <<= 1;
                    }
                    arr[idx] = ch;
                }
                start[len] = nextcode;
            }
        }
    }
}
