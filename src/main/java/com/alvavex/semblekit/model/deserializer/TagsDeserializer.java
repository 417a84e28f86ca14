/*
 * Gson deserializer that accepts tags either as one space-separated string or as a JSON array, and
 * returns a Tags object in each case.
 */
package com.alvavex.semblekit.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.alvavex.semblekit.model.Tags;

import java.lang.reflect.Type;

public class TagsDeserializer implements JsonDeserializer<Tags> {
    @Override
    public Tags deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) {
            String tagString = json.getAsString();

            // An empty string gives empty Tags instead of the single empty tag that split would
            // produce.
            if (tagString.length() == 0)
                return new Tags();

            String[] tags = tagString.split(" ");

            return new Tags(tags);
        } else if (json.isJsonArray()) {
            Tags tags = new Tags((String[]) context.deserialize(json, String[].class));
            return tags;
        }

        // Any other JSON shape, such as an object, gives empty Tags.
        return new Tags();

    }
}
