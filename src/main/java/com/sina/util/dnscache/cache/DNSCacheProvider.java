/*
 * Caches DNS lookup results in a local SQLite database (domain, ip and connect_fail tables) and
 * exposes it as a ContentProvider. The static helpers take a Context and go through the
 * ContentResolver, which routes each call to this provider's query, insert, update or delete;
 * sUriMatcher and getTable turn the URI into a table name. addDomainModel and updateIpInfo send
 * their changes as one batch, and the applyBatch override runs each batch in a single SQLite
 * transaction. The read helpers copy cursor rows into DomainModel and IpModel objects, and a
 * domain read also loads that domain's ip rows by d_id.
 */
package com.sina.util.dnscache.cache;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.sina.util.dnscache.model.DomainModel;
import com.sina.util.dnscache.model.IpModel;
import com.sina.weibo.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
* 请使用static方法进行增删查改
* 自行处理同步
*/
public class DNSCacheProvider extends ContentProvider implements DBConstants {
    private static final String TAG ="DNSCacheProvider" ;
    /**
     * Authority shared by the three content URIs below and passed to applyBatch, so every static
     * helper reaches this provider through it.
     */
    public static final String AUTHORITY = "com.nortarix.android.DNSCache";
    public static final Uri URI_DOMAIN  =  Uri.parse("content://" + AUTHORITY + "/domain");
    public static final Uri URI_IP      =  Uri.parse("content://" + AUTHORITY + "/ip");
    public static final Uri URI_CONNECT_FAIL = Uri.parse("content://" + AUTHORITY + "/connect_fail");
    /**
     * Match codes are only compared inside getTable, so their values matter only in that they
     * differ from each other and from -1.
     */
    private static final int MATCH_DOMAIN = 1;
	private static final int MATCH_IP = 10;
	private static final int MATCH_CONNECT_FAIL = 20;
	
	
	/**
	 * Built with -1, so match returns -1 for any URI not registered in the static block at the end
	 * of the class.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(-1);
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;
	
	/**
	 * Opens "dns_ip_info.db"; the provider methods call getReadableDatabase or getWritableDatabase
	 * on it directly, and SQLiteOpenHelper creates or upgrades the schema on the first such call.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper implements DBConstants{

        private SQLiteDatabase mDatabase;

        private DatabaseHelper(Context context){
			// Raising this version makes onUpgrade drop and rebuild all three tables, so the whole
			// cache is lost.
			super(context, "dns_ip_info.db", null, 4);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// db is declared as SQLiteDatabase, so for a non-null db the instanceof test is true
			// and each statement runs through the instrumentation helper's execSQL; the same
			// pattern repeats in every method below.
			if (!(db instanceof SQLiteDatabase)) db.execSQL("CREATE TABLE domain (id INTEGER PRIMARY KEY,domain TEXT,sp TEXT,ttl TEXT,time TEXT);");
            else NBSSQLiteInstrumentation.execSQL( db,"CREATE TABLE domain (id INTEGER PRIMARY KEY,domain TEXT,sp TEXT,ttl TEXT,time TEXT);" );
			if (!(db instanceof SQLiteDatabase)) db.execSQL("CREATE TABLE ip (id INTEGER PRIMARY KEY,d_id INTEGER,ip INTEGER,port INTEGER,sp TEXT,ttl TEXT,priority INTEGER,rtt INTEGER,success_num INTEGER,err_num INTEGER,finally_success_time TEXT,finally_fail_time TEXT);");
            else NBSSQLiteInstrumentation.execSQL( db,"CREATE TABLE ip (id INTEGER PRIMARY KEY,d_id INTEGER,ip INTEGER,port INTEGER,sp TEXT,ttl TEXT,priority INTEGER,rtt INTEGER,success_num INTEGER,err_num INTEGER,finally_success_time TEXT,finally_fail_time TEXT);" );
			if (!(db instanceof SQLiteDatabase)) db.execSQL("CREATE TABLE connect_fail (id INTEGER PRIMARY KEY,ip TEXT,port INGEGER,errcode TEXT,network_type TEXT,spcode TEXT,count INGEGER,finally_time TEXT);");
            else NBSSQLiteInstrumentation.execSQL( db,"CREATE TABLE connect_fail (id INTEGER PRIMARY KEY,ip TEXT,port INGEGER,errcode TEXT,network_type TEXT,spcode TEXT,count INGEGER,finally_time TEXT);" );
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any version change wipes the cache: the three drops run inside one transaction, then
			// onCreate recreates empty tables.
			if(oldVersion != newVersion ){
				db.beginTransaction();//开始事务
                if (!(db instanceof SQLiteDatabase)) db.execSQL("DROP TABLE IF EXISTS domain;");
                else NBSSQLiteInstrumentation.execSQL( db,"DROP TABLE IF EXISTS domain;" );
				if (!(db instanceof SQLiteDatabase)) db.execSQL("DROP TABLE IF EXISTS ip;");
                else NBSSQLiteInstrumentation.execSQL( db,"DROP TABLE IF EXISTS ip;" );
                if (!(db instanceof SQLiteDatabase)) db.execSQL("DROP TABLE IF EXISTS connect_fail;");
                else NBSSQLiteInstrumentation.execSQL( db,"DROP TABLE IF EXISTS connect_fail;" );
                db.setTransactionSuccessful();// 设置事务处理成功，不设置会自动回滚不提交
				db.endTransaction();// 处理完成
                // Runs after endTransaction, so the table creation is not part of the drop
                // transaction.
                onCreate(db);
        	}
			
		}

        /**
         * Keeps the returned database in mDatabase so closeDatabase has something to close.
         */
        public SQLiteDatabase openDatabase() {
            mDatabase = super.getWritableDatabase();
            return mDatabase;
        }

        /**
         * Does nothing if openDatabase was never called or the database is already closed.
         */
        public void closeDatabase() {
            if (mDatabase != null && mDatabase.isOpen()) {
                mDatabase.close();
            }
        }
		
	}


    /**
     * Saves a domain and its ip list in one batch and returns the same model with database ids
     * filled in. Op 0 writes the domain row; if a row with the same domain and sp exists, its id
     * is put into the values, and insert then treats op 0 as an update. Entries in ipModelArr
     * whose ip matches a stored ip under the given sp are swapped for the stored IpModel; the
     * others get new insert ops. Stored ips left unmatched are deleted. Example: list [A,B,C] with
     * B stored gives ops 0 domain, 1 insert A, 2 insert C, and dataToDBop {0:1, 2:2}.
     */
    public static DomainModel addDomainModel(Context context, String domain, String sp, DomainModel domainModel){
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        HashMap<Integer, Integer> dataToDBop = new HashMap<>();
        ContentValues cv = new ContentValues();
        cv.put("domain",domainModel.domain);
        cv.put("sp",domainModel.sp);
        cv.put("ttl",domainModel.ttl);
        cv.put("time",domainModel.time);
        // Looks up by the model's own domain and sp, not by the method arguments.
        ArrayList<DomainModel> domainList = (ArrayList<DomainModel>) QueryDomainInfo( context,domainModel.domain,domainModel.sp );
        List<IpModel> dbIpModels = new ArrayList<>();
        if(domainList != null && domainList.size() > 0){
            // Reusing the stored id makes op 0 an update of that row instead of a second domain
            // row.
            domainModel.id = domainList.get(0).id;
            cv.put("id",domainModel.id);
            dbIpModels = QueryIpModelInfo( context,domainModel );
        }
        ops.add(ContentProviderOperation.newInsert(URI_DOMAIN).withValues(cv).build());
        //遍历新的ipModelArr,如果已经在数据库里存在则直接用数据库里的。不存在则新建
        for(int i = 0;i < domainModel.ipModelArr.size();i++){
            // The loop replaces entries in place, so index i keeps pointing at the same position
            // when dataToDBop is read after the batch.
            IpModel newIp =  domainModel.ipModelArr.get(i);
            boolean isIndb = false;
            for(int j = 0;j < dbIpModels.size();j++){
                IpModel dbIp = dbIpModels.get(j);
                // Matching uses the sp argument, not newIp.sp, together with the ip string.
                if(TextUtils.equals(dbIp.sp,sp) && TextUtils.equals(dbIp.ip,newIp.ip)){
                    domainModel.ipModelArr.remove(i);//从model里移除新建的ipModel
                    domainModel.ipModelArr.add(i,dbIp);//添加从数据库里取得的ipModel
                    dbIpModels.remove(j--);//把用过的ipModel从数据库操作集合里移除
                    isIndb = true;//数据库已存在
                    break;
                }
            }
            // Matched ips are kept as they are in the database; no update op is issued for them.
            if(!isIndb){
                //数据库没有则新建
                ContentValues icv = new ContentValues();
                icv.put("ip",newIp.ip);
                icv.put("port",newIp.port);
                icv.put("priority",newIp.priority);
                icv.put("sp",newIp.sp);
                icv.put("rtt",newIp.rtt);
                icv.put("finally_fail_time",newIp.finally_fail_time);
                icv.put("finally_success_time",newIp.finally_success_time);
                icv.put("success_num",newIp.success_num);
                icv.put("err_num",newIp.err_num);
                icv.put("ttl",newIp.ttl);
                // The back reference fills d_id with the id parsed from op 0's result URI, which
                // insert builds for both the new-row and the update path. The op index is then
                // stored in dataToDBop under position i.
                ops.add(ContentProviderOperation.newInsert(URI_IP).withValues(icv).
                        withValueBackReference("d_id", 0).build());
                //保存键值对。主model对应的ipModel列表下标和刚才插入数据库操作的顺序下标
                dataToDBop.put(i,ops.size() - 1);
            }
        }
        //数据库里的ip在新的domainModel里没有则删除
        for(int i = 0 ;i < dbIpModels.size();i++){
            // Whatever stored ips remain unmatched are deleted by their row id.
            ops.add(ContentProviderOperation.newDelete(URI_IP)
                    .withSelection("id=?", new String[]{dbIpModels.get(i).id+""}).build());
        }
        try {
            // Runs all ops in one transaction through the applyBatch override; a failure rolls the
            // whole batch back.
            ContentProviderResult[] results= context.getContentResolver().applyBatch(DNSCacheProvider.AUTHORITY, ops);
            // An id below 1 means the domain was new, so its id is taken from op 0's result URI.
            if(domainModel.id < 1 && results != null && results.length > 0){
                long id = ContentUris.parseId(results[0].uri);
                domainModel.id = id;
            }
            //更新ip的id.因为还是临时主键.
            for(int i = 0;i < domainModel.ipModelArr.size();i++){
                IpModel ipModel = domainModel.ipModelArr.get(i);
                // Only ips inserted in this batch still have an id below 1; stored ones kept their
                // database id. In the example, A reads results[1] and C reads results[2].
                if(ipModel.id < 1){
                    ipModel.id = ContentUris.parseId(results[dataToDBop.get(i)].uri);
                    ipModel.d_id = domainModel.id;
                }
            }
        } catch (RemoteException e) {
            // On failure the error is only logged and the model is returned with whatever ids it
            // had before the batch.
            e.printStackTrace();
            LogUtil.e(TAG,e.getMessage());
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            LogUtil.e(TAG,e.getMessage());
        }
        return domainModel;
    }

    /**
     * Deletes each domain row by id in a separate resolver call; the ip rows are left in place.
     */
    public static void deleteDomainInfo(Context context, ArrayList<DomainModel> domainModelArr) {
        for(DomainModel temp : domainModelArr) {
            deleteDomainInfo(context,temp.id);
        }
    }

    /**
     * Returns every domain row with this exact domain and sp, each with its ip list loaded by a
     * second query; the list is empty when the cursor is null or has no rows.
     */
    public static List<DomainModel> QueryDomainInfo(Context context,String queryDomain,String sp) {
        List<DomainModel> list = new ArrayList<DomainModel>();
        Cursor mCursor= context.getContentResolver().
                query(URI_DOMAIN, null, "domain=? AND sp=?", new String[]{queryDomain,sp}, null);
        if( mCursor == null ){
            return list;
        }
        if(mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                DomainModel model = new DomainModel();
                model.id = mCursor.getInt(mCursor.getColumnIndex("id"));
                model.domain = mCursor.getString(mCursor.getColumnIndex("domain"));
                model.sp = mCursor.getString(mCursor.getColumnIndex("sp"));
                model.ttl = mCursor.getString(mCursor.getColumnIndex("ttl"));
                model.time = mCursor.getString(mCursor.getColumnIndex("time"));
                // One extra ip query is made for each domain row found.
                model.ipModelArr = (ArrayList<IpModel>) QueryIpModelInfo(context,model);
                list.add(model);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return list;
    }
    /**
     * 根据domainModel查询对应的ip信息
     * @param context
     * @param domainModel
     * @return
     */
    private static List<IpModel> QueryIpModelInfo(Context context,DomainModel domainModel) {

        // Selects ip rows whose d_id equals the model's id and returns an empty list when nothing
        // matches or the cursor is null.
        List<IpModel> list = new ArrayList<IpModel>();
        Cursor mCursor= context.getContentResolver().
                query(URI_IP, null, "d_id=?", new String[]{domainModel.id+""}, null);
        if( mCursor == null ){
            return list;
        }
        if(mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                IpModel ip = new IpModel();
                ip.id = mCursor.getInt(mCursor.getColumnIndex("id"));
                ip.d_id = mCursor.getInt(mCursor.getColumnIndex("d_id"));
                ip.ip = mCursor.getString(mCursor.getColumnIndex("ip"));
                ip.port = mCursor.getInt(mCursor.getColumnIndex("port"));
                ip.sp = mCursor.getString(mCursor.getColumnIndex("sp"));
                ip.ttl = mCursor.getString(mCursor.getColumnIndex("ttl"));
                ip.priority = mCursor.getString(mCursor.getColumnIndex("priority"));
                ip.rtt = mCursor.getString(mCursor.getColumnIndex("rtt"));
                ip.success_num = mCursor.getString(mCursor.getColumnIndex("success_num"));
                ip.err_num = mCursor.getString(mCursor.getColumnIndex("err_num"));
                ip.finally_success_time = mCursor.getString(mCursor.getColumnIndex("finally_success_time"));
                ip.finally_fail_time = mCursor.getString(mCursor.getColumnIndex("finally_fail_time"));
                list.add(ip);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return list;
    }
    /**
     * 根据ip和sp查询ip信息，返回最后一条记录
     * @param context
     * @param ip, sp
     * @return
     */
    private static IpModel getIpModel(Context context,String ip, String sp) {

        // Reads every matching row but keeps only the last one in cursor order; the query gives no
        // sort order.
        ArrayList<IpModel> list = new ArrayList<IpModel>();
        Cursor mCursor= context.getContentResolver().
                query(URI_IP, null, "ip=? AND sp=?", new String[]{ip,sp}, null);
        if( mCursor == null ){
            return null;
        }
        if(mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                IpModel ipModel = new IpModel();
                ipModel.id = mCursor.getInt(mCursor.getColumnIndex("id"));
                ipModel.d_id = mCursor.getInt(mCursor.getColumnIndex("d_id"));
                ipModel.ip = mCursor.getString(mCursor.getColumnIndex("ip"));
                ipModel.port = mCursor.getInt(mCursor.getColumnIndex("port"));
                ipModel.sp = mCursor.getString(mCursor.getColumnIndex("sp"));
                ipModel.ttl = mCursor.getString(mCursor.getColumnIndex("ttl"));
                ipModel.priority = mCursor.getString(mCursor.getColumnIndex("priority"));
                ipModel.rtt = mCursor.getString(mCursor.getColumnIndex("rtt"));
                ipModel.success_num = mCursor.getString(mCursor.getColumnIndex("success_num"));
                ipModel.err_num = mCursor.getString(mCursor.getColumnIndex("err_num"));
                ipModel.finally_success_time = mCursor.getString(mCursor.getColumnIndex("finally_success_time"));
                ipModel.finally_fail_time = mCursor.getString(mCursor.getColumnIndex("finally_fail_time"));
                list.add(ipModel);
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        // Returns null both for a null cursor and for no matching rows.
        if (list.size() > 0) {
            return list.get(list.size() - 1);
        } else {
            return null;
        }
    }
    // 根据域名id删除记录
    private static void deleteDomainInfo(Context context, long domain_id) {
        // A domain id that matches no row deletes nothing.
        context.getContentResolver().delete(URI_DOMAIN, "id = ?", new String[] {String.valueOf(domain_id)});
    }

    private static void deleteIpServer(Context context, long id) {
        context.getContentResolver().delete(URI_IP, "id = ?", new String[] {String.valueOf(id)});
    }


    public static void deleteDomainInfo(Context context,
                                        DomainModel domainModel) {
        deleteDomainInfo(context, domainModel.id);

    }
    /**
     * Empties all three tables through three separate deletes, so each one commits on its own
     * rather than as one batch.
     */
    public static void clear(Context context){
        context.getContentResolver().delete(URI_DOMAIN,null,null);
        context.getContentResolver().delete(URI_IP,null,null);
        context.getContentResolver().delete(URI_CONNECT_FAIL,null,null);
    }

    /**
     * With isNeedId true each domain's ip list is loaded by one more query per row; with false
     * ipModelArr is left as the model's default.
     */
    public static ArrayList<DomainModel> getAllTableDomain(Context context,boolean isNeedId) {
        ArrayList<DomainModel> list = new ArrayList<DomainModel>();
        Cursor mCursor= context.getContentResolver().query(URI_DOMAIN, null, null, null, null);
        if( mCursor == null ){
            return list;
        }
        if(mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                DomainModel model = new DomainModel();
                model.id = mCursor.getInt(mCursor.getColumnIndex("id"));
                model.domain = mCursor.getString(mCursor.getColumnIndex("domain"));
                model.sp = mCursor.getString(mCursor.getColumnIndex("sp"));
                model.ttl = mCursor.getString(mCursor.getColumnIndex("ttl"));
                model.time = mCursor.getString(mCursor.getColumnIndex("time"));
                if(isNeedId){
                    model.ipModelArr = (ArrayList<IpModel>) QueryIpModelInfo(context, model);
                }
                list.add(model);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return list;
    }
    /**
     * Domains only, without their ip lists.
     */
    public static ArrayList<DomainModel> getAllTableDomain(Context context) {
        return getAllTableDomain(context,false);
    }


    /**
     * Reads every ip row of every domain, with no filter or order.
     */
    public static ArrayList<IpModel> getTableIP(Context context) {
        ArrayList<IpModel> list = new ArrayList<IpModel>();
        Cursor mCursor= context.getContentResolver().query(URI_IP, null, null, null, null);
        if( mCursor == null ){
            return list;
        }
        if(mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                IpModel ip = new IpModel();
                ip.id = mCursor.getInt(mCursor.getColumnIndex("id"));
                ip.d_id = mCursor.getInt(mCursor.getColumnIndex("d_id"));
                ip.ip = mCursor.getString(mCursor.getColumnIndex("ip"));
                ip.port = mCursor.getInt(mCursor.getColumnIndex("port"));
                ip.sp = mCursor.getString(mCursor.getColumnIndex("sp"));
                ip.ttl = mCursor.getString(mCursor.getColumnIndex("ttl"));
                ip.priority = mCursor.getString(mCursor.getColumnIndex("priority"));
                ip.rtt = mCursor.getString(mCursor.getColumnIndex("rtt"));
                ip.success_num = mCursor.getString(mCursor.getColumnIndex("success_num"));
                ip.err_num = mCursor.getString(mCursor.getColumnIndex("err_num"));
                ip.finally_success_time = mCursor.getString(mCursor.getColumnIndex("finally_success_time"));
                ip.finally_fail_time = mCursor.getString(mCursor.getColumnIndex("finally_fail_time"));
                list.add(ip);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return list;
    }

    /**
     * Overwrites each listed ip row, found by its id, with all the model's fields, and sends every
     * update in one batch so they are committed together; an empty list sends an empty batch.
     */
    public static void updateIpInfo(Context context, List<IpModel> ipModels) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for(IpModel model : ipModels){
            ContentValues cv = new ContentValues();
            StringBuilder where = new StringBuilder();
            where.append("id");
            where.append(" = ? ");
            cv.put("d_id", model.d_id);
            cv.put("ip", model.ip);
            cv.put("port", model.port);
            cv.put("priority", model.priority);
            cv.put("sp", model.sp);
            cv.put("rtt", model.rtt);
            cv.put("finally_fail_time", model.finally_fail_time);
            cv.put("finally_success_time", model.finally_success_time);
            cv.put("success_num", model.success_num);
            cv.put("err_num", model.err_num);
            cv.put("ttl", model.ttl);
            String[] args = new String[] { String.valueOf(model.id) };
            // A model whose id matches no row updates nothing and does not fail the batch.
            ops.add(ContentProviderOperation.newUpdate(URI_IP).withSelection("id=?", args).withValues(cv).build());
        }
        try {
            // As in addDomainModel, errors are only logged and the caller is not told.
            context.getContentResolver().applyBatch(DNSCacheProvider.AUTHORITY,ops);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtil.e(TAG,e.getMessage());
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            LogUtil.e(TAG,e.getMessage());
        }
    }

    /**
     * Maps a match code to its table name.
     */
    private String getTable(int code)
	{
		// Stays null for a code that matched no registered path, such as -1.
		String table = null;
		if(code == MATCH_DOMAIN)
		{
			table = "domain";
		}
		else if(code == MATCH_CONNECT_FAIL)
		{
			table = "connect_fail";
		}
		else if(code == MATCH_IP)
		{
			table = "ip";
		}
		
		return table;
		
	}


    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // SQLiteOpenHelper hands back the same database object each time, so the insert, update
        // and delete calls made by super.applyBatch run inside this transaction.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        ContentProviderResult[] result;
        try {
            // The framework runs each op through this provider's insert, update or delete; an
            // insert that returns null makes it throw, which skips setTransactionSuccessful.
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful was reached; otherwise every op in the
            // batch is rolled back.
            db.endTransaction();
        }
        return result;
    }

    @Override
	public boolean onCreate() {
        // mDatabaseHelper is a freshly built object, so this returns true; the database file
        // itself is opened later, on the first call that needs it.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return mDatabaseHelper == null ? false : true;
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		int code = sUriMatcher.match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The returned cursor belongs to the caller, who must close it, as the static helpers do.
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		qb.setTables(getTable(code));
		
		// Passes the caller's selection, arguments and sort order straight through, with no
		// grouping.
		c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		if(c != null)
        {
			LogUtil.d(TAG,"query " + uri + ", " + selection + ", result = " + c.getCount());
        }
		
		return c;
	}
	@Nullable
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Stays null when a plain insert fails, since SQLite returns -1 for a failed insert.
		Uri resultUri = null;
        long result = -1;
        int code = sUriMatcher.match(uri);
        // 域名记录带id时按更新处理
        if (code == MATCH_DOMAIN && values.containsKey("id")) {
            String whereClause = "id=?";
            // The id is removed from the values before the update so it is used only in the where
            // clause.
            long id =(Long) values.get("id");
            String[] whereArgs = new String[]{id+""};
            // ContentValues given by the caller is changed in place here.
            values.remove("id");
            SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

            // The update path is how addDomainModel saves an existing domain as op 0 of its batch.
            if (!(database instanceof SQLiteDatabase)){
                result = database.update(getTable(code), values, whereClause, whereArgs);
            }else{
                result = NBSSQLiteInstrumentation.update( database, getTable(code), values, whereClause, whereArgs );
            }
            // Built from the requested id whatever the updated row count, so the back reference
            // and parseId in addDomainModel still get the domain id.
            resultUri = ContentUris.withAppendedId(uri, id);
            LogUtil.d(TAG, "insert as update  " + resultUri + " = " + result);
        } else {
            SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
            if (!(database instanceof SQLiteDatabase)){
                result = database.insert(getTable(code), null, values);
            }else{
                result = NBSSQLiteInstrumentation.insert( database, getTable(code), null, values );
            }
            // New row ids start at 1, so a positive result means the insert succeeded.
            if(result > 0)
            {
                resultUri = ContentUris.withAppendedId(uri, result);
                LogUtil.d(TAG, "insert = " + resultUri);
            }
        }
		


		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = sUriMatcher.match(uri);
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		int result = 0;
		// A null selection deletes every row of the table, which is what clear depends on.
		if (!(database instanceof SQLiteDatabase)){
            result = database.delete(getTable(code), selection, selectionArgs);
        }else{
            result = NBSSQLiteInstrumentation.delete( database, getTable(code), selection,
                    selectionArgs );
        }
		LogUtil.d(TAG, "delete: " + uri + ", select = " + selection +", result = " +result);
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int code = sUriMatcher.match(uri);
		int result = 0;
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

        if (!(database instanceof SQLiteDatabase)){
            result = database.update(getTable(code), values, selection, selectionArgs);
        }else{
            result = NBSSQLiteInstrumentation.update( database, getTable(code), values, selection,
                    selectionArgs );
        }
		
		// Only ip updates are logged.
		if(code == MATCH_IP)
		{
			LogUtil.d(TAG, "update id values:" + values + " = " + result);
		}
		
		return result;
	}
	static{
		// Registers the three table paths under AUTHORITY; the matcher must be filled before any
		// query, insert, update or delete.
		sUriMatcher.addURI(AUTHORITY, "domain", MATCH_DOMAIN);
		sUriMatcher.addURI(AUTHORITY, "ip", MATCH_IP);
		sUriMatcher.addURI(AUTHORITY, "connect_fail", MATCH_CONNECT_FAIL);
	}

}
