/*
 * Command-line tool that deploys, deletes or lists web applications recorded in a virtual server's
 * web-apps XML file under a server root given by the IWS_SERVER_HOME system property. main hands
 * the arguments to validateArgs, which fills a Hashtable of options and finds that XML file
 * through server.xml, or through the virtual server's document root read from obj.conf. Deploy
 * unpacks a war into a directory, appends a web-app entry and rewrites the file. Delete removes
 * the entry and, in hard mode, the directory. The static matchFlag carries each outcome back to
 * main for its final message.
 */
import com.meltatra.iws.admin.beans.DocRootBean;
import com.meltatra.server.http.util.XmlConfig;
import com.meltatra.server.http.util.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Deploy {

    /**
     * Target directory for the war contents; process1 replaces it with warFileName when that path
     * is already a directory.
     */
    public String   dirToExtract;
    public String   warFileName;
    public String   uriPath;
    public String   webAppXmlFile;

    /**
     * Separators used to build paths; getPlatform chooses which pair applies.
     */
    private static String   SLASH			           = "/";
    private static String   NT_SLASH		           = "\\";
    /**
     * Name of the system property holding the server root; every path built here starts with its
     * value, so it must be set before any lookup.
     */
    private static String   SERVER_ROOT  	           = "IWS_SERVER_HOME";
    private static String   SERVER_XML_FILE     	   = "server.xml";
    private static String   WEBXML_DTD_ID              = "-//Sun Microsystems, Inc.; iPlanet//DTD Virtual Server Web Applications 6.0//EN";
    private static String   WEBXML_DTD_RESOURCE        = "/iws-webapps_6_0.dtd";
    /**
     * Outcome code shared through static state: 1 means success, 0 means the uri is already
     * deployed (set by process1), and 2 means delete found no matching uri (set by
     * deleteWebApplication).
     */
    private static int        matchFlag = 1;    
    
    private static String USAGE = 
        "Usage:\n" +
        "wdeploy deploy -u <uri_path> -i <instance> -v <vs_id> [-d <directory] <war_file>\n" +
        "wdeploy delete -u <uri_path> -i <instance> -v <vs_id> hard|soft\n" +
    "wdeploy list -i <instance> -v <vs_id>\n";

    
 /**
  * Only stores the values that process1 reads; nothing is checked here.
  */
 public Deploy(   String sXmlFile, String sURIPath, 
	              String sWarFileName,  String sDirToExtract) { 

	   webAppXmlFile = sXmlFile;

	   uriPath = sURIPath;

	   warFileName = sWarFileName;

	   dirToExtract = sDirToExtract;

    }

    /**
     * Each entry comes from getList as "uri=dir" and is split at its first '='. For example,
     * "/shop=/docs/shop" prints URI Path /shop and Directory /docs/shop. count starts at 1, so the
     * total printed is count-1, the number of entries.
     */
    private static void ShowList(Vector v) {
	int count = 1;
	int br;
	int len = v.size();
			    
	while ( count - 1 < len ) {
	    String s = (String) v.get(count -1);
	    br = s.indexOf("=");
	    System.out.println("Web application: " + count);
	    System.out.println("  URI Path:  " + s.substring(0, br));
	    System.out.println("  Directory: " + s.substring(br+1, s.length()));
	    System.out.println("");
	    count = count + 1;
	}

	System.out.println("Total number of web applications deployed: " + (count-1));
    }

    /**
     * Any option other than "deploy" is reported as "delete".
     */
    private static String ShowMsg(String s) {
	if ( s.equals("deploy") )
	    return "deploy";
	else
	    return "delete";
    }

    /**
     * On UNIX this starts /bin/rm -rf and returns without waiting for it to finish. On WINNT it
     * only asks the user to delete the directory. Any exception is printed and not rethrown.
     */
    private void deleteFile(String fileName) {

	File afile = new File(fileName);

	try {
	    if (afile.isDirectory()) {

		Runtime rt = Runtime.getRuntime();

		if (getPlatform().equals("WINNT"))
		    System.out.println("Delete the directory " + fileName + " manually.");
		else 
		    rt.exec(new String[] {"/bin/rm", "-rf", afile.toString()});

	    } else System.out.println(fileName + ": directory not present");

	} catch (Exception e) { System.out.println("Error deleting the directory " + fileName); }

    }

    /**
     * Removes the first web-app whose uri equals sURIPath and rewrites the file only when one was
     * removed. Failures are printed and rethrown so that main reports them.
     */
    public void deleteWebApplication(String sURIPath, String webAppXmlFile) throws Exception {

	boolean exists = false;

	try {

	    XmlNode xmlRoot = null;

	    xmlRoot 
		= new XmlConfig(webAppXmlFile,
	                        WEBXML_DTD_ID,
				WEBXML_DTD_RESOURCE).parseConfig();

	    XmlNode vsNode = xmlRoot.findConfig("vs");

	    Iterator iter = vsNode.iterate("web-app");

	    // Set to 2 before the scan so that "no match" survives the loop; main then skips removing
	    // the directory and reports an invalid URI.
	    matchFlag = 2;

	    while( iter.hasNext() ) {
		XmlNode node = (XmlNode)iter.next();

		// The loop stops at the first match, so at most one entry is removed even if the uri
		// appears twice.
		if ( node.getString("uri", null).equals(sURIPath) ) {
		    exists = true;
		    vsNode.removeChild(node);
		    matchFlag = 1;
		    break;
		} else exists = false;

	    }

		if (exists == true) {

		    writeToXmlFile(vsNode, webAppXmlFile);
		}

	}  catch (Exception e) { System.out.println("Error deleting the web application"); throw e; }

    }

    /**
     * Returns the dir of the first web-app whose uri matches, or null when none does. A parse
     * failure ends the process instead of returning.
     */
    private static String getDirToExtract(String sWebAppXmlFile, String sURIPath) {

	String sDir = null;

	try {

	    XmlNode xmlRoot = null;

	    xmlRoot 
		= new XmlConfig(sWebAppXmlFile, 
		                WEBXML_DTD_ID, 
				WEBXML_DTD_RESOURCE).parseConfig();

	    XmlNode vsNode = xmlRoot.findConfig("vs");

	    Iterator iter = vsNode.iterate("web-app");

	    while( iter.hasNext() ) {

		XmlNode node = (XmlNode)iter.next();

		if ( node.getString("uri", null).equals(sURIPath) ) {
		    sDir = node.getString("dir", null);
		    break;
		}

	    } // while

	} catch (Exception e) {
            System.out.println("Cannot determine the directory " +  
	                        "corresponding to the URI - " + sURIPath);
	    System.out.println(USAGE);
	    System.exit(0);
	}

	return sDir;

    }

    /**
     * Reads conf_bk/server.xml under the instance directory to find the VSCLASS holding the VS
     * with id sVid. It then reads that class's obj.conf and takes the root= value from the first
     * line mentioning document-root. Variables in that value are expanded by DocRootBean, and
     * "$id/docs" is kept as the value when no such line is found.
     */
    public static String getDocRoot(String sVid, String sInstance) throws Exception {

	BufferedReader br;
    File         confFile;
    String       objConfFile = null;
	    String vsClass = null;
	    XmlNode xmlRoot = null;
	boolean found = false;
	    Iterator iterator;

	String sDocRoot = "$id/docs";
	String sServerRoot = System.getProperty(SERVER_ROOT);

	    String sFileName = null;

	// The doc root is read from the conf_bk copy of server.xml, the same location
	// getwebappsxmlFile uses.
	if ( getPlatform().equals("WINNT")) {
	    sFileName
		= sServerRoot + NT_SLASH 
		              + sInstance + NT_SLASH
		              + "conf_bk" + NT_SLASH
			      + SERVER_XML_FILE;
	} 
	else { // UNIX
	    sFileName
		= sServerRoot + SLASH 
		              + sInstance + SLASH
			      + "conf_bk" + SLASH
			      + SERVER_XML_FILE;
        }

        confFile = new File(sFileName);

        if (confFile.exists()) {

            if (!confFile.canRead()) {

		System.out.println("Cannot read " + sFileName + 
				   ". Check file permissions.");

		System.out.println("");
		System.out.println(USAGE);
		System.exit(0);
	    }

	} else {

	    System.out.println("Cannot find " + sFileName);
	    System.out.println("");
	    System.out.println(USAGE);
	    System.exit(0);
	}

	XmlConfig xConf = new XmlConfig(sFileName);

	try {
	    xmlRoot = xConf.parseConfig();
	} catch (Exception e) {
	    System.out.println("Error encountered while parsing " + sFileName);
	    System.exit(0);
	}

	XmlNode serverNode = xmlRoot.findConfig("SERVER");

		iterator = serverNode.iterate("VSCLASS");

		// found ends both loops at the first matching VS. If no VS matches, vsClass stays null and
		// the equals call below throws NullPointerException, which main reports together with the
		// usage text.
		while (iterator.hasNext() && !found) {

		    XmlNode childNode = (XmlNode)iterator.next();
		    Iterator iter = childNode.iterate("VS");

		    while (iter.hasNext() && !found) {
		        XmlNode node = (XmlNode)iter.next();

		        if (sVid.equals(node.getString("id", null))) {
		            found = true;	
		        }
		    }

		    if (found) {
		        vsClass = childNode.getString("id", null);
		    }
	    } // end while

		// The class named "defaultclass" uses plain obj.conf, and any other class uses
		// "<class>.obj.conf" in the same directory.
		if (vsClass.equals("defaultclass")) {

			if (getPlatform().equals("WINNT"))
		        objConfFile = sServerRoot + NT_SLASH + sInstance + NT_SLASH + "conf_bk" + NT_SLASH + "obj.conf";
			else 
		        objConfFile = sServerRoot + SLASH + sInstance + SLASH + "conf_bk" + SLASH + "obj.conf";

	    } else {

			if (getPlatform().equals("WINNT"))
		        objConfFile = sServerRoot + NT_SLASH + sInstance + NT_SLASH + "conf_bk" + NT_SLASH + vsClass + ".obj.conf";
			else
		        objConfFile = sServerRoot + SLASH + sInstance + SLASH + "conf_bk" + SLASH + vsClass + ".obj.conf";
		}

	br = new BufferedReader(new FileReader(objConfFile));

	    String s = br.readLine();

	    while (s != null) {

		int idxt = s.length();

		int idx = s.indexOf("document-root");

		if (idx == -1) {
		    s = br.readLine();
		    continue;
		}

		    // 13 is the length of "document-root", so s1 holds the rest of the line. For example,
		    // `NameTrans fn="document-root" root="/var/docs"` gives `" root="/var/docs"`, then
		    // root= yields `"/var/docs"`, and stripping the quotes leaves /var/docs.
		    String s1 = s.substring(idx+13, idxt);

		    int idxt1 = s1.length();

		    int idx1 = s1.indexOf("root=");

		    if (idx1 != -1) {

			sDocRoot = s1.substring(idx1+5, idxt1);

			int idxt2 = sDocRoot.length();
			
			idx = sDocRoot.indexOf("\"");

			// Cutting at idxt2-1 assumes the closing quote is the last character of the line.
			if (idx != -1) {

			    // strip the enclosing double quotes
			    sDocRoot = sDocRoot.substring(idx+1, idxt2-1);

			}

		    }

		    // Only the first line containing document-root is used, even when it has no root=
		    // part.
		    break;
	    }
	    br.close();
	    // evaluate the variables in the docroot path
	    sDocRoot = DocRootBean.evaluateDocroot(sVid, vsClass, sDocRoot, serverNode);

	// this path could contain a "/" in the path.
	// on NT this needs to be replaced.

	if ( getPlatform().equals("WINNT"))
	    return sDocRoot.replace('/', '\\');
	else 
	    return sDocRoot;
    }

    /**
     * Builds one "uri=dir" string per web-app in file order. A missing attribute appears as the
     * text "null". A parse failure prints usage and exits.
     */
    private static Vector getList(String sWebAppXmlFile) 
    {
	Vector v = new Vector();
      
    try 
    {
       XmlConfig config = new XmlConfig(sWebAppXmlFile, WEBXML_DTD_ID, WEBXML_DTD_RESOURCE);
		XmlNode xmlRoot = config.parseConfig();
		XmlNode vsNode = xmlRoot.findConfig("vs");
      Iterator iter = vsNode.iterate("web-app");

	    while(iter.hasNext()) {
	    	XmlNode node = (XmlNode)iter.next();
	    	String uri = node.getString("uri",null);
	    	String dir = node.getString("dir", null);
	    	v.add( uri + "=" + dir);
		}
	    
	    return v;
      }
      catch (Exception e) 
      {
        System.out.println("Cannot form the list of installed uris.");
        System.out.println(USAGE);
        System.exit(0);
      }
      
      return v;
   }

   /**
    * The result depends only on File.separator: "/" gives UNIX and any other separator gives
    * WINNT.
    */
   private static String getPlatform() {

       File file;

       String sServerRoot = System.getProperty(SERVER_ROOT);

       file = new File(sServerRoot);

       String f = File.separator;
       
       if (f.equals("/"))
	   return "UNIX";
       else 
	   return "WINNT";
   }

   /**
    * Looks in server.xml for the VS with id sVid and reads its VARS webapps_file value. The exact
    * name "web-apps.xml" maps to the instance's config directory, and any other value is used as
    * given. Without such a value it falls back to docRoot/web-apps.xml, which must exist. Errors
    * go to stderr and yield null, which validateArgs reports as no web applications configured.
    */
   private static String getwebappsxmlFile(String sInstance, String sVid)
        throws Exception {

      String webAppXmlFile = null;

      Iterator iterator;

	XmlNode xmlRootNode = null; 

       String serverXmlFile = null;

       File confFile;

	if ( getPlatform().equals("WINNT")) {
	    serverXmlFile = System.getProperty(SERVER_ROOT)
			    + NT_SLASH + sInstance
			    + NT_SLASH + "conf_bk"
			    + NT_SLASH + SERVER_XML_FILE;
	} else {
	    serverXmlFile = System.getProperty(SERVER_ROOT)
		            + SLASH + sInstance
			    + SLASH + "conf_bk"
			    + SLASH + SERVER_XML_FILE;
	}
        confFile = new File(serverXmlFile);

        if (confFile.exists()) {

            if (!confFile.canRead()) {

		System.out.println("Cannot read " + serverXmlFile + 
				   ". Check file permissions.");

		System.out.println("");
		System.out.println(USAGE);
		System.exit(0);
	    }

	} else {

	    System.out.println("Cannot find " + serverXmlFile);
	    System.out.println("");
	    System.out.println(USAGE);
	    System.exit(0);
        }

       XmlConfig xConf = new XmlConfig(serverXmlFile);

	try {

	    xmlRootNode = xConf.parseConfig();

	} catch (Exception e) {

	    System.out.println("Error encountered while parsing " + serverXmlFile);
	    System.exit(0);
	}

	iterator = xmlRootNode.iterate("SERVER");

       // First find the specified VS class

       while (iterator.hasNext()) {

	   XmlNode serverNode = (XmlNode)iterator.next();

	   Iterator iterator2 = serverNode.iterate("VSCLASS");

	   while ( iterator2.hasNext() ) {

	       XmlNode vsClassNode = (XmlNode)iterator2.next();

	       Iterator vs_list = vsClassNode.iterate("VS");

	       while ( vs_list.hasNext() ) {

		   XmlNode vs = (XmlNode) vs_list.next();

		   if ( sVid.equals( vs.getString("id", null)) ) {

		    XmlNode vars = vs.findConfig("VARS");

		    if ( vars != null && vars.getString("webapps_file", null) != null ) { 

				String sourcefile = vars.getString("webapps_file", null);
				if (sourcefile.equals("web-apps.xml")) {
					if (getPlatform().equals("WINNT"))
				    	webAppXmlFile = System.getProperty(SERVER_ROOT)
							    	+ NT_SLASH + sInstance
							    	+ NT_SLASH + "config"
							    	+ NT_SLASH + sourcefile;
					else
				    	webAppXmlFile = System.getProperty(SERVER_ROOT)
							    	+ SLASH + sInstance
							    	+ SLASH + "config"
							    	+ SLASH + sourcefile;
				}
				else
				    webAppXmlFile = sourcefile;

				// The first VS with the id and a VARS node naming webapps_file decides the file.
				// The document root fallback below runs only when none did.
				return webAppXmlFile;
		    }
		}
	    }
	    } // while
	}

	try {

	    // Always true at this point, because every path found above has already returned.
	    if ( webAppXmlFile == null ) {

		// Any exception from getDocRoot, including the NullPointerException for an unknown VS id,
		// is caught below and turns into a null result.
		String docRoot = getDocRoot(sVid, sInstance);

		if ( docRoot != null) {
		    if ( getPlatform().equals("WINNT") )
			webAppXmlFile = docRoot + NT_SLASH + "web-apps.xml";
		    else 
			webAppXmlFile = docRoot + SLASH + "web-apps.xml";
		}
		else 	   
		    throw new Exception("Cannot find virtual server document root");
		
		File webAppXmlFileDir = new File(webAppXmlFile);

		if ( !webAppXmlFileDir.exists() ) {
		
		    throw new Exception("Cannot find " + webAppXmlFile);
		}
	    }


	} catch (Exception e) {
	    webAppXmlFile = null;
	    System.err.println(e.getMessage());
	}
	finally {

	    // Returning from finally gives either the path built above or the null set in the catch
	    // block.
	    return webAppXmlFile;
	}   
    }


    /**
     * Flow: validate arguments, run list, deploy or delete, then print a message chosen by
     * matchFlag. A usage error exits through System.exit(0).
     */
    public static void main(   String[] args )
    {
	    String deploy_option = null;
	    String sDeleteOption = null;

	    try 
	    {
	    	Hashtable options = new Hashtable();

	    	if (args.length == 0) { 
	    	    System.out.println(USAGE);
	    	    System.exit(0);
	    	}

			if (validateArgs(args, options) == false) {
			    System.out.println(USAGE);
			    System.exit(0);
			}

			// "DepOption", "-v", "-i" and "-x" are all present once validateArgs returns true,
			// because it returns true only after storing "-x".
			deploy_option = options.get("DepOption").toString();

			String sWebAppXmlFile = options.get("-x").toString();
			  
			String sURIPath = null;

			if ( options.containsKey("-u") ) {
			    sURIPath = options.get("-u").toString();
			}

    		String sVid = options.get("-v").toString();

			String sInstance = options.get("-i").toString();

			File afile;

			String sWarFileName = null;

			if ( options.containsKey("WarFileName")) {
	    		sWarFileName = options.get("WarFileName").toString();
			}
	
			String sDirToExtract = null;

			// list prints and exits, so it never reaches the matchFlag messages.
			if ( deploy_option.equals("list")) {

	    		ShowList(getList(sWebAppXmlFile));
	    		System.exit(0);
			}

			if ( deploy_option.equals("deploy")) {
		
	    		// Without -d, the war is unpacked into the virtual server's document root.
	    		if ( options.containsKey("-d") )
	    			sDirToExtract = options.get("-d").toString();
	    		else sDirToExtract = getDocRoot(sVid, sInstance);

	    		if ( sDirToExtract != null ) {
		
					afile  = new File(sDirToExtract);

					// A missing directory is created with any missing parents. If the path exists
					// as a plain file, mkdirs fails and the run exits.
					if (!afile.exists() || !afile.isDirectory()) {
		    			System.out.println("The directory " + sDirToExtract +
					    			   " does not exist. Creating it.");
						if (!afile.mkdirs()){
						   System.out.println("Cannot create " + sDirToExtract + ". Check permissions.");
			    		   System.out.println(USAGE);
		    			   System.exit(0);
						}
		
					}else {
					   if (!afile.canWrite()) {
			    		  System.out.println("The directory " + sDirToExtract +
						    			     " is not writable.");
			    		  System.out.println(USAGE);
			    		  System.exit(0);
		   				}
					}
				} else {
		    		System.out.println("The directory in which to deploy " +
					       		       "the web application has not been specified.");
		    		System.out.println("Specify it using the -d option or ensure " +
				           	   		   "that a document root is specified for");
		    		System.out.println("the virtual server in which the " +
				           	   		   "web applications are being deployed.");
		    		System.out.println(USAGE);
		    		System.exit(0);
				}
			} else { // delete

			// obtain the directory name for delete

	    	sDirToExtract = getDirToExtract(sWebAppXmlFile, sURIPath);
	   
			// validateArgs always stores DeleteOption for delete, so sDeleteOption is set here.
			if ( options.containsKey("DeleteOption"))
			    sDeleteOption = options.get("DeleteOption").toString();

			// Only hard mode checks the directory, because only hard mode removes it. When the uri
			// is not registered, sDirToExtract is null and the checks are skipped.
			if ( sDeleteOption.equals("hard") && sDirToExtract != null ) {

			    afile  = new File(sDirToExtract);

			    if (!afile.exists() || !afile.isDirectory()) {

				System.out.println("The directory " + sDirToExtract + " doesn't exist.");
		    	
				System.out.println(USAGE);

				System.exit(0);

			    } else {
				
				if (!afile.canWrite()) {
				    
				    System.out.println("The directory " + sDirToExtract + " is not writable.");
					
				    System.out.println(USAGE);

					System.exit(0);
			    }
			}
		    }
		    }

		    if ( options.containsKey("DeleteOption") ) 
		    	sDeleteOption = options.get("DeleteOption").toString();

	    	Deploy deploy = new Deploy(sWebAppXmlFile, sURIPath, sWarFileName, sDirToExtract);

		    if (deploy_option.equals("deploy"))
				deploy.process1();
		    else { // delete
		
				if ( sDeleteOption.equals("hard")) {

		    		deploy.deleteWebApplication(sURIPath, sWebAppXmlFile);

					// matchFlag is 2 when no entry matched, and in that case the directory is left
					// alone.
					if (matchFlag != 2) 
						deploy.deleteFile(sDirToExtract);
				}
				else // soft

		    		deploy.deleteWebApplication(sURIPath, sWebAppXmlFile);
			}

	
			// For deploy, 0 means process1 found the uri already registered and changed nothing.
			switch (matchFlag) {

			case 0:
				System.out.println("This web application is already deployed");
				break;
			case 2:
				System.out.println("Invalid URI specified with -u option.");
				break;
			default:
				System.out.println("Web application " + ShowMsg(deploy_option) + " successful");
			}

        } catch ( Exception e ) {

	    // A NullPointerException has no useful message, so the usage text is shown instead.
	    if ( e instanceof java.lang.NullPointerException ) {

		System.out.println("Failed to " + ShowMsg(deploy_option) + " the web application");

		System.out.println(USAGE);
	    }
	    else 

		System.out.println("Failed to " + ShowMsg(deploy_option) + " the web application: " + e.getMessage());
	}
    }

    /**
     * Entry point for callers other than main: it sets the server root property and then runs
     * process1 with the fields given to the constructor.
     */
    public void process(String sServerRoot) throws Exception {

	File file;

	try {

	    file = new File(sServerRoot);

	    if ( file.exists() ) {

		System.setProperty(SERVER_ROOT, sServerRoot);

		process1();

	    } else throw new Exception("Invalid IWS_SERVER_HOME setting");

	} catch (Exception e) {

	    throw e; 
	}

    }

    /**
     * Registers the war under uriPath unless that uri is already present, in which case it sets
     * matchFlag to 0 and writes nothing. matchFlag is reset to 1 first so that an earlier status
     * does not leak in.
     */
    public void process1() throws Exception {

	XmlNode xmlRoot = null;

	XmlConfig xConf 
		    = new XmlConfig(webAppXmlFile, WEBXML_DTD_ID, WEBXML_DTD_RESOURCE);

	try {

	    xmlRoot = xConf.parseConfig();

	} catch (Exception e) {

	    throw new Exception("Error encountered while parsing " + 
				 webAppXmlFile);
	}

	XmlNode vsNode = xmlRoot.findConfig("vs");

	Iterator iter = vsNode.iterate("web-app");

	matchFlag = 1;

	while( iter.hasNext() ) {
	    XmlNode webAppNode = (XmlNode)iter.next();
	    if ( uriPath.equals(webAppNode.getString("uri", null)) ) {
				matchFlag = 0;
				break;
			}
	}

	File s = new File(warFileName);
	// A missing war path ends the process here, before the XML file is touched.
	if (!s.exists()){
	    System.out.println(warFileName + " does not exist");
	    System.exit(0);
	}

	if ( matchFlag != 0 ) {

	    // A directory is registered in place, with no copy made, and its path becomes the recorded
	    // dir.
	    if (s.isDirectory()) {
			dirToExtract = warFileName;
	    } else {
			UnZips.unzipit(warFileName, dirToExtract);
	    }

	    // The new entry gets uri and dir children and is appended after the existing web-apps. The
	    // whole file is then rewritten.
	    XmlNode webAppNode = new XmlNode(vsNode, "web-app", "", "", 0);
	    webAppNode.addChild("uri", uriPath, "", 0, true);
	    webAppNode.addChild("dir", dirToExtract, "", 0, true);
	    vsNode.addChild(webAppNode);
	    writeToXmlFile(vsNode,webAppXmlFile);

	}

    }

    /**
     * Sets the root property only for an existing path. Static lookups read the property, so this
     * must run before them.
     */
    public void setServerRoot(String sServerRoot) throws Exception {

	File file;

	try {

	    file = new File(sServerRoot);

	    if (file.exists()) {

		System.setProperty(SERVER_ROOT, sServerRoot);

	    } else 
		throw new Exception(sServerRoot + " doesn't exist ");

	} catch ( Exception e) { 

	    throw e;
	}

    }

    /**
     * Fills ht with DepOption, the option values, WarFileName or DeleteOption, and finally "-x"
     * with the web-apps file path. It returns false after printing a reason.
     */
    private static boolean validateArgs(String[] args, Hashtable ht)
        throws Exception {
        
    int deploy_cmd_min_args = 8;
    int delete_cmd_min_args = 8; 
    int list_cmd_min_args = 5;
    int len = args.length;

    boolean isListCmd = false;
    String deploy_option = null;
 
 	deploy_option = args[0];
	if ( (!deploy_option.equals("deploy")) &&
	     (!deploy_option.equals("delete")) && 
	     (!deploy_option.equals("list"))  ) {
                System.out.println("wdeploy: invalid option - " + deploy_option);
				return false;
	}
	ht.put("DepOption",deploy_option);


	if ( deploy_option.equals("deploy") ) {

	    // For example, "deploy -u /shop -i inst1 -v vs1 app.war" has 8 arguments, which is the
	    // minimum. -i is stored as "https-inst1".
	    if ( deploy_cmd_min_args > len ) {
			System.out.println("wdeploy deploy: Too few arguments");
			return false;				 
	    }


	    // The scan stops before the last argument, which is kept as the war file. Each flag takes
	    // the next argument as its value.
	    for (int i = 1; i < len-1; i++) {

		if ( args[i].equals("-u") || 
		     args[i].equals("-i") || 
		     args[i].equals("-v") || 
		     args[i].equals("-d") )  {

		     // the option's value is the following argument
		     if ( args[i].equals("-i") ) {
		        String ival = "https-" + args[i+1];
		        ht.put(args[i],ival);
		     } else {
		        ht.put(args[i],args[i+1]);
		     }
		}
	    }
		File fl = new File(args[len-1]);
		// The war must be an existing file here, even though process1 also accepts a directory.
		if ( ( !fl.exists() ) || ( fl.isDirectory() ) ) {
			System.out.println("Invalid .war file.");
			return false;
		}
	    ht.put("WarFileName",args[len-1]);

	}
	if ( deploy_option.equals("delete") ) {

	    if ( delete_cmd_min_args > len ) {
		
		System.out.println("wdeploy delete: Too few arguments");

		return false;				 
	    }

	    for (int i = 1; i < len-1; i++) {

		if ( args[i].equals("-u") || 
		     args[i].equals("-i") || 
		     args[i].equals("-v") ||
		     args[i].equals("-d") ) {

		     if ( args[i].equals("-i") ) {
		        String ival = "https-" + args[i+1];
		        ht.put(args[i],ival);
		     } else {
		        ht.put(args[i],args[i+1]);
		     }
		}
 	    }

	    if ( ht.containsKey ("-d") )
			System.out.println ("wdeploy delete: Ignoring -d");

		// The mode must be the last argument, because the option scan above never treats it as a
		// value.
		if ( (!args[len-1].equals("hard") ) && (!args[len-1].equals("soft") ))
		{
			System.out.println("Invalid delete mode : specify hard or soft. Remember for deletion this should be the last commandline parameter.");
			return false;
		}

	    ht.put("DeleteOption", args[len-1]);

	}


	if ( deploy_option.equals("list")) {

	    if ( list_cmd_min_args > len ) {
		
		System.out.println("wdeploy list: Too few arguments");

		return false;				 
	    }

	     isListCmd = true;
   

	    // For "list -i inst1 -v vs1", len is 5 and i runs from 1 to 3, so -v at index 3 still
	    // reads its value from index 4.
	    for (int i = 1; i < len-1; i++) {

		if ( args[i].equals("-u") || 
		     args[i].equals("-i") || 
		     args[i].equals("-v") ||
		     args[i].equals("-d") ) {

		     if ( args[i].equals("-i") ) {
		        String ival = "https-" + args[i+1];
		        ht.put(args[i],ival);
		     } else {
		        ht.put(args[i],args[i+1]);
		     }
		}
 	    }

		    }

	 if ( ht.get("-i") == null ) {
            System.out.println("Invalid syntax. Use the -i option to specify the web server instance to deploy to.");
            System.out.println("");
            return false;
	}


		String sFileName = null;
		String sInstance = ht.get("-i").toString();

		File file = null;

	if ( getPlatform().equals("WINNT")) {
		sFileName
		    = System.getProperty(SERVER_ROOT) + NT_SLASH + sInstance;
	} else {
		sFileName
	   	      = System.getProperty(SERVER_ROOT) + SLASH + sInstance;
	}

		file = new File(sFileName);

		// The instance is rejected only when its path does not exist.
		if ( file.exists() == false && (!file.isDirectory() )) {
				System.out.println("Invalid server instance given with -i option.");
				return false;
		}

		// list needs no uri. deploy and delete must give one that starts with "/".
		if (!isListCmd) {
			if (!ht.containsKey("-u")) {
       	        System.out.println("Invalid syntax. Use -u option to specify the uri.");
       	        System.out.println("");
       	        return false;
			}
			if (!validateURI( ht.get("-u").toString() )) {
       	        System.out.println("Invalid uri specification. The uri specified by the -u option must start with a \"/\" symbol." );
       	        System.out.println("");
       	        return false;
        	}

		}

     if ( ht.get("-v") == null  ) {
       		System.out.println("Invalid syntax. Use the -v option to specify the id of a virtual server.");
       		System.out.println("");
       		return false;
       		}

		 // This call can itself exit the process when server.xml is missing, unreadable or
		 // unparseable.
		 String sWebAppsXml = getwebappsxmlFile(ht.get("-i").toString(), ht.get("-v").toString());

		 if ( sWebAppsXml == null ) {
       		System.out.println("The virtual server specified by the -v option does not have web");
       		System.out.println("applications configured.");
       		System.out.println("");
       		return false;
		 }

       	 ht.put("-x", sWebAppsXml);


    return true;
    }

    /**
     * Only the leading slash is checked, so "/" alone is accepted.
     */
    private static boolean validateURI(String s) {
        if (s.startsWith("/") != true)
        {
           return false;
        }
        return true;
    }

    /**
     * Overwrites fileName with an XML declaration, a DOCTYPE using the web-apps public id, a blank
     * line, and then the nodes written by save_webapp. Any Throwable is rethrown as an IOException
     * carrying its text.
     */
    public final void writeToXmlFile(
               XmlNode node     /* root node */,
               String  fileName /* fully qualified xml file name */
               ) throws IOException
    {
        try
        {
            FileOutputStream fos = new FileOutputStream(fileName);
            PrintWriter      out = new PrintWriter(fos);

            out.println("<?xml version=\"1.0\" encoding=\"" + "UTF-8" + "\"?>");

        String sServerRoot = System.getProperty(SERVER_ROOT);
        File file;
        file = new File(sServerRoot);

	    String systemId = "\n\t \"http://dtds.example/webserver/dtds/iws-webapps_6_0.dtd\">";
            String doctype
                = "<!DOCTYPE vs  PUBLIC \"" + WEBXML_DTD_ID + "\"" + systemId;
            out.println(doctype);

            out.println();
        node.save_webapp(out, 0); 
            // PrintWriter does not throw on write errors, so checkError is the only way a failed
            // write becomes an exception here.
            if (out.checkError()) throw new IOException("Error writing " + fileName);
            out.close();
            fos.close();

        } catch(Throwable t) {
                throw new IOException(t.toString());
        }
    }

}
