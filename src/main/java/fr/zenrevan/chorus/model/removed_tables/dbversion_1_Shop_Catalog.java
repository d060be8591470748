/*
 * Maps the shop_catalog table to ORMLite using only an int key column named "empty";
 * prepareForInsert does no work before inserts.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "shop_catalog")
public class dbversion_1_Shop_Catalog implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_Shop_Catalog() { }

    @Override
    public void prepareForInsert() {

    }
}
