/*
 * Manages the app's local SQLite database. onCreate builds seven tables, with every column VARCHAR
 * except Menu_list.id. When the stored version is lower than VERSION, onUpgrade drops those tables
 * and rebuilds them. The delete and update helpers work on whatever SQLiteDatabase the caller
 * passes in. open() makes a second helper and keeps its writable database in the db field, which
 * the transaction, isOpen and ProductType methods use. SQLiteOpenHelper runs onCreate only when
 * the file is first made, so a schema change reaches installed apps only if VERSION is raised.
 */
package net.brinotor.app_apartment2_android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDBHelper extends SQLiteOpenHelper {

	private String TAG = "MyDBHelper";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade here empties every table.
	 */
	private static final int VERSION = 8; // 資料庫版本
	private static final String DATABASE_NAME = "app_apartment_android.db";
	private Context context;
	private SQLiteDatabase db;
	/**
	 * Separate helper created by open(); close() closes this one, not the instance it is called
	 * on.
	 */
	private MyDBHelper dbHelper;

	public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	public MyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// The column order here fixes the cursor indexes that LoginUtil reads by position, for
		// example user_type at 13 and role_id at 14. Inserting or reordering CustInfo columns
		// shifts those indexes.
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE CustInfo(");
		sb.append("ac_no")
				.append(" VARCHAR, ");
		sb.append("sa_no")
				.append(" VARCHAR,");
		sb.append("ac_name")
				.append(" VARCHAR,");
		sb.append("sa_nickname")
				.append(" VARCHAR,");
		sb.append("pic_data")
				.append(" VARCHAR,");
		sb.append("sa_mobile")
				.append(" VARCHAR,");
		sb.append("sa_info")
				.append(" VARCHAR,");
		sb.append("sa_name")
				.append(" VARCHAR,");
		sb.append("sa_password")
				.append(" VARCHAR,");
		sb.append("apartment_no")
				.append(" VARCHAR,");
		sb.append("floor_no")
				.append(" VARCHAR,");
		sb.append("building_no")
				.append(" VARCHAR,");
		sb.append("building_name")
				.append(" VARCHAR,");
		sb.append("user_type")
				.append(" VARCHAR,");
		sb.append("role_id")
				.append(" VARCHAR,");
		sb.append("virtual_account")
				.append(" VARCHAR,");
		sb.append("virtual_password")
				.append(" VARCHAR");

		sb.append(")");

		db.execSQL(sb.toString());


		sb = new StringBuffer();
		sb.append("CREATE TABLE Announcement_content(");
		sb.append("ann_no").append(" VARCHAR, ");
		sb.append("title").append(" VARCHAR,");
		sb.append("content").append(" VARCHAR,");
		sb.append("pic").append(" VARCHAR,");
		sb.append("edate").append(" VARCHAR,");
		sb.append("good").append(" VARCHAR,");
		sb.append("nogood").append(" VARCHAR,");
		sb.append("crt_date").append(" VARCHAR,");
		sb.append("record_status").append(" VARCHAR,");
		sb.append("data_count").append(" VARCHAR");

		sb.append(")");
		db.execSQL(sb.toString());


		sb = new StringBuffer();
		sb.append("CREATE TABLE MessageBoard_contnet(");
		sb.append("msg_no").append(" VARCHAR, ");
		sb.append("msg_title").append(" VARCHAR, ");
		sb.append("msg_content").append(" VARCHAR, ");
		sb.append("re_play").append(" VARCHAR, ");
		sb.append("pic").append(" VARCHAR");
		sb.append(")");

		db.execSQL(sb.toString());


		sb = new StringBuffer();
		sb.append("CREATE TABLE Public_list(");
		sb.append("pf_no").append(" VARCHAR, ");
		sb.append("pf_name").append(" VARCHAR,");
		sb.append("pf_enabled").append(" VARCHAR,");
		sb.append("pf_pic_no").append(" VARCHAR,");
		sb.append("pic_data").append(" VARCHAR,");
		sb.append("pf_limit").append(" VARCHAR,");
		sb.append("pf_stime").append(" VARCHAR,");
		sb.append("pf_etime").append(" VARCHAR");

		sb.append(")");

		db.execSQL(sb.toString());

		sb = new StringBuffer();
		sb.append("CREATE TABLE Mail_list (");
		sb.append("mail_no").append(" VARCHAR, ");
		sb.append("mail_pic").append(" VARCHAR,");
		sb.append("mail_status").append(" VARCHAR,");
		sb.append("mail_type").append(" VARCHAR,");
		sb.append("trace_code").append(" VARCHAR,");
		sb.append("number").append(" VARCHAR,");
		sb.append("sign_pic").append(" VARCHAR,");
		sb.append("sign_time").append(" VARCHAR,");
		sb.append("crt_date").append(" VARCHAR,");
		sb.append("sign_pic_str").append(" VARCHAR");

		sb.append(")");

		db.execSQL(sb.toString());

		sb = new StringBuffer();
		sb.append("CREATE TABLE ManagementFee_list (");
		sb.append("mf_no").append(" VARCHAR, ");
		sb.append("mf_vol").append(" VARCHAR,");
		sb.append("mf_fee").append(" VARCHAR,");
		sb.append("mf_daedline").append(" VARCHAR,");
		sb.append("mf_payment_date").append(" VARCHAR,");
		sb.append("ed_name").append(" VARCHAR,");
		sb.append("mf_status").append(" VARCHAR");

		sb.append(")");

		db.execSQL(sb.toString());

		sb = new StringBuffer();
		sb.append("CREATE TABLE Menu_list (");
		sb.append("id").append(" int, ");
		sb.append("menu").append(" VARCHAR,");
		sb.append("menu_name").append(" VARCHAR,");
		sb.append("img_url").append(" VARCHAR,");
		sb.append("menu_count").append(" VARCHAR,");
		sb.append("accountStatus").append(" VARCHAR");

		sb.append(")");

		db.execSQL(sb.toString());


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all seven tables whatever oldVersion and newVersion are, then recreates them
		// empty. The stored user row is lost, so LoginUtil.checkLogin finds no login afterwards.
		db.execSQL("DROP TABLE IF EXISTS " + "CustInfo");
		db.execSQL("DROP TABLE IF EXISTS " + "Announcement_content");
		db.execSQL("DROP TABLE IF EXISTS " + "MessageBoard_contnet");
		db.execSQL("DROP TABLE IF EXISTS " + "Public_list");
		db.execSQL("DROP TABLE IF EXISTS " + "Mail_list");
		db.execSQL("DROP TABLE IF EXISTS " + "ManagementFee_list");
		db.execSQL("DROP TABLE IF EXISTS " + "Menu_list");
		onCreate(db);

	}
	//清除所有資料表的資料
	public  void delDbData(SQLiteDatabase db){
		Log.d(TAG, "刪除資料庫");
		db.delete("CustInfo",null,null);
		db.delete("Announcement_content",null,null);
		db.delete("MessageBoard_contnet",null,null);
		db.delete("Public_list",null,null);
		db.delete("Mail_list",null,null);
		db.delete("ManagementFee_list",null,null);
		db.delete("Menu_list",null,null);
	}

	public  void delUserData(SQLiteDatabase db){

		// Empties CustInfo. LoginActivity calls this before its insert, so the table keeps a
		// single current user row.
		db.delete("CustInfo",null,null);
	}

	public  void delMemuListData(SQLiteDatabase db){
		Log.d(TAG, "刪除動態選單");
		db.delete("Menu_list",null,null);
	}


	//切換戶別
	public void updateAcNo(SQLiteDatabase db, ContentValues contentValues){
		// A null where clause updates every CustInfo row, which is the one stored user row when
		// LoginActivity wrote it.
		db.update("CustInfo",contentValues,null,null);
	}



	// 重新啟用資料庫
	public MyDBHelper open() throws SQLException {
		// Builds a fresh helper on the stored context and opens its writable database. The methods
		// below use this db field, so open() must run before them.
		dbHelper = new MyDBHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	// 釋放資料庫物件所參考的其它系統資源並關閉資料庫
	@Override
	public void close() {
		// Closes the helper made in open(), and with it the db that the methods below use.
		dbHelper.close();
	}

	public void beginTransaction() {
		// Pair with transactionSuccessful and endTransaction: changes made between begin and end
		// are committed only if setTransactionSuccessful ran before endTransaction.
		db.beginTransaction();
	}

	public void transactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	// insert data to database
	public long insertProductType(String type_id, String type_name) {
		ContentValues values = new ContentValues();
		values.put("type_id", type_id);
		values.put("type_name", type_name);
		return db.insert("ProductType", null, values);
	}

	// query data from database
	public Cursor getProductType() {
		return db.rawQuery("select * from ProductType", null);
	}
	
	
}
