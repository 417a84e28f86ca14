package com.alvavex.fulfillmentkit.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.model.Issue;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FulfillmentKitFileCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keysByIdSkipsMissingEntriesFailsOnCorruptFilesAndClears() throws Exception {
        File dir = folder.getRoot();
        FulfillmentKitFileCache cache = new FulfillmentKitFileCache(dir, new Gson());

        assertTrue(cache.getLibrary().toList().toBlocking().single().isEmpty());

        Issue first = new Gson().fromJson("{\"id\":7,\"title\":\"Seven\"}", Issue.class);
        Issue second = new Gson().fromJson("{\"id\":9}", Issue.class);
        cache.putIssues(Arrays.asList(first, second));
        assertTrue(new File(dir, "issue_7.json").exists());
        Collection<Issue> found = cache.getIssues(Arrays.asList(7L, 8L)).toBlocking().single();
        assertEquals(1, found.size());
        assertEquals("Seven", found.iterator().next().getTitle());
        assertTrue(cache.getIssues(Arrays.asList(8L)).toList().toBlocking().single().isEmpty());

        Files.write(new File(dir, "categories.json").toPath(), "{\"brand_id\": [".getBytes(StandardCharsets.UTF_8));
        try {
            cache.getCategories().toBlocking().single();
            throw new AssertionError("a corrupt file must fail");
        } catch (JsonParseException expected) {
        }

        cache.clear();
        assertFalse(new File(dir, "issue_7.json").exists());
        assertTrue(cache.getIssues(Arrays.asList(7L)).toList().toBlocking().single().isEmpty());
    }
}
