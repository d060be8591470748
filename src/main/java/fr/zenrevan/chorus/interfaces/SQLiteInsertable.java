package fr.zenrevan.chorus.interfaces;

/**
 * Called on an object before it is inserted in SQLite.
 */

public interface SQLiteInsertable {

    /**
     * Field changes made here reach the stored row.
     */
    void prepareForInsert();
}
