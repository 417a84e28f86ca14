// Stand-in for the AdMarvel SDK's AdSize.
package com.admarvel.android.ads;

public enum AdSize {
    HEIGHT_AUTO
}
