/*
 * Maps the shop table to ORMLite with a single int key column named "empty"; prepareForInsert
 * leaves the object unchanged.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "shop")
public class dbversion_1_Shop implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_Shop() { }

    @Override
    public void prepareForInsert() {

    }
}
