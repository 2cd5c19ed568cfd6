/*
 * Carries no state: it only hands the Application to AndroidViewModel, for SettingMenuFragment to
 * obtain.
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public class SettingMenuViewModel extends AndroidViewModel {

    public SettingMenuViewModel(@NonNull Application application) {
        super(application);
    }
}
