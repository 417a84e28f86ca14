/*
 * Six integer comparison operators, each applied by test(lhs, rhs) as lhs OP rhs; for example
 * GT_SEGMENTATION_OPERATOR.test(5, 3) is true.
 */
package com.calravik.retail.android.internal.b;

public enum SegmentationOperator
{
    EQ_SEGMENTATION_OPERATOR,
    NE_SEGMENTATION_OPERATOR,
    GT_SEGMENTATION_OPERATOR,
    GE_SEGMENTATION_OPERATOR,
    LT_SEGMENTATION_OPERATOR,
    LE_SEGMENTATION_OPERATOR;

    /**
     * values() returns a new array on each call; this one array is built once, in declaration
     * order.
     */
    public static final SegmentationOperator[] VALUES = SegmentationOperator.values();

    public final boolean test(int lhs, int rhs)
    {
        switch (this)
        {
            case EQ_SEGMENTATION_OPERATOR:
                return lhs == rhs;
            case NE_SEGMENTATION_OPERATOR:
                return lhs != rhs;
            case GT_SEGMENTATION_OPERATOR:
                return lhs > rhs;
            case GE_SEGMENTATION_OPERATOR:
                return lhs >= rhs;
            case LT_SEGMENTATION_OPERATOR:
                return lhs < rhs;
            case LE_SEGMENTATION_OPERATOR:
                return lhs <= rhs;
            // Not reached by the six constants; only a constant added without a case would get
            // false.
            default:
                return false;
        }
    }

}
