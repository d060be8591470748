/*
 * ORMLite row recording one element of a custom course: the id of a shop, good deal or catalog,
 * plus its type. The row id is derived from the element id and the type, so the same element saved
 * twice maps to the same key.
 */
package fr.zenrevan.chorus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "custom_course_element")
public class CustomCourseElement {

    // ====================================================
    // DB FIELDS
    // ====================================================

    public static final String ID_FIELD_NAME            = "custom_course_element_id";
    public static final String ELEMENT_TYPE_FIELD_NAME  = "custom_course_element_element_type";
    public static final String ELEMENT_ID_FIELD_NAME    = "custom_course_element_element_id";

    // ====================================================
    // FIELDS
    // ====================================================

    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private int mId;

    @DatabaseField(columnName = ELEMENT_ID_FIELD_NAME)
    private int mElementId;

    @DatabaseField(columnName = ELEMENT_TYPE_FIELD_NAME)
    private int mElementType;

    public enum ElementType {
        SHOP, GOOD_DEAL, CATALOG
    }

    // ====================================================
    // CONSTRUCTOR
    // ====================================================

    CustomCourseElement() {}

    public CustomCourseElement(int elementId, ElementType type) {
        mId = generateId(elementId, type);
        mElementId = elementId;
        mElementType = type.ordinal();
    }

    @Override
    public String toString() {
        return "CustomCourseElement{" +
                "mId=" + mId +
                ", mElementId=" + mElementId +
                ", mElementType=" + mElementType +
                '}';
    }

    // ====================================================
    // METHODS
    // ====================================================

    private int generateId(int elementId, ElementType type) {
        // elementId·961 + ordinal. For example, element 5 as GOOD_DEAL (ordinal 1) gives 4806.
        // Large element ids overflow int.
        return elementId * (31 * 31) + (type.ordinal());
    }

    public int getElementId() {
        return mElementId;
    }

    public ElementType getElementType() {
        return ElementType.values()[mElementType];
    }
}
