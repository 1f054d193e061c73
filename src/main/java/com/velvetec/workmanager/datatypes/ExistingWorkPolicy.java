/*
 * Work policy enum whose only constant is KEEP.
 */
package com.velvetec.workmanager.datatypes;

public enum ExistingWorkPolicy {
    KEEP
}
