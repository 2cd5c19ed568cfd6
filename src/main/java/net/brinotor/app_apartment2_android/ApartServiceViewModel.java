package net.brinotor.app_apartment2_android;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import net.brinotor.app_apartment2_android.bean.ApartServiceBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;

/**
 * Home grid entries, read from the local Menu_list table that the login writes
 * (LoadingActivity.writeMenuListToDB). Every load posts a new ApartServiceBean with a new content
 * list, because the grid adapter clears the list it holds before adding the new rows. The table is
 * small and local, so it is read on the calling (main) thread, as MainActivity.getMenuItem does;
 * the first value is therefore set before anyone observes.
 */
public class ApartServiceViewModel extends AndroidViewModel {
    private final String TAG = "ApartServiceViewModel";

    private MutableLiveData<ApartServiceBean> apartServiceBeanMutableLiveData = new MutableLiveData<>();

    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    public ApartServiceViewModel(@NonNull Application application) {
        super(application);
        myDBHelper = new MyDBHelper(application);
        db = myDBHelper.getReadableDatabase();
        //第一次載入選單
        apartServiceBeanMutableLiveData.setValue(getMenuItem());
    }

    //取得LiveData
    public LiveData<ApartServiceBean> getList() {
        return apartServiceBeanMutableLiveData;
    }

    //重新讀取選單
    public void reflishList() {
        ApartServiceBean apartServiceBean = getMenuItem();
        Log.d(TAG, "reflishList " + apartServiceBean.getContent().size());
        apartServiceBeanMutableLiveData.setValue(apartServiceBean);
    }

    /**
     * Reads Menu_list into a new bean. An empty table gives an empty list, never null.
     */
    private ApartServiceBean getMenuItem() {
        ApartServiceBean apartServiceBean = new ApartServiceBean();
        apartServiceBean.setContent(new ArrayList<>());
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select id, menu, menu_name, img_url, menu_count from Menu_list", null);
            while (cursor.moveToNext()) {
                ApartServiceBean.Content content = new ApartServiceBean.Content();
                content.setId(cursor.getInt(0));
                content.setMenu(cursor.getString(1));
                content.setMenuName(cursor.getString(2));
                content.setImgUrl(cursor.getString(3));
                //沒有數量時顯示為0
                String menuCount = cursor.getString(4);
                content.setMenu_count(menuCount == null || menuCount.length() == 0 ? "0" : menuCount);
                apartServiceBean.getContent().add(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return apartServiceBean;
    }
}
