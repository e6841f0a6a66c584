/*
 * Builds a temporary server root holding instance https-web1, with the same server.xml under
 * conf_bk and config, obj.conf files, and web-apps files. Tests use it to build a war and run a
 * program either in a child JVM with its output captured, or in this JVM via printed(). write and
 * read resolve paths against the instance folder.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A small server root with instance https-web1, and ways to run the programs on it. */
class ServerRoot {

    final Path root;
    final Path inst;

    ServerRoot() throws IOException {
        // A new directory per instance, so tests never share files.
        root = Files.createTempDirectory("server-root");
        inst = root.resolve("https-web1");
        // vs1 has a relative webapps_file, vs2 none, vs3 an absolute one, and vs4 sits in class
        // other; the SYSTEM DTD resolves to empty in XmlConfig.
        String serverXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE SERVER SYSTEM \"server.dtd\">\n"
            + "<SERVER legacyls=\"ls1\">\n  <VARS docroot=\"" + root + "/docs\" tag=\"server\"/>\n"
            + "  <LS id=\"ls0\" port=\"80\"/>\n  <LS id=\"ls1\" port=\"8080\" defaultvs=\"vs1\"/>\n"
            + "  <MIME id=\"mime1\" file=\"mime.types\"/>\n  <MIME id=\"mime2\" file=\"more.types\"/>\n"
            + "  <ACLFILE id=\"acl1\" file=\"web1.acl\"/>\n"
            + "  <VSCLASS id=\"defaultclass\">\n    <VARS tag=\"class\" level=\"class\"/>\n"
            + "    <VS id=\"vs1\" state=\"on\"><VARS webapps_file=\"web-apps.xml\" tag=\"vs\"/>"
            + "<DESCRIPTION>Shop &amp; more</DESCRIPTION></VS>\n"
            + "    <VS id=\"vs2\" state=\"on\"/>\n"
            + "    <VS id=\"vs3\" state=\"on\"><VARS webapps_file=\"" + root + "/vs3-apps.xml\"/></VS>\n"
            + "  </VSCLASS>\n  <VSCLASS id=\"other\">\n    <VS id=\"vs4\" state=\"on\"/>\n  </VSCLASS>\n</SERVER>\n";
        write("conf_bk/server.xml", serverXml);
        write("config/server.xml", serverXml);
        write("conf_bk/obj.conf", "<Object name=\"default\">\nNameTrans fn=\"document-root\" root=\"$docroot/$id\"\n</Object>\n");
        write("conf_bk/other.obj.conf", "NameTrans fn=document-root root=/srv/other\n");
        write("config/web-apps.xml", "<vs></vs>\n");
        // Paths starting with "../" land under root; this one becomes root/docs/vs2/web-apps.xml,
        // vs2's document root.
        write("../docs/vs2/web-apps.xml", "<vs/>\n");
        write("../vs3-apps.xml", "<vs>\n<web-app uri=\"/a\" dir=\"/srv/a\"/>\n<web-app uri=\"/b\" dir=\"/srv/b\"/>\n</vs>\n");
    }

    void write(String file, String content) throws IOException {
        Path path = inst.resolve(file);
        // Parent folders are made first, so any relative path can be written.
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    String read(String file) throws IOException {
        return Files.readString(inst.resolve(file));
    }

    /** Zips a war holding index.html and WEB-INF/web.xml. */
    Path war() throws IOException {
        Path war = root.resolve("shop.war");
        // Closing the stream writes the zip's central directory; putNextEntry also closes the
        // previous entry.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(war))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("hello".getBytes());
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write("<web-app/>".getBytes());
        }
        return war;
    }

    /** Runs mainClass in a child java, as a user does, and returns what it printed. */
    String run(String mainClass, String... args) throws Exception {
        // The child uses this JVM's java binary and classpath, with IWS_SERVER_HOME set to root.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-DIWS_SERVER_HOME=" + root, "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged so errors show up in the returned text, and all output is read before
        // waitFor so the child never blocks on a full pipe.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    interface Call {
        void run() throws Exception;
    }

    /** Runs call in this JVM and returns what it printed. */
    static String printed(Call call) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The finally block restores System.out even when call throws; output written before the
        // throw is discarded.
        System.setOut(new PrintStream(buffer, true));
        try {
            call.run();
        } finally {
            System.setOut(old);
        }
        return buffer.toString();
    }
}
