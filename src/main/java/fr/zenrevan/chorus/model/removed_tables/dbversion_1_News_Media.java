/*
 * Maps the news_media table to ORMLite with just one int key column named "empty";
 * prepareForInsert does nothing before an insert.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "news_media")
public class dbversion_1_News_Media implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_News_Media() { }

    @Override
    public void prepareForInsert() {

    }

}
