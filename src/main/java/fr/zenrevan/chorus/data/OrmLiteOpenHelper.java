/*
 * Manages the app's SQLite database through OrmLite: it declares the version-7 schema, rebuilds
 * tables when an older install is opened, hands out cached DAOs and replaces whole tables with
 * freshly supplied lists. Each update method first clears the entity table and its relation tables
 * and calls prepareForInsert on every item. It then inserts the items in one batch and, once that
 * batch has run, builds relation rows from each item's bound id arrays in further batches. The DAO
 * fields are filled lazily by their getters and reused by every update callable. Two static admin
 * helpers take the database file out of the app, one by uploading it over FTP and one by copying
 * it and offering it through a share chooser.
 */
package fr.zenrevan.chorus.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.HighLight;
import fr.zenrevan.chorus.model.Service;
import fr.zenrevan.chorus.model.light.CGULight;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.model.relations.category.CatalogCategoryRelation;
import fr.zenrevan.chorus.model.relations.category.GoodDealCategoryRelation;
import fr.zenrevan.chorus.model.relations.category.NewsCategoryRelation;
import fr.zenrevan.chorus.model.relations.category.ShopCategoryRelation;
import fr.zenrevan.chorus.model.relations.shop.CatalogShopRelation;
import fr.zenrevan.chorus.model.relations.shop.GoodDealShopRelation;
import fr.zenrevan.chorus.model.relations.shop.NewsShopRelation;
import fr.zenrevan.chorus.model.relations.shop.ServiceShopRelation;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Catalog;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Catalog_Shop_Category;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Comment;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Good_Deal;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_News;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_News_Media;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_News_News_Category;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Shop;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Shop_Catalog;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Shop_Good_Deal;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Shop_News;
import fr.zenrevan.chorus.model.removed_tables.dbversion_1_Shop_Shop_Category;
import fr.zenrevan.chorus.model.removed_tables.dbversion_3_Brand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import timber.log.Timber;

/**
 * Package-private, so only code in the data package can open the database or reach the DAOs and
 * update methods.
 */
class OrmLiteOpenHelper extends OrmLiteSqliteOpenHelper
{
	private static final String TAG = "OrmLiteOpenHelper";

	private static final String DATABASE_NAME = "ormlite.db";
	/**
	 * SQLiteOpenHelper compares this number with the one stored in the file and calls onUpgrade
	 * when it is higher. Raising it therefore needs a matching branch in onUpgrade, because any
	 * old/new pair that no branch names ends in an exception.
	 */
	private static final int DATABASE_VERSION = 7;

	// les différents dao
	private Dao<ShopLight, Integer> mShopDaoLight;
	/**
	 * Like every DAO field below, this stays null until its getter first calls getDao, and the
	 * same instance is returned from then on.
	 */
	private Dao<ShopCategoryRelation, Integer> mShopCategoryRelationDao;

	private Dao<GoodDealLight, Integer> mGoodDealLightDao;
	private Dao<GoodDealCategoryRelation, Integer> mGoodDealCategoryRelationDao;
	private Dao<GoodDealShopRelation, Integer> mGoodDealShopRelationDao;

	private Dao<CatalogLight, Integer> mCatalogLightDao;
	private Dao<CatalogCategoryRelation, Integer> mCatalogCategoryRelationDao;
	private Dao<CatalogShopRelation, Integer> mCatalogShopRelationDao;

	private Dao<NewsLight, Integer> mNewsLightDao;
	private Dao<NewsCategoryRelation, Integer> mNewsCategoryRelationDao;
	private Dao<NewsShopRelation, Integer> mNewsShopRelationDao;

	private Dao<Category, Integer> mCategoryDao;
	private Dao<Service, Integer> mServiceDao;
	private Dao<ServiceShopRelation, Integer> mServiceShopRelationDao;
	private Dao<HighLight, Integer> mHighLightDao;
	private Dao<CGULight, Integer> mCGUDao;

	/**
	 * Kept so the share helper can reach the files directory, build a FileProvider URI and start
	 * the chooser activity.
	 */
	private Context context;

	OrmLiteOpenHelper(Context context)
	{
		// Passes a null cursor factory so the platform default is used; the version argument is
		// what makes the platform choose between onCreate and onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Runs only when no database file exists yet and creates all 16 current tables. A new entity
	 * class needs a line here and a matching create in every onUpgrade branch, or upgraded
	 * installs will lack its table.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, HighLight.class);
			TableUtils.createTable(connectionSource, ShopLight.class);
			TableUtils.createTable(connectionSource, ShopCategoryRelation.class);
			TableUtils.createTable(connectionSource, GoodDealLight.class);
			TableUtils.createTable(connectionSource, GoodDealCategoryRelation.class);
			TableUtils.createTable(connectionSource, GoodDealShopRelation.class);
			TableUtils.createTable(connectionSource, CatalogLight.class);
			TableUtils.createTable(connectionSource, CatalogCategoryRelation.class);
			TableUtils.createTable(connectionSource, CatalogShopRelation.class);
			TableUtils.createTable(connectionSource, NewsLight.class);
			TableUtils.createTable(connectionSource, NewsCategoryRelation.class);
			TableUtils.createTable(connectionSource, NewsShopRelation.class);
			TableUtils.createTable(connectionSource, Service.class);
			TableUtils.createTable(connectionSource, ServiceShopRelation.class);
			TableUtils.createTable(connectionSource, CGULight.class);
		}
		catch (SQLException e)
		{
			// The override cannot throw a checked SQLException, so the failure is wrapped in an
			// unchecked one and opening the database fails instead of leaving a partial schema
			// unnoticed.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Handles only upgrades whose target is version 7, and each branch matches one exact old/new
	 * pair. For example, a file at version 4 opened with DATABASE_VERSION 7 takes the fourth
	 * branch: five entity tables are rebuilt, CGULight is added, and the category, highlight and
	 * relation tables keep their rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		Timber.i("Database Upgrade from version " + oldVersion + " to version " + newVersion);
		try
		{
			// Version-1 files carry the dbversion_1 tables and dbversion_3_Brand, which are all
			// dropped along with four current tables. The true argument is OrmLite's ignoreErrors
			// flag, so a table that is already absent does not abort the upgrade.
			if (oldVersion == 1 && newVersion == 7)
			{
				TableUtils.dropTable(connectionSource, dbversion_1_Catalog.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_Catalog_Shop_Category.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_Comment.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_Good_Deal.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_News.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_News_Media.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_News_News_Category.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_Shop.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_Shop_Catalog.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_Shop_Good_Deal.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_Shop_News.class, true);
				TableUtils.dropTable(connectionSource, dbversion_1_Shop_Shop_Category.class, true);
				TableUtils.dropTable(connectionSource, dbversion_3_Brand.class, true);
				TableUtils.dropTable(connectionSource, Service.class, true);
				TableUtils.dropTable(connectionSource, ServiceShopRelation.class, true);
				TableUtils.dropTable(connectionSource, ShopCategoryRelation.class, true);
				TableUtils.dropTable(connectionSource, NewsCategoryRelation.class, true);

				// createTable, not createTableIfNotExists, is used here, so each of these tables
				// must be absent at this point, either missing from the old file or dropped above.
				TableUtils.createTable(connectionSource, Category.class);
				TableUtils.createTable(connectionSource, HighLight.class);
				TableUtils.createTable(connectionSource, ShopLight.class);
				TableUtils.createTable(connectionSource, ShopCategoryRelation.class);
				TableUtils.createTable(connectionSource, GoodDealLight.class);
				TableUtils.createTable(connectionSource, GoodDealCategoryRelation.class);
				TableUtils.createTable(connectionSource, GoodDealShopRelation.class);
				TableUtils.createTable(connectionSource, CatalogLight.class);
				TableUtils.createTable(connectionSource, CatalogCategoryRelation.class);
				TableUtils.createTable(connectionSource, CatalogShopRelation.class);
				TableUtils.createTable(connectionSource, NewsLight.class);
				TableUtils.createTable(connectionSource, NewsCategoryRelation.class);
				TableUtils.createTable(connectionSource, NewsShopRelation.class);
				TableUtils.createTable(connectionSource, Service.class);
				TableUtils.createTable(connectionSource, ServiceShopRelation.class);
				TableUtils.createTable(connectionSource, CGULight.class);
			}
			else if (oldVersion == 2 && newVersion == 7 || oldVersion == 3 && newVersion == 7)
			{
				TableUtils.dropTable(connectionSource, dbversion_3_Brand.class, true);
				TableUtils.dropTable(connectionSource, Category.class, true);
				TableUtils.dropTable(connectionSource, HighLight.class, true);
				TableUtils.dropTable(connectionSource, ShopLight.class, true);
				TableUtils.dropTable(connectionSource, ShopCategoryRelation.class, true);
				TableUtils.dropTable(connectionSource, GoodDealLight.class, true);
				TableUtils.dropTable(connectionSource, GoodDealCategoryRelation.class, true);
				TableUtils.dropTable(connectionSource, GoodDealShopRelation.class, true);
				TableUtils.dropTable(connectionSource, CatalogLight.class, true);
				TableUtils.dropTable(connectionSource, CatalogCategoryRelation.class, true);
				TableUtils.dropTable(connectionSource, CatalogShopRelation.class, true);
				TableUtils.dropTable(connectionSource, NewsLight.class, true);
				TableUtils.dropTable(connectionSource, NewsCategoryRelation.class, true);
				TableUtils.dropTable(connectionSource, NewsShopRelation.class, true);
				TableUtils.dropTable(connectionSource, Service.class, true);
				TableUtils.dropTable(connectionSource, ServiceShopRelation.class, true);

				TableUtils.createTable(connectionSource, Category.class);
				TableUtils.createTable(connectionSource, HighLight.class);
				TableUtils.createTable(connectionSource, ShopLight.class);
				TableUtils.createTable(connectionSource, ShopCategoryRelation.class);
				TableUtils.createTable(connectionSource, GoodDealLight.class);
				TableUtils.createTable(connectionSource, GoodDealCategoryRelation.class);
				TableUtils.createTable(connectionSource, GoodDealShopRelation.class);
				TableUtils.createTable(connectionSource, CatalogLight.class);
				TableUtils.createTable(connectionSource, CatalogCategoryRelation.class);
				TableUtils.createTable(connectionSource, CatalogShopRelation.class);
				TableUtils.createTable(connectionSource, NewsLight.class);
				TableUtils.createTable(connectionSource, NewsCategoryRelation.class);
				TableUtils.createTable(connectionSource, NewsShopRelation.class);
				TableUtils.createTable(connectionSource, Service.class);
				TableUtils.createTable(connectionSource, ServiceShopRelation.class);
				TableUtils.createTable(connectionSource, CGULight.class);
			}
			else if (oldVersion == 4 && newVersion == 7)
			{
				// Only the five entity tables are rebuilt. The category, highlight and relation
				// tables are kept with their data, and CGULight is created because version 4 did
				// not have it.
				TableUtils.dropTable(connectionSource, GoodDealLight.class, true);
				TableUtils.dropTable(connectionSource, CatalogLight.class, true);
				TableUtils.dropTable(connectionSource, NewsLight.class, true);
				TableUtils.dropTable(connectionSource, Service.class, true);
				TableUtils.dropTable(connectionSource, ShopLight.class, true);

				TableUtils.createTable(connectionSource, GoodDealLight.class);
				TableUtils.createTable(connectionSource, CatalogLight.class);
				TableUtils.createTable(connectionSource, NewsLight.class);
				TableUtils.createTable(connectionSource, Service.class);
				TableUtils.createTable(connectionSource, ShopLight.class);
				TableUtils.createTable(connectionSource, CGULight.class);
			}
			else if (oldVersion == 5 && newVersion == 7)
			{
				// The same five tables as in the version-4 branch are dropped and recreated here,
				// and CGULight is also created, so the version-5 schema likewise lacked that
				// table.
				TableUtils.dropTable(connectionSource, CatalogLight.class, true);
				TableUtils.dropTable(connectionSource, NewsLight.class, true);
				TableUtils.dropTable(connectionSource, GoodDealLight.class, true);
				TableUtils.dropTable(connectionSource, Service.class, true);
				TableUtils.dropTable(connectionSource, ShopLight.class, true);

				TableUtils.createTable(connectionSource, CatalogLight.class);
				TableUtils.createTable(connectionSource, NewsLight.class);
				TableUtils.createTable(connectionSource, GoodDealLight.class);
				TableUtils.createTable(connectionSource, Service.class);
				TableUtils.createTable(connectionSource, ShopLight.class);
				TableUtils.createTable(connectionSource, CGULight.class);
			}
			else if (oldVersion == 6 && newVersion == 7)
			{
				// A version-6 file differs from the current schema only by the missing CGULight
				// table, so nothing is dropped.
				TableUtils.createTable(connectionSource, CGULight.class);
			}
			else
			{
				// Any pair not listed lands here. For example, once DATABASE_VERSION is raised to
				// 8, a version-7 file arrives as 7 to 8 and throws until a branch is added.
				throw new Exception("Upgrade scenario not implemented : " + oldVersion + "->" + newVersion);
			}
		}
		catch (Exception e)
		{
			// Catching Exception covers both the SQLExceptions from TableUtils and the scenario
			// exception above, and rethrows them unchecked so the database open fails.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each getter follows the same pattern: OrmLiteSqliteOpenHelper.getDao is called once, and its
	 * result is stored in the field. The batch callables call these getters on every loop pass, so
	 * from the second call on they cost a null check.
	 */
	Dao<ShopLight, Integer> getShopLightDao() throws SQLException
	{
		if (mShopDaoLight == null)
			mShopDaoLight = getDao(ShopLight.class);
		return mShopDaoLight;
	}

	Dao<ShopCategoryRelation, Integer> getShopCategoryRelationDao() throws SQLException
	{
		if (mShopCategoryRelationDao == null)
			mShopCategoryRelationDao = getDao(ShopCategoryRelation.class);
		return mShopCategoryRelationDao;
	}

	Dao<GoodDealLight, Integer> getGoodDealLightDao() throws SQLException
	{
		if (mGoodDealLightDao == null)
			mGoodDealLightDao = getDao(GoodDealLight.class);
		return mGoodDealLightDao;
	}

	Dao<GoodDealCategoryRelation, Integer> getGoodDealCategoryRelationDao() throws SQLException
	{
		if (mGoodDealCategoryRelationDao == null)
			mGoodDealCategoryRelationDao = getDao(GoodDealCategoryRelation.class);
		return mGoodDealCategoryRelationDao;
	}

	Dao<GoodDealShopRelation, Integer> getGoodDealShopRelationDao() throws SQLException
	{
		if (mGoodDealShopRelationDao == null)
			mGoodDealShopRelationDao = getDao(GoodDealShopRelation.class);
		return mGoodDealShopRelationDao;
	}

	Dao<CatalogLight, Integer> getCatalogLightDao() throws SQLException
	{
		if (mCatalogLightDao == null)
			mCatalogLightDao = getDao(CatalogLight.class);
		return mCatalogLightDao;
	}

	Dao<CatalogCategoryRelation, Integer> getCatalogCategoryRelationDao() throws SQLException
	{
		if (mCatalogCategoryRelationDao == null)
			mCatalogCategoryRelationDao = getDao(CatalogCategoryRelation.class);
		return mCatalogCategoryRelationDao;
	}

	Dao<CatalogShopRelation, Integer> getCatalogShopRelationDao() throws SQLException
	{
		if (mCatalogShopRelationDao == null)
			mCatalogShopRelationDao = getDao(CatalogShopRelation.class);
		return mCatalogShopRelationDao;
	}

	Dao<NewsLight, Integer> getNewsLightDao() throws SQLException
	{
		if (mNewsLightDao == null)
			mNewsLightDao = getDao(NewsLight.class);
		return mNewsLightDao;
	}

	Dao<NewsCategoryRelation, Integer> getNewsCategoryRelationDao() throws SQLException
	{
		if (mNewsCategoryRelationDao == null)
			mNewsCategoryRelationDao = getDao(NewsCategoryRelation.class);
		return mNewsCategoryRelationDao;
	}

	Dao<NewsShopRelation, Integer> getNewsShopRelationDao() throws SQLException
	{
		if (mNewsShopRelationDao == null)
			mNewsShopRelationDao = getDao(NewsShopRelation.class);
		return mNewsShopRelationDao;
	}

	Dao<Category, Integer> getCategoryDao() throws SQLException
	{
		if (mCategoryDao == null)
			mCategoryDao = getDao(Category.class);
		return mCategoryDao;
	}

	Dao<Service, Integer> getServiceDao() throws SQLException
	{
		if (mServiceDao == null)
			mServiceDao = getDao(Service.class);
		return mServiceDao;
	}

	Dao<ServiceShopRelation, Integer> getServiceShopRelationDao() throws SQLException
	{
		if (mServiceShopRelationDao == null)
			mServiceShopRelationDao = getDao(ServiceShopRelation.class);
		return mServiceShopRelationDao;
	}

	Dao<HighLight, Integer> getHighLightDao() throws SQLException
	{
		if (mHighLightDao == null)
			mHighLightDao = getDao(HighLight.class);
		return mHighLightDao;
	}

	Dao<CGULight, Integer> getCGUDao() throws SQLException
	{
		if (mCGUDao == null)
			mCGUDao = getDao(CGULight.class);
		return mCGUDao;
	}

	// Puts data into the shops light database
	void updateShopsList(final List<ShopLight> shopsList) throws Exception
	{
		// A null list throws before anything is cleared, so existing rows survive. An empty list
		// clears both tables and inserts nothing.
		if (shopsList == null)
			throw new NullPointerException();
		else
		{
			// The tables are cleared outside the batches below. If an insert fails later, the
			// tables hold only the rows written before the failure, and the exception reaches the
			// caller.
			TableUtils.clearTable(connectionSource, ShopLight.class);
			TableUtils.clearTable(connectionSource, ShopCategoryRelation.class);

			for (ShopLight s : shopsList)
			{
				// Every item is prepared before any insert starts, so the insert callable below
				// only writes.
				s.prepareForInsert();
			}

			Callable<Void> callable = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (ShopLight s : shopsList)
					{
						// createIfNotExists looks the row up by id first. An item whose id already
						// has a row is skipped, so when the list holds two shops with the same id,
						// only the first is stored.
						getShopLightDao().createIfNotExists(s);
					}
					return null;
				}
			};
			// callBatchTasks runs the whole callable as one batch, which OrmLite executes with
			// auto-commit off, so the inserts are committed together instead of one at a time.
			getShopLightDao().callBatchTasks(callable);

			Callable<Void> callableCat = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (ShopLight s : shopsList)
					{
						// Shops without a category array get no relation rows. For example, shop
						// 12 bound to categories [3, 5] produces the rows (12, 3) and (12, 5).
						if (s.getBoundedCategoryIdsArray() != null)
						{
							for (int i : s.getBoundedCategoryIdsArray())
							{
								ShopCategoryRelation rel = new ShopCategoryRelation(s.getId(), i);
								getShopCategoryRelationDao().createIfNotExists(rel);
							}
						}
					}
					return null;
				}
			};
			// This second batch runs only after the shop batch has returned, so each relation is
			// built from the shop ids as they stand after insertion.
			getShopCategoryRelationDao().callBatchTasks(callableCat);
		}
	}

	void updateCatalogsList(final List<CatalogLight> catalogsList) throws Exception
	{
		if (catalogsList == null)
			throw new NullPointerException();
		else
		{
			// Follows the same clear, prepare, insert and relate sequence as updateShopsList, here
			// for catalogs.
			TableUtils.clearTable(connectionSource, CatalogLight.class);
			TableUtils.clearTable(connectionSource, CatalogCategoryRelation.class);
			TableUtils.clearTable(connectionSource, CatalogShopRelation.class);

			for (CatalogLight c : catalogsList)
			{
				c.prepareForInsert();
			}

			// Ajout des nouvelles entr??es

			Callable<Void> callable = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (CatalogLight c : catalogsList)
					{
						// Duplicate catalog ids in the list keep only the first item, because
						// createIfNotExists skips an id that already has a row.
						getCatalogLightDao().createIfNotExists(c);
					}
					return null;
				}
			};
			getCatalogLightDao().callBatchTasks(callable);

			Callable<Void> callableCat = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (CatalogLight c : catalogsList)
					{
						if (c.getBoundedCategoryIdsArray() != null)
						{
							for (int i : c.getBoundedCategoryIdsArray())
							{
								// One row is written per bound category. For example, catalog 7
								// with categories [2] yields the single row (7, 2).
								CatalogCategoryRelation rel = new CatalogCategoryRelation(c.getId(), i);
								getCatalogCategoryRelationDao().createIfNotExists(rel);
							}
						}
					}
					return null;
				}
			};
			getCatalogCategoryRelationDao().callBatchTasks(callableCat);

		}
	}

	void updateNewsList(final List<NewsLight> newsList) throws Exception
	{
		if (newsList == null)
			throw new NullPointerException();
		else
		{
			// Clears news and both of its relation tables before the list is re-inserted; a null
			// list throws before this point and leaves them intact.
			TableUtils.clearTable(connectionSource, NewsLight.class);
			TableUtils.clearTable(connectionSource, NewsCategoryRelation.class);
			TableUtils.clearTable(connectionSource, NewsShopRelation.class);

			for (NewsLight n : newsList)
			{
				n.prepareForInsert();
			}

			// Ajout des nouvelles entr??es

			Callable<Void> callable = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (NewsLight n : newsList)
					{
						getNewsLightDao().createIfNotExists(n);
					}
					return null;
				}
			};
			getNewsLightDao().callBatchTasks(callable);

			Callable<Void> callableCat = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (NewsLight n : newsList)
					{
						if (n.getBoundedCategoryIdsArray() != null)
						{
							for (int catId : n.getBoundedCategoryIdsArray())
							{
								// Pairs the news id with each category id. For example, news 40
								// with [1, 9] gives the rows (40, 1) and (40, 9).
								NewsCategoryRelation rel = new NewsCategoryRelation(n.getId(), catId);
								getNewsCategoryRelationDao().createIfNotExists(rel);
							}
						}
					}
					return null;
				}
			};
			getNewsCategoryRelationDao().callBatchTasks(callableCat);

		}
	}

	void updateServicesList(final List<Service> servicesList) throws Exception
	{
		if (servicesList == null)
			throw new NullPointerException();
		else
		{
			// Services follow the same pattern, but their relations point to shops instead of
			// categories.
			TableUtils.clearTable(connectionSource, Service.class);
			TableUtils.clearTable(connectionSource, ServiceShopRelation.class);

			for (Service s : servicesList)
			{
				s.prepareForInsert();
			}

			// Ajout des nouvelles entr??es

			Callable<Void> callable = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (Service s : servicesList)
					{
						getServiceDao().createIfNotExists(s);
					}
					return null;
				}
			};
			getServiceDao().callBatchTasks(callable);

			Callable<Void> callableShop = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (Service s : servicesList)
					{
						if (s.getBoundedShopIdsArray() != null)
						{
							for (int i : s.getBoundedShopIdsArray())
							{
								// Unlike the category relations, which take the owner's id, this
								// constructor receives the whole Service object along with the
								// shop id.
								ServiceShopRelation rel = new ServiceShopRelation(s, i);
								getServiceShopRelationDao().createIfNotExists(rel);
							}
						}
					}
					return null;
				}
			};
			getServiceShopRelationDao().callBatchTasks(callableShop);
		}
	}

	void updateGoodDealsList(final List<GoodDealLight> goodDealsListLight) throws Exception
	{
		if (goodDealsListLight == null)
			throw new NullPointerException();
		else
		{
			// Good deals are the only list with two relation tables rebuilt, one for shops and one
			// for categories, and both are cleared here.
			TableUtils.clearTable(connectionSource, GoodDealLight.class);
			TableUtils.clearTable(connectionSource, GoodDealCategoryRelation.class);
			TableUtils.clearTable(connectionSource, GoodDealShopRelation.class);

			for (GoodDealLight gd : goodDealsListLight)
			{
				gd.prepareForInsert();
			}

			Callable<Void> callable = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (GoodDealLight g : goodDealsListLight)
					{
						getGoodDealLightDao().createIfNotExists(g);
					}
					return null;
				}
			};
			getGoodDealLightDao().callBatchTasks(callable);

			// The shop relations are built in their own batch after the deals are inserted. For
			// example, deal g bound to shops [4, 6] gives two rows, each made from g and one shop
			// id.
			Callable<Void> callableShop = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (GoodDealLight g : goodDealsListLight)
					{
						if (g.getBoundedShopIdsArray() != null)
						{
							for (int i : g.getBoundedShopIdsArray())
							{
								GoodDealShopRelation rel = new GoodDealShopRelation(g, i);
								getGoodDealShopRelationDao().createIfNotExists(rel);
							}
						}
					}
					return null;
				}
			};
			getGoodDealShopRelationDao().callBatchTasks(callableShop);

			// The category relations come in a third batch. Both relation passes skip deals whose
			// array is null.
			Callable<Void> callableCat = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (GoodDealLight g : goodDealsListLight)
					{
						if (g.getBoundedCategoryIdsArray() != null)
						{
							for (int i : g.getBoundedCategoryIdsArray())
							{
								GoodDealCategoryRelation rel = new GoodDealCategoryRelation(g.getId(), i);
								getGoodDealCategoryRelationDao().createIfNotExists(rel);
							}
						}
					}
					return null;
				}
			};
			getGoodDealCategoryRelationDao().callBatchTasks(callableCat);
		}
	}

	void updateCategoriesList(final List<Category> categoriesList) throws Exception
	{
		if (categoriesList == null)
			throw new NullPointerException();
		else
		{
			// Only the Category table is cleared. The relation tables that hold category ids are
			// rebuilt solely by the other update methods, so they keep whatever ids they had.
			TableUtils.clearTable(connectionSource, Category.class);

			for (Category c : categoriesList)
			{
				c.prepareForInsert();
			}

			// Ajout des nouvelles entr??es

			Callable<Void> callable = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (Category c : categoriesList)
					{
						getCategoryDao().createIfNotExists(c);
					}
					return null;
				}
			};
			getCategoryDao().callBatchTasks(callable);
		}
	}

	/**
	 * Same replace-all sequence as above, with no relation tables; a null list throws and an empty
	 * one leaves HighLight empty.
	 */
	public void updateHighLightsList(final List<HighLight> highLightsList) throws Exception
	{
		if (highLightsList == null)
			throw new NullPointerException();
		else
		{
			TableUtils.clearTable(connectionSource, HighLight.class);

			for (HighLight h : highLightsList)
			{
				h.prepareForInsert();
			}

			// Ajout des nouvelles entr??es

			Callable<Void> callable = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (HighLight h : highLightsList)
					{
						getHighLightDao().createIfNotExists(h);
					}
					return null;
				}
			};
			getHighLightDao().callBatchTasks(callable);
		}
	}

	/**
	 * Replaces all CGULight rows. This table exists only from version 7 on, which is why every
	 * upgrade branch creates it.
	 */
	public void updateCGUList(final List<CGULight> CGUList) throws Exception
	{
		if (CGUList == null)
			throw new NullPointerException();
		else
		{
			TableUtils.clearTable(connectionSource, CGULight.class);

			for (CGULight c : CGUList)
			{
				c.prepareForInsert();
			}

			// Ajout des nouvelles entr??es

			Callable<Void> callable = new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for (CGULight c : CGUList)
					{
						getCGUDao().createIfNotExists(c);
					}
					return null;
				}
			};
			getCGUDao().callBatchTasks(callable);
		}
	}

	// Fonction statique pour export la base de donn??e vers un FTP
	public static void adminUploadDatabaseToFTP(OrmLiteOpenHelper ormLiteOpenHelper, String host, String user, String password, String ftpFolderAndFileName)
	{
		// getReadableDatabase opens the database if needed; only its file path is used, and that
		// file is what gets uploaded.
		String filePath = ormLiteOpenHelper.getReadableDatabase().getPath();

		Log.d("FTP", "======= START");
		FTPClient ftpClient = new FTPClient();
		// The current thread policy is saved before it is relaxed so that it can be restored at
		// the end, whether or not the upload worked.
		android.os.StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		try
		{
			Log.d("FTP", "======= UNSET STRICT MODE FOR NETWORK");
			// permitAll lifts every StrictMode check on this thread, which lets the blocking
			// network calls below run even when the caller is the main thread.
			android.os.StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			Log.d("FTP", "======= CONNECT to " + host);
			// The host name is resolved first, and FTPClient then connects on its default FTP
			// port.
			ftpClient.connect(InetAddress.getByName(host));

			Log.d("FTP", "======= LOGIN for user " + user);
			// A refused login takes the else branch; its exception is caught below, like every
			// other failure in this block.
			if (ftpClient.login(user, password))
			{
				// Binary mode sends the database bytes unchanged; ASCII mode could rewrite line
				// endings and corrupt the file.
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

				Log.d("FTP", "======= UPLOAD file " + filePath + " to " + ftpFolderAndFileName);
				FileInputStream fileInputStream = new FileInputStream(filePath);
				// storeFile returns false when the server rejects the transfer, which is turned
				// into an exception so it gets logged the same way.
				if (ftpClient.storeFile(ftpFolderAndFileName, fileInputStream))
				{
					Log.d("FTP", "======= UPLOAD SUCESS");
				}
				else
				{
					throw new Exception("Upload failed");
				}
			}
			else
			{
				throw new Exception("LoginNet failed");
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, and the method returns normally, so the caller cannot tell
			// whether the upload succeeded.
			Log.e("FTP", "Error", e);
		}
		try
		{
			// Logout and disconnect are attempted after both success and failure, with their own
			// IOException handling, so the policy reset below is still reached.
			ftpClient.logout();
			ftpClient.disconnect();
		}
		catch (IOException e)
		{
			Log.e("FTP", "Error Logout", e);
		}

		Log.d("FTP", "======= RESET POLICY FOR STRICT MODE");
		// Restores the policy saved before the network calls, so the relaxed StrictMode rules do
		// not outlive this method on the calling thread.
		StrictMode.setThreadPolicy(oldPolicy);
		Log.d("FTP", "======= STOP");
	}

	public static void adminShareDatabase(OrmLiteOpenHelper ormLiteOpenHelper)
	{
		Log.d("SHARE-DB", "======= START");

		try
		{
			// The path of the live database file that is copied below.
			String from = ormLiteOpenHelper.getReadableDatabase().getPath();
			File dbFile = new File(from);
			// The copy keeps the database file name and goes into the app's internal files
			// directory, from which the FileProvider below serves it.
			File targetPath = new File(ormLiteOpenHelper.context.getFilesDir().getAbsolutePath() + File.separator + dbFile.getName());

			if (dbFile.exists())
			{
				FileChannel src = new FileInputStream(dbFile).getChannel();
				FileChannel dst = new FileOutputStream(targetPath).getChannel();
				// Copies the whole file in one call, from position 0 for src.size() bytes, so the
				// copy matches the file's length at that moment.
				dst.transferFrom(src, 0, src.size());

				// Closes the helper's database connection once the bytes have been copied.
				ormLiteOpenHelper.close(); //DISCONNECT DB

				dst.close();
			}
			else
			{
				targetPath = null;
			}

			Log.i("SHARE-DB", "======= targetPath=" + targetPath.getAbsolutePath());
			// FileProvider turns the private file into a content URI under this authority string.
			// It succeeds only if that authority belongs to a provider whose configured paths
			// include the files directory.
			Uri uri = FileProvider.getUriForFile(ormLiteOpenHelper.context, "fr.zenrevan.chorus.files", targetPath);
			Log.i("SHARE-DB", "======= uri=" + uri);

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_STREAM, uri);
			// The generic binary MIME type, so the chooser lists apps that accept arbitrary files.
			share.setType("application/octet-stream");
			// isUserAMonkey is true while the platform's monkey test tool drives the app, and then
			// the chooser is not opened, so test runs are not led into other apps.
			if (ActivityManager.isUserAMonkey() == false)
			{
				Log.i("SHARE-DB", "======= ACTIVITY STARTED");
				ormLiteOpenHelper.context.startActivity(Intent.createChooser(share, "Partager Database"));
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the source path, and the method ends without rethrowing.
			Log.e("SHARE-DB", "Error with source " + ormLiteOpenHelper.getReadableDatabase().getPath(), e);
		}

		Log.d("SHARE-DB", "======= STOP");
	}
}
