/*
 * Callback that RecordEntityCollection fires after a successful insert or delete.
 */
package com.ralveza.gantengtimesheet.db;

public interface RecordEntityCollectionListener {
    public abstract void collectionChanged();
    
}
