// Host side: makes the expansion file Play places on the device at install (a zip of the placeholder assets, padded to the size the app expects).
package ata.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * main.22.ata.stingray.obb: every file under src/main/assets except fonts, as STORED entries,
 * plus one STORED filler entry whose length makes the whole file exactly {@link #SIZE} bytes.
 */
public final class ExpansionFile {
    public static final String NAME = "main.22.ata.stingray.obb";
    public static final long SIZE = 87700655L;
    private static final String FILLER = "filler.bin";

    private ExpansionFile() {
    }

    /** Builds the file at target/expansion/ once; later calls reuse it while it is newer than the assets. */
    public static synchronized File get(File assets, File targetDir) throws IOException {
        File out = new File(targetDir, "expansion/" + NAME);
        List<File> files = new ArrayList<File>();
        collect(assets, files);
        long newest = 0;
        for (File f : files) newest = Math.max(newest, f.lastModified());
        if (out.isFile() && out.length() == SIZE && out.lastModified() >= newest) {
            return out;
        }
        out.getParentFile().mkdirs();
        File tmp = new File(out.getPath() + ".tmp");
        long written = write(tmp, assets, files, 0);
        write(tmp, assets, files, SIZE - written);
        if (tmp.length() != SIZE) {
            throw new IOException("expansion file came out at " + tmp.length() + " bytes");
        }
        Files.move(tmp.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return out;
    }

    private static void collect(File dir, List<File> into) {
        File[] list = dir.listFiles();
        if (list == null) return;
        List<File> sorted = new ArrayList<File>();
        Collections.addAll(sorted, list);
        Collections.sort(sorted);
        for (File f : sorted) {
            if (f.isDirectory()) {
                if (!(f.getName().equals("fonts") && f.getParentFile().equals(dir))) collect(f, into);
            } else {
                into.add(f);
            }
        }
    }

    private static long write(File zip, File assets, List<File> files, long fillerLength) throws IOException {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
        try {
            for (File f : files) {
                String name = assets.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
                byte[] data = Files.readAllBytes(f.toPath());
                CRC32 crc = new CRC32();
                crc.update(data);
                z.putNextEntry(stored(name, data.length, crc.getValue()));
                z.write(data);
                z.closeEntry();
            }
            byte[] zeros = new byte[1 << 16];
            CRC32 crc = new CRC32();
            for (long left = fillerLength; left > 0; left -= zeros.length) {
                crc.update(zeros, 0, (int) Math.min(left, zeros.length));
            }
            z.putNextEntry(stored(FILLER, fillerLength, crc.getValue()));
            for (long left = fillerLength; left > 0; left -= zeros.length) {
                z.write(zeros, 0, (int) Math.min(left, zeros.length));
            }
            z.closeEntry();
        } finally {
            z.close();
        }
        return zip.length();
    }

    private static ZipEntry stored(String name, long size, long crc) {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(size);
        e.setCompressedSize(size);
        e.setCrc(crc);
        e.setTime(1400000000000L);
        return e;
    }

    /** Puts the file where the device keeps it (a link to the built one, or a copy). */
    public static void lay(File built, File obbDir) throws IOException {
        obbDir.mkdirs();
        File at = new File(obbDir, NAME);
        at.delete();
        try {
            Files.createSymbolicLink(at.toPath(), built.getAbsoluteFile().toPath());
        } catch (IOException | UnsupportedOperationException e) {
            InputStream in = new FileInputStream(built);
            OutputStream out = new FileOutputStream(at);
            try {
                byte[] buf = new byte[1 << 16];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally {
                in.close();
                out.close();
            }
        }
    }
}
