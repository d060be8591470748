/*
 * Maps the brands table to ORMLite with a single int key column named "empty"; prepareForInsert
 * does nothing before inserts.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "brands")
public class dbversion_3_Brand implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_3_Brand() { }

    @Override
    public void prepareForInsert() {

    }
}
