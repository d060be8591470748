/*
 * Maps the news table to ORMLite with a single int key column named "empty"; prepareForInsert is
 * an empty method.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "news")
public class dbversion_1_News implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_News() { }

    @Override
    public void prepareForInsert() {

    }

}
