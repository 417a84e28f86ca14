package com.alvavex.fulfillmentkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvavex.fulfillmentkit.model.Banner;
import com.google.gson.Gson;

import org.junit.Test;

public class BannerTypeAdapterTest {

    private final Gson gson = new Gson();

    @Test
    public void readsEachBannerShape() {
        Banner plain = gson.fromJson("{\"image\":\"a.png\",\"link\":\"http://x/1\"}", Banner.class);
        assertEquals("a.png", plain.getImage());
        assertEquals("http://x/1", plain.getLink());

        Banner odd = gson.fromJson("{\"extra\":[1,2],\"image\":null,\"link\":{\"url\":\"y\"}}", Banner.class);
        assertNull(odd.getImage());
        assertNull(odd.getLink());

        assertEquals(plain, gson.fromJson(gson.toJson(plain), Banner.class));
    }
}
