// The catalogue that the store stand-ins (Google Play Billing, Amazon IAP) answer from: store-catalogue.properties, each SKU's type and price.
package com.alvavex.storestub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Properties;

public final class StoreCatalogue {
    private static final Properties SKUS = new Properties();

    static {
        try (InputStream in = StoreCatalogue.class.getResourceAsStream("/store-catalogue.properties")) {
            SKUS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private StoreCatalogue() {
    }

    /** "inapp" or "subs"; null for a SKU the store does not sell. */
    public static String type(String sku) {
        return sku == null || !SKUS.containsKey(sku) ? null : part(sku, 0);
    }

    public static String currency(String sku) {
        return part(sku, 2);
    }

    public static long priceMicros(String sku) {
        return new BigDecimal(part(sku, 1)).movePointRight(6).longValue();
    }

    /** The price as the store shows it, e.g. "$1.99". */
    public static String price(String sku) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency(sku)));
        return format.format(new BigDecimal(part(sku, 1)));
    }

    private static String part(String sku, int index) {
        return SKUS.getProperty(sku).trim().split("\\s+")[index];
    }
}
