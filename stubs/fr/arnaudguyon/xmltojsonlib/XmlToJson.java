/*
 * Small working replacement for XmlToJson (fr.arnaudguyon.xmltojsonlib), which no registry here
 * serves: converts XML to org.json with XmlPullParser. An element becomes an object of its
 * attributes, its text under "content" and its children by tag (an array where a tag repeats);
 * the strings of an Android string resource file (resources/string) are always an array.
 */
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class XmlToJson {

    /**
     * Only this one path is forced into an array; the library forces only the paths given to
     * Builder.forceList.
     */
    private static final String ALWAYS_LIST = "/resources/string";

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    /** The converted document; null when the XML could not be read. */
    public JSONObject toJson() {
        return json;
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                JSONObject root = new JSONObject();
                while (parser.next() != XmlPullParser.START_TAG) {
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                        return new XmlToJson(root);
                    }
                }
                String name = parser.getName();
                root.put(name, readElement(parser, "/" + name));
                return new XmlToJson(root);
            } catch (Exception e) {
                return new XmlToJson(null);
            }
        }

        /** Reads the element the parser stands on, up to its end tag. */
        private static Object readElement(XmlPullParser parser, String path) throws Exception {
            JSONObject element = new JSONObject();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String child = parser.getName();
                    String childPath = path + "/" + child;
                    add(element, child, readElement(parser, childPath), ALWAYS_LIST.equals(childPath));
                }
            }
            String content = text.toString().trim();
            if (element.length() == 0) {
                return content;
            }
            if (!content.isEmpty()) {
                element.put("content", content);
            }
            return element;
        }

        private static void add(JSONObject parent, String name, Object value, boolean list) throws JSONException {
            Object existing = parent.opt(name);
            if (existing instanceof JSONArray) {
                ((JSONArray) existing).put(value);
            } else if (existing != null) {
                parent.put(name, new JSONArray().put(existing).put(value));
            } else {
                parent.put(name, list ? new JSONArray().put(value) : value);
            }
        }
    }
}
