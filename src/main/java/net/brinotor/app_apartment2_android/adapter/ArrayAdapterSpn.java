/*
 * Feeds a Spinner from a list of content entries, inflating a fresh item_sp_public view for both
 * the closed and dropdown states and showing each entry's getPfName text.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.PublicListBean;

public class ArrayAdapterSpn extends ArrayAdapter<List<PublicListBean.Content>> {

    private LayoutInflater mLayInf;
    private TypedArray mTypedArr;
    private Spinner mSpinner;
    private List<PublicListBean.Content> contents;

    public ArrayAdapterSpn(Context context, int resource, List<PublicListBean.Content> contents, Spinner spinner) {
        // The base adapter receives a one-element list that wraps the whole list, but getCount and
        // both view methods read the contents field, so row count and text come from it.
        super(context, resource, Collections.singletonList(contents));
        mLayInf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSpinner = spinner;
        this.contents = contents;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new view is inflated on every call instead of being reused.
        convertView = mLayInf.inflate(R.layout.item_sp_public, parent, false);
        ((TextView) convertView.findViewById(R.id.sp_textView)).setText(contents.get(position).getPfName());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        convertView = mLayInf.inflate(R.layout.item_sp_public, parent, false);
        ((TextView) convertView.findViewById(R.id.sp_textView)).setText(contents.get(position).getPfName());
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list gives an empty spinner.
        if (contents != null) {
            return contents.size();
        } else {
            return 0;
        }

    }
}
