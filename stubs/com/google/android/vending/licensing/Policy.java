// Stand-in for the Play licensing library's (LVL) policy (not served here).
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
