/*
 * Tests how ObjectMapper reads a JSON reply into the standard reply map, which keys take
 * precedence and which defaults fill gaps, and how it fills model objects and lists of them from
 * JSON.
 */
package com.galmera.offline.gameplus.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObjectMapperTest {

    public static class Item {
        private String id;

        public void setId(String id) {
            this.id = id;
        }
    }

    public static class Order {
        private String name;
        private List<Item> items;
        private Map<String, String> extra;

        public void setName(String name) {
            this.name = name;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }

        public void setExtra(Map<String, String> extra) {
            this.extra = extra;
        }
    }

    @Test
    public void bindDataToMapPrecedence() {
        // return_code wins over code and message wins over msg; a nested data object comes back as
        // JSON text, and a missing nextAction comes back as "".
        Map<?, ?> map = ObjectMapper.bindDataToMap("{\"code\":\"5\",\"return_code\":\"7\",\"msg\":\"a\",\"message\":\"b\",\"data\":{\"k\":1}}");
        assertEquals("7", map.get("code"));
        assertEquals("b", map.get("message"));
        assertEquals("{\"k\":1}", map.get("data"));
        assertEquals("", map.get("nextAction"));

        // With no code key the code is "0", and return_message wins over both message and msg; a
        // top-level array gives null.
        map = ObjectMapper.bindDataToMap("{\"msg\":\"a\",\"return_message\":\"c\",\"message\":\"b\"}");
        assertEquals("0", map.get("code"));
        assertEquals("c", map.get("message"));
        assertNull(ObjectMapper.bindDataToMap("[1]"));
    }

    @Test
    public void bindModelFillsListAndMapFields() {
        // Numbers become strings in String fields and map values, list elements are built as Item
        // objects, and the key "other", which has no setter, is skipped.
        Order order = ObjectMapper.bindModel("{\"name\":\"n\",\"items\":[{\"id\":1},{\"id\":\"2\"}],\"other\":3,\"extra\":{\"a\":1,\"b\":\"x\"}}", Order.class);
        assertEquals("n", order.name);
        assertEquals(2, order.items.size());
        assertEquals("1", order.items.get(0).id);
        assertEquals("2", order.items.get(1).id);
        assertEquals(2, order.extra.size());
        assertEquals("1", order.extra.get("a"));
        assertEquals("x", order.extra.get("b"));

        // A list needs a top-level array: an object gives null, and text that is not JSON gives
        // null for a single model.
        List<Order> orders = ObjectMapper.bindModelList("[{\"name\":\"a\"},{\"name\":\"b\"}]", Order.class);
        assertEquals("b", orders.get(1).name);
        assertNull(ObjectMapper.bindModelList("{}", Order.class));
        assertNull(ObjectMapper.bindModel("x", Order.class));
    }
}
