/*
 * Operation kinds whose names are stored as the log's operation type.
 */
package com.dorbelia.dove.common.audit;

public enum OperationType {
    add,update,delete,other
}
