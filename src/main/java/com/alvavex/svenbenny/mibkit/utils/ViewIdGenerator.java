/*
 * Supplies view ids from one shared atomic counter and builds short random strings.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(
            1);

    public static int generateViewId() {
        for (; ; ) {
            int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Ids stay within 1 to 0x00FFFFFF; after 0x00FFFFFF is returned, the next caller gets
            // 1.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // A failed compare-and-set means another thread moved the counter, so the loop
            // retries.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static String randomIdGenerator() {
        Random rand = new Random();
        StringBuilder sb = new StringBuilder();

        // Length is 0 to 4, so the result may be empty.
        int n = rand.nextInt(5);
        for (int i = 0; i < n; i++) {

            char c = (char) (32 + rand.nextInt(128 - 32));

            sb.append(c);

        }

        return sb.toString();
    }

}
