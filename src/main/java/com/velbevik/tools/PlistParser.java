package com.velbevik.tools;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a flat property list: each key element is paired with the value element that follows it,
 * for example {@code <key>4</key><string>Line 4</string>}.
 */
public final class PlistParser extends DefaultHandler {

    public final HashMap<String, String> dictionary = new HashMap<>();
    private final String keyTag;
    private final String valueTag;
    private final StringBuilder text = new StringBuilder();
    private String pendingKey;

    /**
     * Parses the whole input at once.
     *
     * @param keyTag   the element holding a key, such as "key"
     * @param valueTag the element holding its value, such as "string"
     */
    public PlistParser(InputSource source, String keyTag, String valueTag) throws Exception {
        this.keyTag = keyTag;
        this.valueTag = valueTag;
        SAXParserFactory.newInstance().newSAXParser().parse(source, this);
    }

    /**
     * Plist files name Apple's DTD; it is not fetched.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        final String name = qName != null && !qName.isEmpty() ? qName : localName;
        if (keyTag.equals(name)) {
            pendingKey = text.toString().trim();
        } else if (valueTag.equals(name) && pendingKey != null) {
            dictionary.put(pendingKey, text.toString().trim());
            pendingKey = null;
        } else {
            // a key followed by a value of another kind is dropped
            pendingKey = null;
        }
        text.setLength(0);
    }
}
