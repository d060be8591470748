/*
 * Maps the catalog_shop_category table to ORMLite with one int key column named "empty" and no
 * other fields; prepareForInsert has no body.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "catalog_shop_category")
public class dbversion_1_Catalog_Shop_Category implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_Catalog_Shop_Category() { }

    @Override
    public void prepareForInsert() {

    }
}
