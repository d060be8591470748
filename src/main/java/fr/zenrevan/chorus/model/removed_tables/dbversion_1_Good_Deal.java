/*
 * Maps the good_deal table to ORMLite through a lone int key column named "empty";
 * prepareForInsert performs no work before inserts.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "good_deal")
public class dbversion_1_Good_Deal implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_Good_Deal() { }

    @Override
    public void prepareForInsert() {

    }
}
