/*
 * Serialises a list of app records into one XML string with Android's pull serializer, writing one
 * empty app element per record with its fields as attributes.
 */
package com.prisavo.market.utils;

import android.util.Xml;

import com.prisavo.wae.utils.Market.AppInfo;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

/**
 * Writes app lists as XML: {@code <apps><app apk_name=".." cnName=".." version=".." ver_code=".." ico=".."/>...</apps>}.
 */
public class AppInfoXmlUtil {

    public static String toXml(List<AppInfo> apps) {
        try {
            StringWriter out = new StringWriter();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out);
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "apps");
            // An empty list still gives a well-formed document with an empty apps root.
            for (AppInfo app : apps) {
                xml.startTag(null, "app");
                attribute(xml, "apk_name", app.apk_name);
                attribute(xml, "cnName", app.cnName);
                attribute(xml, "version", app.version);
                attribute(xml, "ver_code", String.valueOf(app.ver_code));
                attribute(xml, "ico", app.ico);
                xml.endTag(null, "app");
            }
            xml.endTag(null, "apps");
            xml.endDocument();
            return out.toString();
        } catch (IOException e) {
            // The output goes to a StringWriter, so the checked IOException is rethrown unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }

    private static void attribute(XmlSerializer xml, String name, String value) throws IOException {
        // Null fields become empty attribute values, so every app element always carries all five
        // attributes.
        xml.attribute(null, name, value == null ? "" : value);
    }
}
