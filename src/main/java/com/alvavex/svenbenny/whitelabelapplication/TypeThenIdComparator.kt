package com.alvavex.svenbenny.whitelabelapplication

/**
 * This comparator is used to sort product info objects in the set of downloaded
 * magazines, first by type, then by ID.
 */
internal object TypeThenIdComparator : Comparator<ProductInfo> {
    override fun compare(o1: ProductInfo, o2: ProductInfo): Int {
        // Type 1 sorts before any other type. Equal types sort by ascending ID, and equal IDs give
        // 0.
        if (o1.type != o2.type) {
            // Items of type 1 are prioritized
            return if (o1.type == 1) {
                -1
            } else 1
        } else {
            if (o1.id < o2.id) {
                return -1
            } else if (o1.id == o2.id) {
                return 0
            }

            return 1
        }
    }
}
