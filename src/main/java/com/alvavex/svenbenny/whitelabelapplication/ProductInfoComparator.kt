package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile

import java.util.Date

/**
 * Compares two [ProductInfo] objects. This comparator compares the magazines using the following
 * priorities of factors:
 *
 *
 *  1. Whether or not an issue is a test issue
 *  1. The issue type (Magazine, newspaper, etc.)
 *  1. The issue release date
 *
 */
internal class ProductInfoComparator : Comparator<ProductInfo> {
    /**
     * A negative result places lhs first in the sort order.
     */
    override fun compare(lhs: ProductInfo, rhs: ProductInfo): Int {
        val leftType = lhs.type
        val rightType = rhs.type

        // If either is a test product they should have the same type IDs.
        // If the type IDs are -1, issue date isn't a good comparison, default to ID only.
        if (leftType == -1 || rightType == -1) {
            // Two test products (type -1) are ordered by ID only, and their dates are ignored.
            if (leftType == rightType) {
                return compareIds(lhs, rhs)
            }

            // A test product always sorts before any non-test product.
            return if (leftType == -1) {
                -1
            } else {
                //rightType must be the test product (-1)
                1
            }
        } else if (leftType == 1 && rightType == 0) {
            // Type 1 sorts before type 0; any other pair of types falls through to the date
            // checks.
            return -1
        } else if (leftType == 0 && rightType == 1) {
            return 1
        }

        val leftReleaseDate: Date? = lhs.releaseDate
        val rightReleaseDate: Date? = rhs.releaseDate
        // With no dates on either side, different types compare numerically and equal types
        // compare by ID.
        if (leftReleaseDate == null && rightReleaseDate == null) {
            // Both have a null date, compare type then compare IDs
            if (leftType == rightType) {
                return compareIds(lhs, rhs)
            }

            return leftType.compareTo(rightType)
        } else if (leftReleaseDate == null) {
            // The left product info has a null date, prioritize the right product info
            return -1
        } else if (rightReleaseDate == null) {
            // The right product info has a null date, prioritize the left product info
            return 1
        }
        // The positions are deliberately swapped, so the higher position sorts first: lhs 2 and
        // rhs 5 gives 1, putting rhs ahead.
        val leftP = rhs.position
        val rightP = lhs.position
        // Position only decides the order while the network check passes; otherwise the release
        // date decides.
        if (AlvaVexDownloadFile.isNetworkAvailable(AlvaVexActivity.mContext)) {
            val byPosition = comparePositions(leftP, rightP)
            if (byPosition != 0) return byPosition
        }
        // Both have a date, compare the dates
        // The result is reversed (switched left and right) so that the more recent date is prioritized
        //over the older date.
        val byDate = rightReleaseDate.compareTo(leftReleaseDate)
        // Equal dates fall back to ID, lower ID first.
        return if (byDate != 0) byDate else compareIds(lhs, rhs)
    }

    /**
     * Compares the IDs of the two [ProductInfo] objects.
     *
     * @param lhs The left [ProductInfo].
     * @param rhs The right [ProductInfo].
     * @return A negative int if lhs's ID is less than rhs's ID, 0 if equal, a positive int if lhs's
     * ID is greater than rhs's ID.
     */
    internal fun compareIds(lhs: ProductInfo, rhs: ProductInfo): Int {
        if (lhs.id < rhs.id) {
            return -1
        } else if (lhs.id == rhs.id) {
            return 0
        }

        return 1
    }

    /**
     * Returns 1 when the first argument is greater; compare passes the rhs position first.
     */
    internal fun comparePositions(rhsPosition: Int, lhsPosition: Int): Int {
        if (rhsPosition > lhsPosition) {
            return 1
        } else if (rhsPosition == lhsPosition) {
            return 0
        }

        return -1
    }
}
