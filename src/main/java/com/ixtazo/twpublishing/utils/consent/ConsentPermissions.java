/*
 * Holds an immutable snapshot of granted permission types, compared by content so that two
 * snapshots with the same grants are interchangeable.
 */
package com.ixtazo.twpublishing.utils.consent;

import java.util.EnumSet;
import java.util.Set;

/**
 * The permissions a consent grants; two sets are equal when they grant the same permissions.
 */
public class ConsentPermissions {

    /**
     * An EnumSet keeps the types in declaration order, so toString and equality do not depend on
     * the order the caller added them.
     */
    private final Set<PermissionType> mGranted = EnumSet.noneOf(PermissionType.class);

    public ConsentPermissions(Set<PermissionType> granted) {
        // The caller's set is copied in, so later changes to it do not reach this object. A null
        // set throws NullPointerException.
        mGranted.addAll(granted);
    }

    public boolean hasPermission(PermissionType type) {
        return mGranted.contains(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConsentPermissions && mGranted.equals(((ConsentPermissions) o).mGranted);
    }

    @Override
    public int hashCode() {
        return mGranted.hashCode();
    }

    @Override
    public String toString() {
        return "ConsentPermissions" + mGranted;
    }
}
