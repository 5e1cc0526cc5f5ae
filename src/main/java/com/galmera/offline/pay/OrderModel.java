/*
 * Holds an order's six fields in a TreeMap, so both renderings list them in key order, whatever
 * order the constructor puts them in. It is Serializable and has only serializable fields, so it
 * can be placed in a Bundle or Intent extra.
 */
package com.galmera.offline.pay;

import com.galmera.offline.gameplus.utils.EncoderUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The order that goPayActivity hands to PayActivity: its fields as sorted "key=value&..." text,
 * plain to be signed, with URL-encoded values to be 3DES-encrypted for the pay web page.
 */
public class OrderModel implements Serializable {
    /**
     * The keys sort as areaid, codekey, extend, orderid, productid, userid.
     */
    private final TreeMap<String, String> fields = new TreeMap<String, String>();
    private final String codeKey;

    public OrderModel(String userId, String orderId, String areaId, String productId, String extend, String codeKey) {
        fields.put("userid", userId);
        fields.put("orderid", orderId);
        fields.put("areaid", areaId);
        fields.put("productid", productId);
        fields.put("extend", extend);
        fields.put("codekey", codeKey);
        this.codeKey = codeKey;
    }

    public String getString() {
        return join(false);
    }

    public String getEncodeString() {
        return join(true);
    }

    public String getCodeKey() {
        return codeKey;
    }

    private String join(boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // A null field renders as an empty value; a null extend gives extend=.
            String value = entry.getValue() == null ? "" : entry.getValue();
            // Only values are encoded; with encode set, an extend of "a b" becomes extend=a+b.
            sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                    .append(encode ? EncoderUtil.encode(value) : value);
        }
        return sb.toString();
    }
}
