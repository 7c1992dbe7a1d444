/*
 * Stores VoD contents in a Vod table plus five child tables (castings, content languages, items,
 * fares, categories), linked by each child's parentContentId equal to the Vod row's id_content.
 * Static createTable and upgradeTable build the schema, child tables first. Each instance holds
 * one provider per child table and keeps them in step: insert writes the children before the Vod
 * row, deleteAll clears the children before the Vod rows, and queryFullVod reads a Vod row and
 * gathers its children. Other methods read logo URLs, store local logo paths, set the purchased
 * flag and build loaders filtered by genre or featured.
 */
package es.elralor.android.clicblue.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.VodCastingDbjo;
import es.elralor.android.clicblue.database.dbjo.VodCategoryDbjo;
import es.elralor.android.clicblue.database.dbjo.VodContentLangDbjo;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;
import es.elralor.android.clicblue.database.dbjo.VodFareDbjo;
import es.elralor.android.clicblue.database.dbjo.VodItemDbjo;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VodTable extends DbTableProvider implements IDbTable<VodDbjo> {

    public static final String COL_PREFIX_CASTING = "cast_";
    public static final String COL_PREFIX_CONTLANG = "contlang_";
    public static final String COL_PREFIX_ITEM = "item_";

    private static final String TAG = VodTable.class.getSimpleName();
    /**
     * Null, so clQueryBy receives no explicit sort order for the VoD loaders.
     */
    public static final String ORDER_VOD = null;

    /**
     * Each pair is {index name, column}, passed to createIndicesDb once the Vod table exists.
     */
    private static final String[][] INDICES_COLUMNS
            =
            new String[][]
            {
                    {"vodIdIndex", "id_content"},
                    {"vodGenreIndex", "id_genre"},
                    {"vodFeaturedIndex", "featured"}
            };



    /**
     * Creates the five child tables, then the Vod table and its indices.
     */
    public static void createTable(SQLiteDatabase db) {
        VodCastingTable.createTable(db);
        VodContentLangTable.createTable(db);
        VodItemTable.createTable(db);
        VodFareTable.createTable(db);
        VodCategoryTable.createTable(db);

        createVodTable(db);
    }

    /**
     * Child tables get the version pair to decide their own upgrades. The Vod table itself is
     * dropped and recreated on every upgrade, whatever the versions, so its rows are lost.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        VodCastingTable.upgradeTable(db, oldVersion, newVersion);
        VodContentLangTable.upgradeTable(db, oldVersion, newVersion);
        VodItemTable.upgradeTable(db, oldVersion, newVersion);
        VodFareTable.upgradeTable(db, oldVersion, newVersion);
        VodCategoryTable.upgradeTable(db, oldVersion, newVersion);

        dropTableIfExists( db, "Vod" );
        createVodTable( db );
    }

    // Creates only the Vod table itself and its indices, not the sub-tables
    private static void createVodTable(SQLiteDatabase db) {
        // _id is the row key, but the rest of this class looks rows up by id_content. Every other
        // column is nullable and defaults to NULL.
        db.execSQL(
                "CREATE TABLE "
                + "Vod"
                + "("
                + "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + "id_content"
                + " INTEGER DEFAULT NULL,"

                + "title"
                + " TEXT DEFAULT NULL,"
                + "duration"
                + " TEXT DEFAULT NULL,"

                + "id_parental"
                + " INTEGER DEFAULT NULL,"

                + "id_genre"
                + " INTEGER DEFAULT NULL,"

                + "id_subgenre"
                + " INTEGER DEFAULT NULL,"

                + "rating"
                + " INTEGER DEFAULT NULL,"

                + "status"
                + " INTEGER DEFAULT NULL,"

                + "ticket_channel_id"
                + " INTEGER DEFAULT NULL,"

                + "version"
                + " INTEGER DEFAULT NULL,"
                + "logo"
                + " TEXT DEFAULT NULL,"

                + "purchased"
                + " INTEGER DEFAULT NULL,"

                + "user_rating"
                + " INTEGER DEFAULT NULL,"

                + "favorite"
                + " INTEGER DEFAULT NULL,"

                + "sponsored"
                + " INTEGER DEFAULT NULL,"

                + "featured"
                + " INTEGER DEFAULT NULL,"

                + "premium"
                + " INTEGER DEFAULT NULL,"

                + "short_description"
                + " TEXT DEFAULT NULL,"
                + "long_description"
                + " TEXT DEFAULT NULL,"

                + "logoFilePath"
                + " TEXT DEFAULT NULL"

                + ")"
        );

        // Indices are created only after CREATE TABLE has run, since they refer to its columns.
        createIndicesDb(db, "Vod", INDICES_COLUMNS);
    }





    /**
     * Child-table providers, each created in the constructor with the same context. insert,
     * deleteAll and the child queries use them.
     */
    private VodCastingTable mCastingTable;
    private VodContentLangTable mContentLangTable;
    private VodItemTable mItemTable;
    private VodFareTable mFareTable;
    private VodCategoryTable mCategoryTable;






    public VodTable( Context ctx ) {
        super( ctx, "Vod" );

        mCastingTable = null;
        mContentLangTable = null;
        mItemTable = null;
        mFareTable = null;
        mCategoryTable = null;


        mCastingTable
        =
        new VodCastingTable( ctx );

        mContentLangTable
        =
        new VodContentLangTable( ctx );

        mItemTable
        =
        new VodItemTable( ctx );

        mFareTable
        =
        new VodFareTable( ctx );

        mCategoryTable
        =
        new VodCategoryTable( ctx );
    }




    /**
     * Writes each non-empty child list through its table's bulkInsert, then inserts the Vod row.
     * An empty list skips its bulkInsert; a null list throws NullPointerException at size().
     */
    @Override
    public void insert(VodDbjo vod) {

        List<VodCastingDbjo>
        castings
        =
        vod.getCastings();

        if ( castings.size() > 0 )
        {

            this
            .mCastingTable
            .bulkInsert
            (
                castings.toArray()
            );
        }



        List<VodContentLangDbjo>
        contLangs
        =
        vod.getContentLangs();

        if ( contLangs.size() > 0 )
        {

            this
            .mContentLangTable
            .bulkInsert
            (
                contLangs.toArray()
            );
        }



        List<VodItemDbjo>
        items
        =
        vod.getItems();

        if ( items.size() > 0 )
        {

            this
            .mItemTable
            .bulkInsert
            (
                items.toArray()
            );
        }



        List<VodFareDbjo>
        fares
        =
        vod.getFares();

        if ( fares.size() > 0 )
        {

            this
            .mFareTable
            .bulkInsert
            (
                fares.toArray()
            );
        }



        List<VodCategoryDbjo>
        categories
        =
        vod.getCategories();

        if ( categories.size() > 0 )
        {

            this
            .mCategoryTable
            .bulkInsert
            (
                categories.toArray()
            );
        }



        // The Vod row is written last, after all its child rows.
        super
        .insert
        (
            vod
        );
    }




    /**
     * Builds a VodDbjo from the cursor's current row, without moving the cursor.
     */
    @Override
    public VodDbjo getFromCursor(Cursor c) {
        return
        new VodDbjo
        (
            c
        );
    }




    /**
     * Reads the Vod at vodCur's current row, then queries each child table by that content's
     * id_content. Every matching child row is added to the result. Each child cursor is closed
     * after its loop, while vodCur is neither moved nor closed here.
     */
    public VodDbjo queryFullVod(Cursor vodCur) {
        VodDbjo
        res
        =
        new VodDbjo( vodCur );



        long vodId = res.getIdContent();



        Cursor
        c
        =
        queryCastingsForVod(vodId);

        while
        (
            c.moveToNext()
        )
        {
            VodCastingDbjo
            casting
            =
            new VodCastingDbjo();

            res.addCasting(casting.copy( new VodCastingDbjo( c ) ));
        }

        c.close();



        c
        =
        queryContentLangsForVod(vodId);

        while
        (
            c.moveToNext()
        )
        {
            VodContentLangDbjo
            contLang
            =
            new VodContentLangDbjo();

            res.addContentLang(contLang.copy( new VodContentLangDbjo( c ) ));
        }

        c.close();




        c
        =
        queryItemsForVod(vodId);

        while
        (
            c.moveToNext()
        )
        {
            VodItemDbjo
            item
            =
            new VodItemDbjo();

            res.addItem(item.copy( new VodItemDbjo( c ) ));
        }

        c.close();




        c
        =
        queryFaresForVod(vodId);

        while
        (
            c.moveToNext()
        )
        {
            VodFareDbjo
            fare
            =
            new VodFareDbjo();

            res.addFare(fare.copy( new VodFareDbjo( c ) ));
        }

        c.close();




        c
        =
        queryCategoriesForVod(vodId);

        while
        (
            c.moveToNext()
        )
        {
            VodCategoryDbjo
            category
            =
            new VodCategoryDbjo();

            res.addCategory(category.copy( new VodCategoryDbjo( c ) ));
        }

        c.close();





        return res;
    }








    /**
     * Looks up by id_content, concatenated into the selection. On a match it reads the first row
     * through the cursor overload; when no row matches it logs and returns null.
     */
    public VodDbjo queryFullVod(long vodId) {
        VodDbjo res = null;

        Cursor c = query( null, "id_content"+"="+vodId, null, null, null, null);

        // moveToFirst is required because the cursor overload reads whatever row the cursor
        // currently points at.
        if ( (c != null) && (c.getCount() > 0) && c.moveToFirst() ) {
            res = queryFullVod( c );
        } else {
            Log.e(TAG, "No VOD content with ID " + vodId);

            if ( c != null ) c.close();
        }


        return res;
    }




    /**
     * Returns every casting row whose parentContentId equals vodId, with all columns. The caller
     * must close the cursor.
     */
    public Cursor queryCastingsForVod(long vodId) {
        return
        mCastingTable.query
        (
            null,
            "parentContentId" + " = " + vodId,
            null, null, null, null
        );
    }




    /**
     * Returns every content-language row for vodId; the caller closes the cursor.
     */
    public Cursor queryContentLangsForVod(long vodId) {
        return
        mContentLangTable.query
        (
            null,
            "parentContentId"+" = " + vodId,
            null, null, null, null
        );
    }




    /**
     * Returns every item row for vodId; the caller closes the cursor.
     */
    public Cursor queryItemsForVod(long vodId) {
        return
        mItemTable.query
        (
            null,
            "parentContentId"+" = " + vodId,
            null, null, null, null
        );
    }




    /**
     * Returns every fare row for vodId; the caller closes the cursor.
     */
    public Cursor queryFaresForVod(long vodId) {
        return
        mFareTable.query
        (
            null,
            "parentContentId"+" = " + vodId,
            null, null, null, null
        );
    }




    /**
     * Returns every category link row for vodId; the caller closes the cursor.
     */
    public Cursor queryCategoriesForVod(long vodId) {
        return
        mCategoryTable.query
        (
            null,
            "parentContentId"+" = " + vodId,
            null, null, null, null
        );
    }



    /**
     * Maps id_content to logo URL for rows whose logo is not NULL. If two rows share an
     * id_content, the later row read overwrites the earlier entry in the HashMap.
     */
    public Map<Long /*id*/, String /*URL*/>
    queryLogosUrls()
    {
        Map<Long /*id*/, String /*URL*/>
        res
        =
        new HashMap<Long /*id*/, String /*URL*/>();


        Cursor c
        =
        this.query
        (
            new String[]
            {
                "id_content",
                "logo"
            },
            "logo" + " NOT NULL",
            null, null, null, null
        );


        int colId = c.getColumnIndex("id_content");
        int urlId = c.getColumnIndex("logo");


        while
        (
            c.moveToNext()
        )
        {
            long id = c.getLong(colId);
            String url = c.getString(urlId);

            res.put
            (
                Long.valueOf( id ),
                url
            );
        }


        c.close();


        return res;
    }


    /**
     * Stores a local logo path on every row with the given id_content and returns the update's row
     * count, which is 0 when no row matches.
     */
    public int insertLogoFile
    (
        long id,
        String logoFilePath
    )
    {
        ContentValues
        vals
        =
        new ContentValues();


        vals
        .put
        (
            "logoFilePath",
            logoFilePath
        );


        return
        this.update
        (
            vals,
            "id_content"+"="+id,
            null
        );
    }






    /**
     * Clears the five child tables before the Vod table.
     */
    @Override
    public void deleteAll() {
        mCastingTable.deleteAll();
        mContentLangTable.deleteAll();
        mItemTable.deleteAll();
        mFareTable.deleteAll();
        mCategoryTable.deleteAll();


        super.deleteAll();
    }




    @Override
    public int delete(String where, String[] whereArgs) {
        return super.delete(where, whereArgs);
    }


    /**
     * GeneralConstants.ALL_TYPES_ID leaves the selection null, so every Vod row is loaded. Any
     * other id loads only rows with id_genre equal to it.
     */
    public CursorLoader clQueryByGenre(long genreId) {
        String query = null;
        if ( genreId != GeneralConstants.ALL_TYPES_ID ) query = "id_genre"+"="+genreId;

        return clQueryBy(query, ORDER_VOD);
    }

    public CursorLoader clQueryFeatured() {
        // Rows with featured NULL are excluded as well, since NULL != 0 is not true in SQL.
        return clQueryBy( "featured"+"!=0", ORDER_VOD );
    }

    /**
     * Sets purchased to Toolbox.boolToInt(b) on rows matching vodId. The updated-row count is
     * discarded, so a missing id goes unnoticed.
     */
    public void setVodPurchased(long vodId, boolean b) {
        ContentValues
        vals
        =
        new ContentValues();

        vals.put
        (
            "purchased",
            Integer.valueOf( Toolbox.boolToInt(b) )
        );

        update
        (
            vals,
            "id_content"+"="+vodId,
            null
        );
    }
}
