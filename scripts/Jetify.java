/*
 * Rewrites every .class file under the folder given as the first argument in place, changing the
 * old support-library package prefixes in MAP to their AndroidX ones. main lists the files first,
 * then passes each one's bytes through remap. remap copies the header, then goes through the
 * constant pool entry by entry, then copies everything after the pool unchanged.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * What Gradle's Jetifier does for a library built against the old support library: renames its
 * class references to the AndroidX classes. Only the constant pool's UTF-8 entries change.
 * Usage: java Jetify.java <folder of .class files>
 */
public class Jetify {
    static final String[][] MAP = {
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/graphics/drawable/", "androidx/core/graphics/drawable/"},
        {"android/support/graphics/drawable/", "androidx/vectordrawable/graphics/drawable/"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    public static void main(String[] args) throws IOException {
        List<Path> classes;
        try (Stream<Path> files = Files.walk(Path.of(args[0]))) {
            // toList() collects every path, so the walk is closed before any file is rewritten.
            classes = files.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) Files.write(file, remap(Files.readAllBytes(file)));
    }

    static byte[] remap(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        // The count is one more than the number of entries, so slots run from 1 to count - 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            int size;
            switch (tag) {
                case 1 -> {
                    // readUTF and writeUTF use the same two-byte length and modified UTF-8 that a
                    // pool string uses, so a longer replacement gets its new length written.
                    String text = in.readUTF();
                    // Each pair replaces all matches, for example
                    // "Landroid/support/annotation/NonNull;" becomes
                    // "Landroidx/annotation/NonNull;".
                    for (String[] pair : MAP) text = text.replace(pair[0], pair[1]);
                    out.writeUTF(text);
                    continue;
                }
                // Long and double constants fill two slots, so the loop skips the next index.
                case 5, 6 -> { size = 8; i++; }
                case 3, 4, 9, 10, 11, 12, 17, 18 -> size = 4;
                case 15 -> size = 3;
                case 7, 8, 16, 19, 20 -> size = 2;
                // An unknown tag stops main, and files already rewritten stay changed.
                default -> throw new IOException("unknown constant tag " + tag);
            }
            out.write(in.readNBytes(size));
        }
        // The rest of the file refers to the pool only by index, and no index moves, so it is
        // copied unchanged.
        out.write(in.readAllBytes());
        return buffer.toByteArray();
    }
}
