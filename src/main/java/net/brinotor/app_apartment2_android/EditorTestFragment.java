package net.brinotor.app_apartment2_android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.wasabeef.richeditor.RichEditor;

public class EditorTestFragment extends Fragment {
    private RichEditor mEditor;
    private TextView mPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg_post_editor,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEditor();
    }

    private void setEditor(){
        // The editor is looked up through the activity, so this fragment's view must already be
        // attached, which it is by onActivityCreated.
        mEditor = getActivity().findViewById(R.id.editor);
        mEditor.setEditorHeight(200);
        mEditor.setEditorFontSize(22);
        mEditor.setPadding(10, 10, 10, 10);

        mEditor.setPlaceholder("我要留言...");

        mEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
            }
        });
    }

}
