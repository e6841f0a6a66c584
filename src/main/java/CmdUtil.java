/*
 * Shared helpers for the HttpServerAdmin command-line tool: they print usage text, build an object
 * configuration file, read defaults and the document root from configuration, and write a SERVER
 * node tree back out as server.xml. Each getDefault method scans only the direct children of a
 * parsed SERVER node and returns an id attribute from the first matching child, or an empty string
 * if none matches. writeToXmlFile regenerates the whole file from the node tree, so callers change
 * nodes in memory first and then call it. All methods are static and keep no state between calls.
 */
import com.meltatra.iws.admin.beans.AdminConstants;
import com.meltatra.server.http.util.XmlNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * This class contains non-vs specific methods.
 *
 */
public class CmdUtil implements AdminConstants{
    
    /**
     * Prints the full command reference; the lowercase usage() below prints only a one-line hint,
     * so the two names differ just by case.
     */
    public static void Usage(){
        System.out.println("Usage: ");
        System.out.println("HttpServerAdmin commandname commandoptions -sinst <http instance> -d <serverroot>");
        System.out.println("");
        System.out.println("where commandname can be any one of these:");
        System.out.println("    list create delete control");
        System.out.println("where the command options are as follows");
        System.out.println("    list -l                 list all listen sockets" );
        System.out.println("    list -c                 list all classes" );
        System.out.println("    list -v                 list all virtual servers"); 
        System.out.println("    list -g -lsid <lsid>  list connection groups for a lsid" );
        System.out.println("");
        System.out.println("    create -l -id <id> -ip <ip> -port <port> -sname serverName -defaultvs <defaultvs> [-sec security] [-acct <#accthreads>]");
        System.out.println("    create -c -cl <classname> -docroot <docroot> [-obj <objconf>]");
        System.out.println("    create -v -id <id> -cl <classname> -urlh <urlhosts> -conngroupid <connectiongroupid> [-state <state>] [-docroot <docroot>] [-mime <mime>] [-aclid <aclid>]");
        System.out.println("    create -g -lsid <listensocketid> -ip <ip> -sname <servername> -defaultvs <defaultvs>");
        System.out.println("");        
        System.out.println("    delete -l -id <id>" );
        System.out.println("    delete -c -cl <classname>" );
        System.out.println("    delete -v -id <id> -cl <classname>");
        System.out.println("    delete -g -id <id> -lsid <listensocketid>");
	System.out.println("");
	System.out.println("    control -cl <classname> -start [-id <id>]");
        System.out.println("    control -cl <classname> -stop [-id <id>]");
        System.out.println("    control -cl <classname> -disable [-id <id>]");
	
    }

    /**
     * Builds objFileName from a fixed header followed by the raw bytes of objTemplateFile. The
     * header goes in first through a FileWriter, which truncates any existing file, and that
     * writer is flushed and closed before the second, appending stream opens, so the header comes
     * first in the file.
     */
    public static final void createObjectFile(String serverRoot, String objTemplateFile, String objFileName) throws IOException{        
        int ret;
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            PrintWriter writer;
            writer = new PrintWriter(new BufferedWriter(new FileWriter(objFileName)));
            // Hard coding paramters of OBJ file
            String strippar = "<Object name=default>\nNameTrans fn=\"strip-params\"\n";
            String servlet = "NameTrans fn=\"NSServletNameTrans\" name=\"servlet\"\n";
            String pfx = "NameTrans fn=pfx2dir from=/mc-icons dir=";
            // The icon directory is quoted and built from serverRoot, e.g. serverRoot /opt/ws
            // gives "/opt/ws//ns-icons".
            String nsicons = "\"" + serverRoot + "/" + "/ns-icons\"";
            String esinternal = " name=\"es-internal\"";
            String newline = "\n";

            // The header holds the opening Object line, the strip-params and servlet NameTrans
            // lines, and one pfx2dir line mapping /mc-icons to the icon directory under the name
            // es-internal.
            String buf = strippar + servlet + pfx + nsicons + esinternal + newline;
            writer.write(buf);
            writer.flush();
            writer.close();

            // Append the contents of the template object file
            in = new FileInputStream(objTemplateFile);
	    // Opened in append mode so the header just written is kept.
	    out = new FileOutputStream(objFileName, true);
            // Copies in chunks sized by available(): each pass allocates a buffer that large,
            // writes only the count that read actually returned, and the loop stops once
            // available() reports 0.
            ret = in.available();
            while ( ret > 0) {
                byte[] output  = new byte[ret];
                ret = in.read(output, 0, ret);
                out.write(output, 0, ret);
                ret = in.available();
            }

            in.close();
            out.close();
        } catch (Throwable t) {
	    // Any failure, including throwables other than IOException, is printed and rethrown as an
	    // IOException whose message is the original's toString(); the finally block then closes
	    // whichever streams were opened.
	    t.printStackTrace();
            throw new IOException(t.toString());
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }
        

    /**
     * Returns the id of the first ACLFILE child, or an empty string when there is none or it has
     * no id.
     */
    public static String getDefaultAcl(XmlNode serverNode) {
        String defaultAcl = "";                                      
        
         Iterator iter = serverNode.iterate();
        while(iter.hasNext()) {
             XmlNode node = (XmlNode)iter.next();
             if(node.getName().equals("ACLFILE")) {
                 defaultAcl = node.getString("id", "");
                 break;
             }
         }
         return defaultAcl;
    }

    /**
     * Picks the listen socket that carries a default virtual server: the first LS child whose
     * defaultvs attribute is non-empty. LS nodes without defaultvs are skipped, and an empty
     * string comes back if none qualifies.
     */
    public static String getDefaultLS(XmlNode serverNode) {
        String defaultLS = "";
        
         Iterator iter = serverNode.iterate();
        while(iter.hasNext()) {
           XmlNode node = (XmlNode)iter.next();
            if(node.getName().equals("LS")) {
                 if(! (node.getString("defaultvs", "").equals("") ) ) {
                     defaultLS = node.getString("id", "");
                     break;
                 }
            }
        }
        return defaultLS;
    }
    
    
    //Note: DefaultMime is defined as the id of the FIRST MIME node
    public static String getDefaultMime(XmlNode serverNode) {
        // An empty string is returned when no MIME child exists.
        String defaultMime = "";                                      
        
         Iterator iter = serverNode.iterate();
         while(iter.hasNext()) {
             XmlNode node = (XmlNode)iter.next();
             if(node.getName().equals("MIME")) {
                 defaultMime = node.getString("id", "");
                 break;
             }
         }
         return defaultMime;
    }
      
  

    /**
     * Reads the document root from the class's object file in the instance's conf_bk directory:
     * obj.conf for the class named defaultclass, otherwise <className>.obj.conf. A missing file
     * surfaces as the IOException from FileReader.
     */
    public static String getDocroot(String serverRoot,  String className, String serverInstance) throws IOException {
         
        String objFileName = null;
        int ret = 0;
        BufferedReader reader = null;
        // Fallback returned when no line contains document-root or that line has no root= part.
        String docRoot = "$id/docs";
        
        if(className.equals("defaultclass")) {
            objFileName = serverRoot + "/" + serverInstance + "/" +"conf_bk/" + "obj.conf";
        }
        else {
            objFileName = serverRoot + "/" + serverInstance + "/" +"conf_bk/" + className + ".obj.conf";
        }
        reader = new BufferedReader(new FileReader(objFileName));

        // Extract the doc root from the obj conf file
        String line = reader.readLine();
        String droot = "document-root";
        while( line != null) {
            int max1 = line.length();
            ret = line.indexOf(droot);
            // Only the first line containing document-root is parsed; the break below ends the
            // scan after it whether or not a root was found there.
            if(ret == -1) {
                line = reader.readLine();
                continue; // Document root not here
            }
            // We have the document root-  extract
            line = line.substring(ret + droot.length(), max1);
            max1 = line.length();
            // Worked example: the line 'NameTrans fn=document-root root="/web/docs"' is cut to '
            // root="/web/docs"' after document-root, then to '"/web/docs"' after root=; the first
            // quote is at 0, so substring(1, length-1) gives /web/docs.
            droot = "root=";
            ret = line.indexOf(droot);
            if(ret != -1) {
                docRoot = line.substring(ret + droot.length(), max1);
                max1 = docRoot.length();
                ret = docRoot.indexOf("\"");
                if(ret != -1) {
                    // This drops the text up to the first quote and always drops the last
                    // character, which is the closing quote when the value ends the line; with no
                    // quote, the remainder after root= is returned as is.
                    docRoot = docRoot.substring(ret+1, max1-1);
                }
            }
            break;
        }
        reader.close();
        return docRoot;
    }

    /**
     * Short hint that ControlCommand prints before exiting when a required option is missing.
     */
    public static void usage() {
        System.out.println("Wrong usage. use -h to see proper usage");
    }

    /**
     * Overwrites file with an XML declaration, an internal DOCTYPE declaring the VARS attributes,
     * and the element tree of cn. Only children named VARS, LS, MIME, ACLFILE, VSCLASS and
     * QOSPARAMS are written, grouped in that order regardless of their order in cn; any other
     * child does not reach the output.
     */
    public static final void writeToXmlFile(XmlNode cn, String file) throws IOException {

        try {
            FileOutputStream out = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(out);
            
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            pw.println("<!-- declare any variables to be used in the server.conf file in the ATTLIST below -->");
            pw.println("<!DOCTYPE SERVER SYSTEM \"server.dtd\" [");
            pw.println(" <!ATTLIST VARS");
            pw.println("   docroot CDATA #IMPLIED");
            pw.println("   adminusers CDATA #IMPLIED");
            pw.println("   webapps_file CDATA #IMPLIED");
            pw.println("   webapps_enable CDATA #IMPLIED");
            pw.println("   user CDATA #IMPLIED");
            pw.println("   group CDATA #IMPLIED");
            pw.println("   chroot CDATA #IMPLIED");
            pw.println("   nice CDATA #IMPLIED");
            pw.println("   dir CDATA #IMPLIED");
            pw.println("   accesslog CDATA #IMPLIED");
            pw.println(" >");
            pw.println("]>");
            pw.println();
            pw.print("<" + cn.getName() + " ");
            // The first child of cn is written as a name="value" attribute of the root element
            // instead of as an element, so cn needs at least one child.
            XmlNode versionNode = cn.getFirstChild();
            
            // The qos attributes appear only when qosactive is non-empty; missing intervals then
            // default to 30 and 100.
            String qosActive = cn.getString("qosactive", "");
            String qosMetricsInterval = cn.getString("qosmetricsinterval", "30" );
            String qosRecomputeInterval = cn.getString("qosrecomputeinterval", "100");
            
            if(qosActive.equals("")) {
                pw.print(versionNode.getName() + "=" + "\"" + versionNode.getValue() + "\"" + " >");
            }
            else {
                pw.print(versionNode.getName() + "=" + "\"" + versionNode.getValue()  + "\"" 
                        + " " + "qosactive" + "=" + "\"" + qosActive + "\"" 
                        + " " + "qosmetricsinterval" + "=" + "\"" + qosMetricsInterval + "\"" 
                        + " " + "qosrecomputeinterval" + "=" + "\"" + qosRecomputeInterval + "\"" + " >");
            }
            pw.println();
            // One full pass over the children per element name keeps the grouping order fixed.
            Iterator iter = cn.iterate();
            while(iter.hasNext()) {
                XmlNode node = (XmlNode)iter.next();
                if(node.getName().equals("VARS")) {
                    node.save(pw);
                }
            }
            iter = cn.iterate();
            while(iter.hasNext()) {
                XmlNode node = (XmlNode)iter.next();
                if(node.getName().equals("LS")) {
                    node.save(pw);
                }
            }
            iter = cn.iterate();
            while(iter.hasNext()) {
                XmlNode node = (XmlNode)iter.next();
                if(node.getName().equals("MIME")) {
                    node.save(pw);
                }
            }
            iter = cn.iterate();
            while(iter.hasNext()) {
                XmlNode node = (XmlNode)iter.next();
                if(node.getName().equals("ACLFILE")) {
                    node.save(pw);
                }
            }
            iter = cn.iterate();
            while(iter.hasNext()) {
                XmlNode node = (XmlNode)iter.next();
                if(node.getName().equals("VSCLASS")) {
                    node.save(pw);
                }
            }
            iter = cn.iterate();
            while(iter.hasNext()) {
                XmlNode node = (XmlNode)iter.next();
                if(node.getName().equals("QOSPARAMS")) {
                    node.save(pw);
                }
            }
            pw.println("</" + cn.getName() + ">");
            // PrintWriter does not throw on write errors, so checkError() is how a failed write
            // shows up here.
            if (pw.checkError()) throw new IOException("Error writing " + file);
            pw.close();
            out.close();
        }
        catch (Throwable t) {
            // Every failure, including the checkError one above, is rethrown as a new IOException
            // carrying only the original's toString() text.
            throw new IOException(t.toString());
        }
    }

}
