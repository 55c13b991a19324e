/*
 * Robolectric supplies a working android.util.Xml serializer and parser here. The test writes r
 * containing n, s and end through XmlStringHelper, reads the document back while checking names
 * and values, then decodes two pack heads from one reader.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.tencent.beacon.pack.PackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class XmlStringHelperTest {
    @Test
    public void xmlRoundTripAndPackHead() throws Exception {
        StringWriter out = new StringWriter();
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(out);
        s.startDocument("UTF-8", true);
        s.startTag(null, "r").startTag(null, "n");
        // The helpers are chained: each is given the element it finishes and the one it opens
        // next, which is why only end and r are closed by hand.
        XmlStringHelper.writeIntTag(42, s, null, "n", null, "s");
        XmlStringHelper.writeStringTag("a<b", s, null, "s", null, "end");
        s.endTag(null, "end").endTag(null, "r").endDocument();

        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(out.toString()));
        p.nextTag();
        p.nextTag();
        assertEquals("n", p.getName());
        assertEquals(42, XmlStringHelper.readInt(p));
        p.nextTag();
        p.nextTag();
        assertEquals("s", p.getName());
        // The serializer escapes the < and the parser unescapes it, so the text comes back
        // unchanged.
        assertEquals("a<b", p.nextText());
        p.nextTag();
        assertEquals("end", p.getName());

        PackReader pack = new PackReader(new byte[]{0x3A, (byte) 0xF2, (byte) 200});
        PackReader.Head head = XmlStringHelper.readPackHead(pack);
        assertEquals(10, head.type);
        assertEquals(3, head.tag);
        // The second head starts at byte 1, after the first call took one byte; 0xF2 sets tag 15,
        // so 200 is read as the tag.
        head = XmlStringHelper.readPackHead(pack);
        assertEquals(2, head.type);
        assertEquals(200, head.tag);
    }
}
