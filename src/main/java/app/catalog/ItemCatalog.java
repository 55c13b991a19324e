/*
 * Builds 30 sample items once, when the class loads, and exposes them both as an ordered list and
 * as a map keyed by id. Both collections hold the same Item objects. Item carries an id, a title
 * and a description, and uses the title as its string form.
 */
package app.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.text.XmlStringHelper;

public class ItemCatalog {

    /**
     * A map of sample (dummy) items, by ID.
     */
    public static final Map<String, Item> itemsById = new HashMap<>();
    /**
     * An array of sample (dummy) items.
     */
    public static final List<Item> items = new ArrayList<>();

    static {
        // Add some sample items.
        for (int i = 1; i <= 30; i++) {
            String id = String.valueOf(i);
            String title = XmlStringHelper.concatInt("Item ", i);
            StringBuilder builder = new StringBuilder();
            builder.append("Details about Item: ").append(i);
            // Item i gets i extra detail lines, so item 3's description is the opening line
            // followed by three more.
            for (int j = 0; j < i; j++) {
                builder.append("\nMore details information here.");
            }
            String content = builder.toString();
            Item it = new Item(id, title, content);
            items.add(it);
            // Ids run from "1" to "30" and are all distinct, so no put replaces an earlier entry.
            itemsById.put(it.itemId, it);
        }
    }

    /**
     * A dummy item representing a piece of content.
     */
    public static class Item {

        public final String itemId;
        public final String title;
        public final String description;

        public Item(String id, String title, String description) {
            itemId = id;
            this.title = title;
            this.description = description;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
