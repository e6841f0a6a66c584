/*
 * Builds an XmlNode tree from a file with a SAX parser. A stack of open elements has the document
 * node at the bottom. Each start tag makes a node, attaches it to the element on top, and pushes
 * it. Text is appended to the top element, and each end tag pops it and trims its text. The entity
 * resolver decides which DTD text the parser sees.
 */
package com.meltatra.server.http.util;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML config file into a tree of XmlNode. The DTD of the given public id is read from a
 * classpath resource; no other external DTD is loaded.
 */
public class XmlConfig {

    private final String file;
    private final String dtdPublicId;
    /**
     * With the one-argument constructor both DTD fields are null, so publicId.equals(dtdPublicId)
     * is never true and every external DTD becomes empty.
     */
    private final String dtdResource;

    public XmlConfig(String file) {
        this(file, null, null);
    }

    public XmlConfig(String file, String dtdPublicId, String dtdResource) {
        this.file = file;
        this.dtdPublicId = dtdPublicId;
        this.dtdResource = dtdResource;
    }

    /** Returns a node for the whole document, whose one child is the root element. */
    public XmlNode parseConfig() throws Exception {
        final XmlNode document = new XmlNode();
        final Deque<XmlNode> open = new ArrayDeque<XmlNode>();
        open.push(document);
        DefaultHandler handler = new DefaultHandler() {
            public InputSource resolveEntity(String publicId, String systemId) {
                if (publicId != null && publicId.equals(dtdPublicId)) {
                    InputStream dtd = XmlConfig.class.getResourceAsStream(dtdResource);
                    if (dtd != null) {
                        return new InputSource(dtd);
                    }
                }
                // Any other external entity, such as the SYSTEM "server.dtd" in the test files, is
                // read as empty input, so nothing is fetched from disk or network.
                return new InputSource(new StringReader(""));
            }

            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                // The value starts as "" so characters can append to it without a null check.
                XmlNode element = new XmlNode(open.peek(), qName, "", "", 0);
                for (int i = 0; i < attrs.getLength(); i++) {
                    // Added as attributes, so addChild places them ahead of any element child.
                    element.addChild(attrs.getQName(i), attrs.getValue(i), "", 0, true);
                }
                open.peek().addChild(element);
                // The element is attached before it is pushed, so the stack only ever holds nodes
                // already in the tree.
                open.push(element);
            }

            public void characters(char[] ch, int start, int length) {
                XmlNode element = open.peek();
                // The parser may deliver text in several chunks, and whitespace between child
                // elements also arrives here, so text is concatenated rather than replaced.
                element.setValue(element.getValue() + new String(ch, start, length));
            }

            public void endElement(String uri, String localName, String qName) {
                XmlNode element = open.pop();
                // Trimming at the end tag drops indentation; e.g. "\n    " between two VS elements
                // leaves VSCLASS with value "".
                element.setValue(element.getValue().trim());
            }
        };
        SAXParserFactory.newInstance().newSAXParser().parse(new File(file), handler);
        return document;
    }
}
