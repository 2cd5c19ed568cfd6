/*
 * Reads the signed-in user back from the CustInfo table, and rewrites its household fields when
 * the user switches household. Both readers copy cursor columns by position into one shared
 * Content field. Each call overwrites that field and the last row read wins. checkLogin reports a
 * login when that row's sa_no parses to a positive number.
 */
package net.brinotor.app_apartment2_android.ui.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;

public class LoginUtil {
    private Context context;
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    /**
     * Reused across calls and returned by getUserBeanContent, so every caller shares this one
     * object and sees later overwrites.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    public LoginUtil(Context context) {
        this.context = context;
        myDBHelper = new MyDBHelper(context);
        db = myDBHelper.getWritableDatabase();
    }

    public boolean checkLogin(){
        boolean isLoginSuccess = false;

        try {
            String queryString = "select * from CustInfo";
            // Column indexes follow CustInfo's creation order in MyDBHelper: 0 is ac_no, 1 is
            // sa_no, 8 is sa_password, 13 is user_type and 14 is role_id. Columns 9 to 12 are not
            // read here.
            Cursor cursor = db.rawQuery(queryString, null);

            while (cursor.moveToNext()) {
                // parseInt throws on a null or non-numeric ac_no or sa_no, and the catch below
                // turns that into a false result.
                userBeanContent.setAcNo(Integer.parseInt(cursor.getString(0)));
                userBeanContent.setSaNo(Integer.parseInt(cursor.getString(1)));
                userBeanContent.setAcName(cursor.getString(2));
                userBeanContent.setSaNickname(cursor.getString(3));
                userBeanContent.setPicData(cursor.getString(4));
                userBeanContent.setSaMobile(cursor.getString(5));
                userBeanContent.setSaInfo(cursor.getString(6));
                userBeanContent.setSaName(cursor.getString(7));
                userBeanContent.setSaPassword(cursor.getString(8));
                userBeanContent.setUserType(cursor.getString(13));
                userBeanContent.setRoleId(cursor.getString(14));
            }
            cursor.close();
            if (userBeanContent != null) {
                // With an empty table no row is copied, so this tests whatever sa_no the Content
                // already holds from construction or an earlier call.
                if (userBeanContent.getSaNo() > 0) {
                    isLoginSuccess = true;
                    Log.d("LoginUtil", "讀取用戶資料 "+userBeanContent.getSaNo()+" "+userBeanContent.getUserType());
                } else {
                    Log.d("LoginUtil", "未登入 ");
                }
            } else {
                Log.d("LoginUtil", "未登入 ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("loadCustInfo", "讀取用戶資料錯誤 ");
        }
        return isLoginSuccess;
    }

    public UserBean.Content getUserBeanContent(){
        try {
            String queryString = "select * from CustInfo";
            Cursor cursor = db.rawQuery(queryString, null);

            // Same positional copy as checkLogin, but a failure only prints the stack trace and
            // returns the Content as far as it was filled.
            while (cursor.moveToNext()) {
                userBeanContent.setAcNo(Integer.parseInt(cursor.getString(0)));
                userBeanContent.setSaNo(Integer.parseInt(cursor.getString(1)));
                userBeanContent.setAcName(cursor.getString(2));
                userBeanContent.setSaNickname(cursor.getString(3));
                userBeanContent.setPicData(cursor.getString(4));
                userBeanContent.setSaMobile(cursor.getString(5));
                userBeanContent.setSaInfo(cursor.getString(6));
                userBeanContent.setSaName(cursor.getString(7));
                userBeanContent.setSaPassword(cursor.getString(8));
                userBeanContent.setUserType(cursor.getString(13));
                userBeanContent.setRoleId(cursor.getString(14));
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return userBeanContent;
    }

    //切換戶別
    public void updateAcNo(UserBean.Content content){

        // Only household and name columns change. Mobile, passwords, picture, info, user_type and
        // role_id keep their stored values, and the update reaches every CustInfo row.
        ContentValues contentValues = new ContentValues();

        contentValues.put("ac_name",content.getAcName());
        contentValues.put("ac_no",content.getAcNo());
        contentValues.put("apartment_no",content.getApartmentNoStr());
        contentValues.put("building_name",content.getBuildingName());
        contentValues.put("building_no",content.getBuildingNo());
        contentValues.put("floor_no",content.getFloorNo());
        contentValues.put("sa_name",content.getSaName());
        contentValues.put("sa_nickname",content.getSaNickname());
        contentValues.put("sa_no", content.getSaNo());
        myDBHelper.updateAcNo(db, contentValues);

    }

}
