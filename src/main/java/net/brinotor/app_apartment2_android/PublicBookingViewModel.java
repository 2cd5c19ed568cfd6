/*
 * Holds booking state for a screen. getPublicBooking hands out one LiveData of PublicBookingBean,
 * and setPublicBookingContent keeps a chosen booking together with its date. The Handler has a
 * single case, 1, which does nothing.
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import net.brinotor.app_apartment2_android.bean.PublicBookingBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.db.MyDBHelper;

public class PublicBookingViewModel extends AndroidViewModel {

    PublicBookingBean publicBookingBean;
    private SQLiteDatabase db;
    private MyDBHelper myDBHelper;
    private String date;
    private PublicBookingBean.Content content;
    private ServerAddress serverAddress = new ServerAddress();
    private MutableLiveData<PublicBookingBean> publicBookingBeanMutableLiveData;

    public PublicBookingViewModel(Application application) {
        super(application);
    }

    /**
     * The LiveData is created on the first call, and every later call returns that same instance,
     * so all observers share it.
     */
    public LiveData<PublicBookingBean> getPublicBooking(){
        if (publicBookingBeanMutableLiveData  == null){
            publicBookingBeanMutableLiveData  = new MutableLiveData<PublicBookingBean>();
        }
        return publicBookingBeanMutableLiveData ;
    }
    public void setPublicBookingContent(PublicBookingBean.Content content , String date){
        this.content = content;
        this.date = date;
    }
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this ViewModel.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    break;
            }
        }
    };
}
