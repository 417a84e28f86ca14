/*
 * Gson deserializer that turns a text frame of origin and size into a Rect with edge coordinates.
 */
package com.alvavex.semblekit.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.alvavex.semblekit.utils.Rect;

import java.lang.reflect.Type;

public class RectDeserializer implements JsonDeserializer<Rect> {
    @Override
    public Rect deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Rect frame = new Rect();
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        String value = primitive.getAsString();

        // Stripping braces and commas leaves four space-separated numbers: {{10, 20}, {100, 50}}
        // becomes 10 20 100 50.
        value = value.replaceAll("\\{|\\}|,", ""); // remove {|} | ,

        String[] contents = value.split(" ");

        frame.left = Float.valueOf(contents[0]);
        frame.top = Float.valueOf(contents[1]);
        // The third and fourth numbers are width and height and are added to the origin, so the
        // example gives right 110 and bottom 70.
        frame.right = Float.valueOf(contents[2]) + frame.left;
        frame.bottom = Float.valueOf(contents[3]) + frame.top;

        return frame;
    }
}
