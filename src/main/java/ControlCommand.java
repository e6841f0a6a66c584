/*
 * Changes the state value of virtual servers in an instance's server.xml, either for every VS of
 * one VSCLASS or for the single VS with a given id. It parses the file into a node tree, edits the
 * state children in memory, and rewrites the whole file through CmdUtil.writeToXmlFile after each
 * change.
 */
import com.meltatra.iws.admin.beans.AdminConstants;
import com.meltatra.server.http.util.XmlConfig;
import com.meltatra.server.http.util.XmlNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;

/**
 * Handles the control command: sets the state of the virtual servers
 * of a class, or of a single virtual server, in server.xml.
 */
public class ControlCommand implements AdminConstants {




    /**
     * Reads -d, -sinst, -cl and -id from options and returns a status message; a missing -d or
     * -sinst ends the process through System.exit(0).
     */
    public String process(HashMap options) throws ServletException, IOException {

        String serverRoot = (String) options.get("-d");
        if(serverRoot == null) {
            System.out.println("serverRoot is null");
            CmdUtil.usage();
            System.exit(0);
        }
        String serverInstance = (String) options.get("-sinst");
        if(serverInstance == null) {
            System.out.println("serverInstance is null");
            CmdUtil.usage();
            System.exit(0);
        }
        String className = (String) options.get("-cl");
        String id = (String) options.get("-id");


        // server.xml lives under <serverRoot>/<serverInstance>/config.
        String cf = serverRoot + "/" + serverInstance + "/" + "config/server.xml";
        XmlConfig config = new XmlConfig(cf);
        XmlNode rootNode = null;
        // Parse failures of any kind are reported as ServletException.
        try {
            rootNode = config.parseConfig();
        } catch (Throwable e) {
            throw new ServletException(e.toString());
        }
        // Config File Processing
        XmlNode serverNode = rootNode.findConfig("SERVER");
        XmlNode cn = null;
        XmlNode vsClassNode = new XmlNode();

        String state = null;
        // -start wins over -stop, which wins over -disable; with none of them, nothing is written.
        if(options.containsKey("-start")) {
            state = "on";
        }
        else if (options.containsKey("-stop")) {
            state = "off";
        }
        else if (options.containsKey("-disable")) {
            state = "disable";
        }
        else {
            return "Unknown option";
        }

        // There is no break, so if several VSCLASS nodes share the id the last one is used; with
        // no match vsClassNode stays the empty node created above.
        Iterator iter = serverNode.iterate("VSCLASS");
        while (iter.hasNext()) {
            cn = (XmlNode)iter.next();
            if(cn.getString("id","null").equals(className)) {
                vsClassNode = cn;
            }
        }
        Iterator vsIterator = vsClassNode.iterate("VS");
        while(vsIterator.hasNext()) {
            XmlNode vsXmlNode = (XmlNode) vsIterator.next();
            // Without -id every VS of the class is updated, and the all-servers message is
            // returned once the last VS has been handled, even if that VS had no state child.
            if(id == null) {
                // All the virtual servers for this class
                Iterator it = vsXmlNode.iterate("state");
                while(it.hasNext()) {
                    XmlNode xn = (XmlNode)it.next();
                    if(xn.getName().equals("state")) {
                        xn.setValue(state);
                        // The file is rewritten after each state change, so with three state nodes
                        // it is written three times.
                        CmdUtil.writeToXmlFile(serverNode, cf);
                    }
                }
                if( ! vsIterator.hasNext()) {
                    return "all servers " + state + " done";
                }
            }
            else {
                // With -id only the first VS whose id matches and has a state child is changed,
                // and only its first state child.
                if( vsXmlNode.getString("id","null").equals(id)) {
                    // We have the virtual server node
                    Iterator it = vsXmlNode.iterate("state");
                    while(it.hasNext()) {
                        XmlNode xn = (XmlNode)it.next();
                        if(xn.getName().equals("state")) {
                            xn.setValue(state);
                            CmdUtil.writeToXmlFile(serverNode, cf);
                            return "server " + state + " done"; // processing done.
                        }                    
                    }
                }
            }
        }
        // Reached when the class has no VS, no VS matches -id, or no matching VS has a state
        // child.
        return "Unknown option";
    }

}
