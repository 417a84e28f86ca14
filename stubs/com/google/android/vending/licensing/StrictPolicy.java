// Stand-in for the Play licensing library's (LVL) strict policy (not served here).
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
