/*
 * Maps one row of the service_shop table through ORMLite, linking a service to a shop. The
 * constructor copies the service's id at build time, and that copy is what gets stored.
 */
package fr.zenrevan.chorus.model.relations.shop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.model.Service;

@DatabaseTable(tableName = "service_shop")
public class ServiceShopRelation {
    public final static String SERVICE_ID_FIELD_NAME = "service_id";
    public final static String SHOP_ID_FIELD_NAME = "shop_id";

    /**
     * Filled in by the database when the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = SERVICE_ID_FIELD_NAME)
    private int mServiceId;
    @DatabaseField(columnName = SHOP_ID_FIELD_NAME)
    private int mShopId;

    // Used by ORMLite
    ServiceShopRelation() {}

    /**
     * The service must not be null, since its getId is called here.
     */
    public ServiceShopRelation(Service service, int shopId) {
        this.mServiceId = service.getId();
        this.mShopId = shopId;
    }

    @Override
    public String toString() {
        return "ServiceShopRelation{" +
                "mServiceId=" + mServiceId +
                ", mShopId=" + mShopId +
                '}';

    }

}
