package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

public enum Priority {
    LOW, NORMAL, HIGH
}
