package app.text;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.tencent.beacon.pack.a_2;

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
        assertEquals("a<b", p.nextText());
        p.nextTag();
        assertEquals("end", p.getName());

        a_2 pack = new a_2(new byte[]{0x3A, (byte) 0xF2, (byte) 200});
        a_2.a_3 head = XmlStringHelper.createPack(pack);
        assertEquals(10, head.a);
        assertEquals(3, head.b);
        head = XmlStringHelper.createPack(pack);
        assertEquals(2, head.a);
        assertEquals(200, head.b);
    }
}
