package app;

import org.kxml2.io.KXmlParser;

/**
  The XML pull parser of the book parsers. The namespace "ANY_NAMESPACE"
  matches an attribute name under any prefix, as "href" in "l:href".
*/
public final class XmlParser extends KXmlParser {

    public String getAttributeValue(String namespace, String name) {
        if (!"ANY_NAMESPACE".equals(namespace)) {
            return super.getAttributeValue(namespace, name);
        }
        for (int i = 0; i < getAttributeCount(); i++) {
            String n = getAttributeName(i);
            if (n.equals(name) || n.endsWith(":" + name)) {
                return getAttributeValue(i);
            }
        }
        return null;
    }
}
