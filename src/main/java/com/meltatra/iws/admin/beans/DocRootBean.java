/*
 * Expands $name variables in a document root string using a parsed server.xml tree. child finds
 * the named VSCLASS under the SERVER node, then the VS under that class. var reads the variable
 * from the VARS children of each of these three nodes in turn, and the first value found is used.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the variables in a virtual server's document root.
 */
public class DocRootBean {

    /**
     * A name is the run of word characters after "$"; "$docroot/$id" yields docroot and id.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)");

    /**
     * Replaces $id by vsId, and any other $name by the VARS attribute of that name on the VS, else
     * on its VSCLASS, else on SERVER. A name defined nowhere stays as written.
     */
    public static String evaluateDocroot(String vsId, String vsClass, String docRoot, XmlNode serverNode) {
        XmlNode classNode = child(serverNode, "VSCLASS", vsClass);
        // If the class is not found, classNode is null, so child also returns null, and only
        // SERVER VARS can supply values.
        XmlNode vsNode = child(classNode, "VS", vsId);
        return VARIABLE.matcher(docRoot).replaceAll(m -> {
            String name = m.group(1);
            String value = name.equals("id") ? vsId : var(vsNode, name);
            if (value == null) {
                value = var(classNode, name);
            }
            if (value == null) {
                value = var(serverNode, name);
            }
            // quoteReplacement keeps a "$" or backslash in a value from being read as a group
            // reference; an unresolved name returns m.group(), e.g. "$nope" stays "$nope".
            return Matcher.quoteReplacement(value == null ? m.group() : value);
        });
    }

    private static XmlNode child(XmlNode parent, String name, String id) {
        if (parent != null) {
            Iterator iter = parent.iterate(name);
            while (iter.hasNext()) {
                XmlNode node = (XmlNode) iter.next();
                // A node without an id attribute compares as "", so it matches only an empty id.
                if (node.getString("id", "").equals(id)) {
                    return node;
                }
            }
        }
        return null;
    }

    private static String var(XmlNode node, String name) {
        if (node != null) {
            Iterator iter = node.iterate("VARS");
            while (iter.hasNext()) {
                // A node may have several VARS elements; they are checked in file order and the
                // first holding the attribute wins.
                String value = ((XmlNode) iter.next()).getString(name, null);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
