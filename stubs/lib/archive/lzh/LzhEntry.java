// Stand-in of an LHA library's archive entry (lib.archive.lzh.LzhEntry): only the members this app calls.
package lib.archive.lzh;

public class LzhEntry {
    final String name;
    final String method;
    final long compressedSize;
    final long originalSize;
    final long dataOffset;

    LzhEntry(String name, String method, long compressedSize, long originalSize, long dataOffset) {
        this.name = name;
        this.method = method;
        this.compressedSize = compressedSize;
        this.originalSize = originalSize;
        this.dataOffset = dataOffset;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
