/*
 * Holds one XML tree in memory as nodes with a name, a text value and an ordered child list.
 * Attributes are children flagged as attributes. XmlConfig builds the tree, getString, iterate and
 * findConfig read it, and save_webapp writes it back out as indented XML. No node keeps a link to
 * its parent.
 */
package com.meltatra.server.http.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One node of an XML config file held in memory: an element, or one attribute of an element.
 * An element's attributes are its first children, in file order; its element children follow.
 * An element's value is its text content.
 */
public class XmlNode {

    private String name;
    private String value;
    /**
     * Separates attribute children from element children; lookups and output depend on it.
     */
    private boolean attribute;
    private final List<XmlNode> children = new ArrayList<XmlNode>();

    /** An empty node without name or children. */
    public XmlNode() {
    }

    /** An element; it is not added to parent, the caller does that with addChild. */
    public XmlNode(XmlNode parent, String name, String value, String unusedText, int unusedNumber) {
        // parent, unusedText and unusedNumber are not stored.
        this.name = name;
        this.value = value;
    }

    /** Adds a child of that name and value: an attribute when isAttribute, else an element. */
    public void addChild(String name, String value, String unusedText, int unusedNumber, boolean isAttribute) {
        XmlNode node = new XmlNode(this, name, value, unusedText, unusedNumber);
        node.attribute = isAttribute;
        if (!isAttribute) {
            children.add(node);
            return;
        }
        int i = 0;
        // The new attribute goes after the last existing attribute; e.g. [a1, e1] plus a2 gives
        // [a1, a2, e1], keeping file order and attributes first.
        while (i < children.size() && children.get(i).attribute) {
            i++;
        }
        children.add(i, node);
    }

    public void addChild(XmlNode node) {
        // Appended as is, without the ordering kept for attributes, so it suits element children.
        children.add(node);
    }

    public void removeChild(XmlNode node) {
        // XmlNode does not override equals, so this removes by identity.
        children.remove(node);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public XmlNode getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public Iterator<XmlNode> iterate() {
        // Iterates over a copy, so the caller may add or remove children while iterating.
        return new ArrayList<XmlNode>(children).iterator();
    }

    public Iterator<XmlNode> iterate(String childName) {
        List<XmlNode> named = new ArrayList<XmlNode>();
        for (XmlNode child : children) {
            // Attribute children are matched too, so a name used both as an attribute and as an
            // element returns both.
            if (childName.equals(child.name)) {
                named.add(child);
            }
        }
        return named.iterator();
    }

    /** The value of this element's attribute of that name, else dflt. */
    public String getString(String attributeName, String dflt) {
        for (XmlNode child : children) {
            // Only attribute children count; an element child with that name is skipped.
            if (child.attribute && attributeName.equals(child.name)) {
                return child.value;
            }
        }
        return dflt;
    }

    /** The first node of that name at or below this one, in document order, or null. */
    public XmlNode findConfig(String nodeName) {
        // The document node has a null name and never matches; attribute nodes are searched too,
        // so findConfig("id") can return an attribute.
        if (nodeName.equals(name)) {
            return this;
        }
        for (XmlNode child : children) {
            XmlNode found = child.findConfig(nodeName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes this element as XML, one level in. */
    public void save(PrintWriter out) {
        save_webapp(out, 1);
    }

    /** Writes this element as XML, indented by indent levels. */
    public void save_webapp(PrintWriter out, int indent) {
        // Two spaces per level.
        String pad = "  ".repeat(indent);
        boolean nested = false;
        out.print(pad + "<" + name);
        for (XmlNode child : children) {
            if (child.attribute) {
                out.print(" " + child.name + "=\"" + escape(child.value) + "\"");
            } else {
                nested = true;
            }
        }
        String text = escape(value);
        // An element with no element children and no text closes itself; e.g. <VS id="vs2"
        // state="on"/>.
        if (!nested && text.isEmpty()) {
            out.println("/>");
            return;
        }
        // Text follows ">" directly; without nested elements the closing tag ends the same line.
        out.print(">" + text);
        if (nested) {
            out.println();
            for (XmlNode child : children) {
                if (!child.attribute) {
                    child.save_webapp(out, indent + 1);
                }
            }
            // With nested elements, the closing tag goes on its own line at the opening tag's
            // indent.
            out.print(pad);
        }
        out.println("</" + name + ">");
    }

    private static String escape(String s) {
        // "&" is replaced first so the "&" of later entities is not escaped again; null prints as
        // "".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
