/*
 * Maps the shop_good_deal table to ORMLite with a lone int key column named "empty";
 * prepareForInsert is left empty.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "shop_good_deal")
public class dbversion_1_Shop_Good_Deal implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_Shop_Good_Deal() { }

    @Override
    public void prepareForInsert() {

    }
}
