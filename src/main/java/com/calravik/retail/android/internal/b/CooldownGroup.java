/*
 * CooldownGroup is an immutable pair of a group name and a cooldown length in seconds. It is
 * compared by value, so groups match inside the cooldown lists that Beacon and Geofence2 compare.
 */
package com.calravik.retail.android.internal.b;

public class CooldownGroup {

    private final String groupName;
    private final int cooldownSeconds;

    public CooldownGroup(String groupName, int cooldownSeconds) {
        this.groupName = groupName;
        this.cooldownSeconds = cooldownSeconds;
    }

    public final int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public final String getGroupName() {
        return groupName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        CooldownGroup that = (CooldownGroup) o;

        // groupName is dereferenced here and in hashCode without a null check, so a group needs a
        // non-null name to be compared or hashed.
        if (!groupName.equals(that.groupName)) return false;
        return cooldownSeconds == that.cooldownSeconds;
    }

    @Override
    public int hashCode() {
        int result = groupName.hashCode();
        result = 31 * result + cooldownSeconds;
        return result;
    }

    @Override
    public String toString() {
        // The output is labelled Cooldown and lists the seconds before the name.
        return "Cooldown{" +
                "cooldownSeconds=" + cooldownSeconds +
                ", groupName='" + groupName + '\'' +
                '}';
    }
}
