/*
 * Rebuilds an APK in memory: it reads the installed file whole and checks its SHA-256 against the
 * expected hash. It then runs the bsdiff patch over those bytes into the output file, hashing and
 * counting what is written. One MessageDigest serves both hashes, because digest() resets it after
 * the first check. The size cap throws as soon as the running count passes maxSize.
 */
package net.fenmeno.den;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/** Rebuilds an APK from the installed one and a bsdiff patch (io.sigpipe:jbsdiff). */
final class ApkDelta {
    private ApkDelta() {}

    /**
     * Patches stock, whose bytes must hash to from, into out, writing at most maxSize bytes.
     * Returns the SHA-256 of what was written, lowercase hex; any failure throws.
     */
    static String apply(File stock, String from, InputStream patch, File out, long maxSize)
            throws Exception {
        final byte[] old;
        try (InputStream in = new FileInputStream(stock)) { old = read(in); }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Compares strings exactly, so from must already be in the same form that hex produces.
        if (!from.equals(InstallerPlugin.hex(md.digest(old))))
            throw new Exception("The installed APK isn't the one the patch is for");
        try (OutputStream o = new DigestOutputStream(new FileOutputStream(out), md)) {
            Patch.patch(old, read(patch), new FilterOutputStream(o) {
                long written;
                @Override public void write(int b) throws IOException {
                    // Inside this class, out is FilterOutputStream's inherited field, which is the
                    // digesting stream, not the File parameter. The count rises before each write,
                    // so with maxSize 20100 the 20101st byte throws before it reaches the file.
                    if (++written > maxSize) throw new IOException("The patched APK is too big");
                    out.write(b);
                }
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    if ((written += len) > maxSize) throw new IOException("The patched APK is too big");
                    out.write(b, off, len);
                }
            });
        }
        return InstallerPlugin.hex(md.digest());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }
}
