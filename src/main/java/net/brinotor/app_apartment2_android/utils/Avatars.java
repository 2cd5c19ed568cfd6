/*
 * Collects every drawable resource whose name contains "icons8" by reflecting over the generated
 * R.drawable fields, and hands out one of them at random. The constructor fills the list once, and
 * getRandAvatar only reads it.
 */
package net.brinotor.app_apartment2_android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

import net.brinotor.app_apartment2_android.R;

public class Avatars {
    ArrayList<Drawable> list_avatar = new ArrayList<Drawable>();

    public Avatars(Context context){
        Field[]fields= R.drawable.class.getFields();
        for(Field field:fields){
            try {
                if(field.getName().contains("icons8")){
                    // getInt(null) reads the static field, which holds the resource id. A field
                    // that fails to read is printed and skipped, so the other avatars still load.
                    list_avatar.add(ContextCompat.getDrawable(context, field.getInt(null)));
                };

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public Drawable getRandAvatar(){
        Random rand = new Random();

        // With no matching drawables the list is empty, and nextInt(0) throws
        // IllegalArgumentException.
        int int_random = rand.nextInt(list_avatar.size());
        return list_avatar.get(int_random);

    }

}
