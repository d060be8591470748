/*
 * Maps the catalog table to ORMLite with a single int key column named "empty"; prepareForInsert
 * does nothing before an insert.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "catalog")
public class dbversion_1_Catalog implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_Catalog() { }

    @Override
    public void prepareForInsert() {

    }
}
