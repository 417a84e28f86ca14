/*
 * Gson deserializer that picks the concrete Block subclass from the JSON class field and then lets
 * Gson fill that subclass. The lookup table is static and is filled once, when the class loads.
 */
package com.alvavex.semblekit.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.FeedBlock;
import com.alvavex.semblekit.model.blocks.GroupBlock;
import com.alvavex.semblekit.model.blocks.ImageBlock;
import com.alvavex.semblekit.model.blocks.LineBlock;
import com.alvavex.semblekit.model.blocks.ParallaxBlock;
import com.alvavex.semblekit.model.blocks.ShapeBlock;
import com.alvavex.semblekit.model.blocks.TextBlock;
import com.alvavex.semblekit.model.blocks.VideoBlock;
import com.alvavex.semblekit.model.blocks.WebViewBlock;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class BlockDeserializer implements JsonDeserializer<Block> {
    /**
     * Keys are JSON class names and values are Block subclasses. Several names differ from the
     * class they map to, such as IpsumBlock to TextBlock and DividerBlock to LineBlock.
     */
    private static Map<String, Class> map = new HashMap<String, Class>();

    static {
        map.put("ColoredBlock", ShapeBlock.class);
        map.put("ImageBlock", ImageBlock.class);
        map.put("ParallaxImageBlock", ParallaxBlock.class);
        map.put("DividerBlock", LineBlock.class);
        map.put("IpsumBlock", TextBlock.class);
        map.put("GroupBlock", GroupBlock.class);
        map.put("GeckoPageFeedBlock", FeedBlock.class);
        map.put("VideoBlock", VideoBlock.class);
        map.put("WebViewBlock", WebViewBlock.class);

        map.put("GeckoPageFeedBlock", FeedBlock.class);
    }

    @Override
    public Block deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // The class string decides the subclass; for example, ColoredBlock becomes a ShapeBlock.
        JsonElement element = jsonObject.get("class");

        String type = element.getAsJsonPrimitive().getAsString();
        Class blockClass = map.get(type);

        // An unknown class name gives a null block rather than an error, and Page.getBlocks later
        // strips these nulls from its list.
        if (blockClass == null)
            return null;

        // Deserializing with the concrete class applies that subclass's own SerializedName keys.
        return (Block) context.deserialize(json, blockClass);
    }
}
