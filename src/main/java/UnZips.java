/*
 * Copies every entry of a zip archive, such as a .war, into a target folder, keeping each entry's
 * relative path.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a .war file.
 */
public class UnZips {

    /**
     * Extracts every entry of warFile under dir, making folders as needed.
     */
    public static void unzipit(String warFile, String dir) throws IOException {
        try (ZipFile zip = new ZipFile(warFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name resolves under dir, so "WEB-INF/web.xml" lands at
                // dir/WEB-INF/web.xml.
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are made for every file entry because an archive need not hold directory
                // entries; the war built by ServerRoot holds only file entries.
                out.getParentFile().mkdirs();
                // Both streams close after each entry; the outer try closes the archive.
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream os = new FileOutputStream(out)) {
                    in.transferTo(os);
                }
            }
        }
    }
}
