/*
 * Static helpers for building strings and stepping through XML. They cover small concatenation and
 * StringBuilder wrappers, readers for an XmlPullParser and a pack reader, and XmlSerializer
 * writers that close one element and open the next. None of them keep state. Methods that take a
 * builder change the caller's builder, and several return its whole contents.
 */
package app.text;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlStringHelper {

    /**
     * Advances the parser one event and parses that event's text, so the parser must sit just
     * before a text node; non-numeric or absent text throws NumberFormatException.
     */
    public static int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.next();
        return Integer.parseInt(parser.getText());
    }

    /**
     * Reads the next field head from the pack into a new Head and returns it.
     */
    public static com.tencent.beacon.pack.PackReader.Head readPackHead(com.tencent.beacon.pack.PackReader pack) {
        com.tencent.beacon.pack.PackReader.Head result = new com.tencent.beacon.pack.PackReader.Head();
        pack.readHead(result);
        return result;
    }

    /**
     * The returned string includes anything already in the builder, not just the view description
     * appended here.
     */
    public static String appendViewState(RecyclerView view, StringBuilder builder) {
        builder.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return builder.toString();
    }

    public static String concatInt(String s, int i) {
        return s + i;
    }

    public static String concatLong(String s, long l) {
        return s + l;
    }

    public static String concatFragment(String s, Fragment fragment, String suffix) {
        return s + fragment + suffix;
    }

    public static String concatThree(String s, String mid, String end) {
        return s + mid + end;
    }

    public static String appendTwo(StringBuilder builder, String mid, String end) {
        builder.append(mid);
        builder.append(end);
        return builder.toString();
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder builder, String mid) {
        builder.append(parser.getPositionDescription());
        builder.append(mid);
        return builder.toString();
    }

    /**
     * Appending to an empty builder turns a null s into "null", whereas newBuilderWith throws
     * NullPointerException for null, as new StringBuilder(String) does.
     */
    public static StringBuilder newBuilder(String s) {
        StringBuilder b = new StringBuilder();
        return b.append(s);
    }

    public static StringBuilder newBuilderWith(String s, String suffix) {
        StringBuilder b = new StringBuilder(s);
        return b.append(suffix);
    }

    /**
     * Writes the value as the current element's text, closes that element and opens the next one,
     * so the caller must already have started name. For example, i = 5 inside <a> with next b
     * emits 5</a><b>.
     */
    public static void writeIntTag(int i, XmlSerializer serializer, String prefix, String name, String nextPrefix, String nextName) throws IOException {
        serializer.text(String.valueOf(i));
        serializer.endTag(prefix, name);
        serializer.startTag(nextPrefix, nextName);
    }

    /**
     * String.valueOf writes a null s as the text "null".
     */
    public static void writeStringTag(String s, XmlSerializer serializer, String prefix, String name, String nextPrefix, String nextName) throws IOException {
        serializer.text(String.valueOf(s));
        serializer.endTag(prefix, name);
        serializer.startTag(nextPrefix, nextName);
    }

    public static void appendWithChar(StringBuilder b, String a, char c, String tail) {
        b.append(a);
        b.append(c);
        b.append(tail);
    }

    public static void appendThree(StringBuilder b, String a, String mid, String tail) {
        b.append(a);
        b.append(mid);
        b.append(tail);
    }

    public static String joinTwo(String a, String b) {
        return a + b;
    }

    public static String appendThreeToString(StringBuilder b, String a, String mid, String tail) {
        b.append(a);
        b.append(mid);
        b.append(tail);
        return b.toString();
    }
}
