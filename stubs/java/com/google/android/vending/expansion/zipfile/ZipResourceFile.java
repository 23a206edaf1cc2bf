// Replacement for the APK-expansion zip library's ZipResourceFile: reads expansion zips with java.util.zip.
package com.google.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    /** One entry of the central directory, as read from the zip. */
    public static final class ZipEntryRO {
        private final ZipFile mZip;
        public final String mFileName;
        /** The CRC-32 of the uncompressed data, unsigned. */
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(ZipFile zip, ZipEntry entry) {
            mZip = zip;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc() & 0xffffffffL;
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZip.getName();
        }
    }

    /** Entries by name; a later (patch) file replaces the entries of an earlier one. */
    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        ZipFile zip = new ZipFile(zipFileName);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntryRO entry = new ZipEntryRO(zip, entries.nextElement());
            mEntries.put(entry.mFileName, entry);
        }
    }

    public ZipEntryRO[] getAllEntries() {
        Collection<ZipEntryRO> entries = mEntries.values();
        return entries.toArray(new ZipEntryRO[entries.size()]);
    }

    /** Returns the uncompressed data of the named entry, or null when no file holds it. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        return entry.mZip.getInputStream(entry.mZip.getEntry(assetPath));
    }
}
