/*
 * Maps the shop_news table to ORMLite with one int key column named "empty"; prepareForInsert
 * changes nothing before an insert.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "shop_news")
public class dbversion_1_Shop_News implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_Shop_News() { }

    @Override
    public void prepareForInsert() {

    }
}
