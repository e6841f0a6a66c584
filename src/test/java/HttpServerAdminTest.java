/*
 * Drives HttpServerAdmin.main in this JVM and compares what it prints. states() re-parses
 * config/server.xml to read the state of each VS in defaultclass. The control tests check that
 * start, stop and disable rewrite those states and leave the rest of the file intact. Other tests
 * call CmdUtil helpers directly for object files, document roots and server defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.server.http.util.XmlConfig;
import com.meltatra.server.http.util.XmlNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class HttpServerAdminTest {

    private final ServerRoot server;

    public HttpServerAdminTest() throws Exception {
        server = new ServerRoot();
    }

    private String control(String... options) throws Exception {
        // Five extra slots: the command word first, then four trailing ones for -sinst https-web1
        // -d root.
        String[] args = new String[options.length + 5];
        args[0] = "control";
        System.arraycopy(options, 0, args, 1, options.length);
        System.arraycopy(new String[] {"-sinst", "https-web1", "-d", server.root.toString()}, 0, args, options.length + 1, 4);
        return ServerRoot.printed(() -> HttpServerAdmin.main(args));
    }

    private String states() throws Exception {
        // findConfig returns the first VSCLASS, defaultclass, so states lists vs1, vs2, vs3 in
        // file order, with "-" for a missing state.
        XmlNode vsClass = new XmlConfig(server.inst.resolve("config/server.xml").toString()).parseConfig().findConfig("VSCLASS");
        StringBuilder states = new StringBuilder();
        vsClass.iterate("VS").forEachRemaining(vs -> states.append(((XmlNode) vs).getString("state", "-")).append(' '));
        return states.toString().trim();
    }

    @Test
    public void controlWholeClassTwice() throws Exception {
        // A whole-class stop sets state="off" on every VS of defaultclass.
        assertEquals("all servers off done\n", control("-cl", "defaultclass", "-stop"));
        assertEquals("off off off", states());
        assertEquals("all servers on done\n", control("-cl", "defaultclass", "-start"));
        assertEquals("on on on", states());
        // Neither -start nor -stop: the answer is "Unknown option" and no state changes.
        assertEquals("Unknown option\n", control("-cl", "defaultclass"));
        assertEquals("on on on", states());
        String xml = server.read("config/server.xml");
        // Rewriting the file must keep the SERVER attributes, the escaped "&amp;" text and the
        // other VSCLASS.
        assertTrue(xml, xml.contains("<SERVER legacyls=\"ls1\" >"));
        assertTrue(xml, xml.contains("<DESCRIPTION>Shop &amp; more</DESCRIPTION>"));
        assertTrue(xml, xml.contains("<VSCLASS id=\"other\">"));
    }

    @Test
    public void controlOneServer() throws Exception {
        // -id limits the change to vs2, which gets the state "disable".
        assertEquals("server disable done\n", control("-cl", "defaultclass", "-disable", "-id", "vs2"));
        assertEquals("on disable on", states());
        // vs4 belongs to class other, not defaultclass, so the command is refused and nothing
        // changes.
        assertEquals("Unknown option\n", control("-cl", "defaultclass", "-stop", "-id", "vs4"));
        assertEquals("on disable on", states());
    }

    @Test
    public void helpAndMissingServerRoot() throws Exception {
        String help = ServerRoot.printed(() -> HttpServerAdmin.main(new String[] {"-h"}));
        assertTrue(help, help.contains("control -cl <classname> -disable [-id <id>]"));
        // "list" is no command of this tool, so only the usage line is printed.
        assertEquals("Wrong usage. use -h to see proper usage\n", ServerRoot.printed(() -> HttpServerAdmin.main(new String[] {"list"})));
        // Without -d the child prints "serverRoot is null", even though run sets IWS_SERVER_HOME.
        assertEquals("serverRoot is null\nWrong usage. use -h to see proper usage\n",
            server.run("HttpServerAdmin", "control", "-cl", "defaultclass", "-stop", "-sinst", "https-web1"));
    }

    @Test
    public void objectFileAndDocroot() throws Exception {
        server.write("template.obj.conf", "Service fn=send-file\n");
        String obj = server.inst.resolve("new.obj.conf").toString();
        CmdUtil.createObjectFile("/opt/srv", server.inst.resolve("template.obj.conf").toString(), obj);
        // Three NameTrans lines are expected before the template text, with the given root joined
        // as "/opt/srv//ns-icons".
        assertEquals("<Object name=default>\nNameTrans fn=\"strip-params\"\n"
            + "NameTrans fn=\"NSServletNameTrans\" name=\"servlet\"\n"
            + "NameTrans fn=pfx2dir from=/mc-icons dir=\"/opt/srv//ns-icons\" name=\"es-internal\"\n"
            + "Service fn=send-file\n", Files.readString(Path.of(obj)));

        // The root is returned unexpanded from conf_bk/obj.conf; class other reads
        // conf_bk/other.obj.conf.
        assertEquals("$docroot/$id", CmdUtil.getDocroot(server.root.toString(), "defaultclass", "https-web1"));
        assertEquals("/srv/other", CmdUtil.getDocroot(server.root.toString(), "other", "https-web1"));
    }

    @Test
    public void serverDefaults() throws Exception {
        XmlNode serverNode = new XmlConfig(server.inst.resolve("config/server.xml").toString()).parseConfig().findConfig("SERVER");
        // acl1 is the only ACLFILE, ls1 is the id that legacyls names, and mime1 is the first
        // MIME.
        assertEquals("acl1", CmdUtil.getDefaultAcl(serverNode));
        assertEquals("ls1", CmdUtil.getDefaultLS(serverNode));
        assertEquals("mime1", CmdUtil.getDefaultMime(serverNode));
    }
}
