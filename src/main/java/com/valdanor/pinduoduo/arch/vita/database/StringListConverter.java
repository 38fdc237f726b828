/*
 * Converts a string list to JSON text and back with JsonFormatUtils; a null list maps to null, and
 * text is passed straight to the parser.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.List;

public class StringListConverter {
    public String listToString(List<String> list) {
        return list == null ? null : JsonFormatUtils.toJson(list);
    }

    public List<String> stringToList(String string) {
        return JsonFormatUtils.fromJsonList(string, String.class);
    }
}
