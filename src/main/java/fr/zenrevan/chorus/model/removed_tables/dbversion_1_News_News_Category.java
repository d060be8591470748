/*
 * Maps the news_news_category table to ORMLite with one int key column named "empty" and nothing
 * else; prepareForInsert has an empty body.
 */
package fr.zenrevan.chorus.model.removed_tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.SQLiteInsertable;

@DatabaseTable(tableName = "news_news_category")
public class dbversion_1_News_News_Category implements SQLiteInsertable {

    @DatabaseField(id = true, columnName = "empty")
    private int mId;

    public dbversion_1_News_News_Category() {}

    @Override
    public void prepareForInsert() {

    }
}
