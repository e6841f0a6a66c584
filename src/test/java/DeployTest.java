/*
 * Runs the Deploy program against a fresh ServerRoot and checks its printed output and the files
 * it leaves. The deploy, list and delete tests go through a child JVM, as a user would run them.
 * Other tests call Deploy directly, or check how DocRootBean picks among VS, class and server
 * variables. JUnit makes a new instance per test, so each test gets its own temporary root and
 * war.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatra.iws.admin.beans.DocRootBean;
import com.meltatra.server.http.util.XmlConfig;
import com.meltatra.server.http.util.XmlNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class DeployTest {

    private final ServerRoot server;
    private final String war;

    public DeployTest() throws Exception {
        server = new ServerRoot();
        // The war holds index.html ("hello") and WEB-INF/web.xml.
        war = server.war().toString();
    }

    @Test
    public void deployWithDirectoryThenAgain() throws Exception {
        String dir = server.root.resolve("apps/shop").toString();
        // vs1's VARS names the relative webapps_file "web-apps.xml", and the test expects the
        // entry in the instance's config/web-apps.xml, with the war extracted into dir.
        String out = server.run("Deploy", "deploy", "-u", "/shop", "-i", "web1", "-v", "vs1", "-d", dir, war);
        assertTrue(out, out.contains("Web application deploy successful"));
        assertEquals("hello", Files.readString(Path.of(dir, "index.html")));
        assertTrue(Files.exists(Path.of(dir, "WEB-INF/web.xml")));
        assertTrue(server.read("config/web-apps.xml").contains("<web-app uri=\"/shop\" dir=\"" + dir + "\"/>"));

        // The same URI on the same virtual server must be refused the second time.
        out = server.run("Deploy", "deploy", "-u", "/shop", "-i", "web1", "-v", "vs1", "-d", dir, war);
        assertTrue(out, out.contains("This web application is already deployed"));
    }

    @Test
    public void deployWithoutDirectoryGoesToDocumentRoot() throws Exception {
        // Without -d, vs2 has no webapps_file; its root "$docroot/$id" expands to root + "/docs"
        // and "vs2", so both the files and web-apps.xml go to root/docs/vs2.
        String out = server.run("Deploy", "deploy", "-u", "/shop", "-i", "web1", "-v", "vs2", war);
        assertTrue(out, out.contains("Web application deploy successful"));
        Path docRoot = server.root.resolve("docs/vs2");
        assertTrue(Files.exists(docRoot.resolve("index.html")));
        assertTrue(Files.readString(docRoot.resolve("web-apps.xml")).contains("dir=\"" + docRoot + "\""));

        // A VARS without webapps_file still leaves the file in the document root.
        server.write("conf_bk/server.xml", server.read("conf_bk/server.xml").replace("<VS id=\"vs2\" state=\"on\"/>", "<VS id=\"vs2\" state=\"on\"><VARS tag=\"two\"/></VS>"));
        // The count is 1: the app deployed above, added to the empty <vs/> ServerRoot wrote there.
        out = server.run("Deploy", "list", "-i", "web1", "-v", "vs2");
        assertTrue(out, out.contains("Total number of web applications deployed: 1"));
    }

    @Test
    public void listFromWebAppsFileNamedByPath() throws Exception {
        // vs3 names an absolute webapps_file, the two-entry root/vs3-apps.xml.
        String out = server.run("Deploy", "list", "-i", "web1", "-v", "vs3");
        assertTrue(out, out.contains("URI Path:  /a\n  Directory: /srv/a"));
        assertTrue(out, out.contains("URI Path:  /b\n  Directory: /srv/b"));
        assertTrue(out, out.contains("Total number of web applications deployed: 2"));
    }

    @Test
    public void deleteSoftHardAndUnknown() throws Exception {
        String soft = server.root.resolve("apps/soft").toString();
        String hard = server.root.resolve("apps/hard").toString();
        server.run("Deploy", "deploy", "-u", "/soft", "-i", "web1", "-v", "vs1", "-d", soft, war);
        server.run("Deploy", "deploy", "-u", "/hard", "-i", "web1", "-v", "vs1", "-d", hard, war);

        // The last argument is the delete mode: soft keeps the files on disk, hard removes the
        // directory.
        String out = server.run("Deploy", "delete", "-u", "/soft", "-i", "web1", "-v", "vs1", "soft");
        assertTrue(out, out.contains("Web application delete successful"));
        assertTrue(Files.exists(Path.of(soft, "index.html")));
        out = server.run("Deploy", "delete", "-u", "/hard", "-i", "web1", "-v", "vs1", "hard");
        assertTrue(out, out.contains("Web application delete successful"));
        assertFalse(server.read("config/web-apps.xml").contains("uri="));
        // Waits up to 5 seconds (50 × 100 ms) for the hard directory to disappear before
        // asserting.
        for (int i = 0; i < 50 && Files.exists(Path.of(hard)); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(Path.of(hard)));

        // A URI already deleted is reported as invalid.
        out = server.run("Deploy", "delete", "-u", "/soft", "-i", "web1", "-v", "vs1", "soft");
        assertTrue(out, out.contains("Invalid URI specified with -u option."));

        // Truncated XML: deleteWebApplication must throw rather than return as if the entry were
        // removed.
        server.write("config/broken.xml", "<vs><web-app uri=\"/a\"");
        try {
            new Deploy(null, null, null, null).deleteWebApplication("/a", server.inst.resolve("config/broken.xml").toString());
            fail("a web-apps file that cannot be read must not pass as deleted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void deployAsCallFromOtherCode() throws Exception {
        String xml = server.inst.resolve("config/web-apps.xml").toString();
        String folder = server.root.resolve("docs").toString();
        // A folder passed with no target dir is expected to be registered with dir equal to that
        // folder, and calling it twice must not throw.
        new Deploy(xml, "/docs", folder, null).process(server.root.toString());
        // A URI already deployed must not stop the next call from deploying.
        new Deploy(xml, "/docs", folder, null).process(server.root.toString());
        String dir = server.root.resolve("apps/shop").toString();
        // A war with a target dir is expected to be extracted there and registered with that dir.
        new Deploy(xml, "/shop", war, dir).process(server.root.toString());

        String apps = server.read("config/web-apps.xml");
        assertTrue(apps, apps.contains("<web-app uri=\"/docs\" dir=\"" + folder + "\"/>"));
        assertTrue(apps, apps.contains("<web-app uri=\"/shop\" dir=\"" + dir + "\"/>"));
        assertTrue(Files.exists(Path.of(dir, "index.html")));
    }

    @Test
    public void mistakesAnswerAsWritten() throws Exception {
        // Each case checks the exact message: URI without leading "/", a directory given as war,
        // an unknown delete mode, and list without -v.
        assertTrue(server.run("Deploy", "deploy", "-u", "shop", "-i", "web1", "-v", "vs1", war)
            .contains("must start with a \"/\" symbol"));
        assertTrue(server.run("Deploy", "deploy", "-u", "/shop", "-i", "web1", "-v", "vs1", server.root.toString())
            .contains("Invalid .war file."));
        assertTrue(server.run("Deploy", "delete", "-u", "/shop", "-i", "web1", "-v", "vs1", "medium")
            .contains("Invalid delete mode"));
        assertTrue(server.run("Deploy", "list", "-i", "web1").contains("wdeploy list: Too few arguments"));
    }

    @Test
    public void docRootVariablesLookInVsThenClassThenServer() throws Exception {
        XmlNode serverNode = new XmlConfig(server.inst.resolve("conf_bk/server.xml").toString())
            .parseConfig().findConfig("SERVER");
        // tag comes from vs1's VARS ("vs"), level from the class ("class"), docroot from SERVER,
        // id is vs1, and $nope is defined nowhere.
        assertEquals("vs|class|" + server.root + "/docs|vs1|$nope",
            DocRootBean.evaluateDocroot("vs1", "defaultclass", "$tag|$level|$docroot|$id|$nope", serverNode));
    }
}
