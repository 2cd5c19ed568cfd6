/*
 * Shows a single picture full screen in a zoomable PhotoView and closes it with a fade. The
 * picture arrives as a Base64 string inside a MessageContentBean passed under the "content"
 * argument. onCreateView starts the fade-in, and onActivityCreated reads the argument and decodes
 * the image into the view. Both the close icon and the back key run backAnim, which pops the
 * fragment off the back stack once the fade-out ends.
 */
package net.brinotor.app_apartment2_android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import net.brinotor.app_apartment2_android.bean.MessageContentBean;

public class ImageViewerFragment extends Fragment implements View.OnClickListener {

    View rootView;
    PhotoView photoView;
    ImageView iv_close;
    private MessageContentBean content = new MessageContentBean();

    public static ImageViewerFragment newInstance(String param1, String param2) {

        ImageViewerFragment fragment = new ImageViewerFragment();

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        startAnim(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The bean must have been put as a Serializable under the key "content" by the code
            // that adds this fragment.
            content = (MessageContentBean) bundle.getSerializable("content");
        }
        setView();

    }

    private void setView() {
        rootView = getView().findViewById(R.id.root_view);
        iv_close = getView().findViewById(R.id.iv_close);
        photoView = getView().findViewById(R.id.photo_view);

        // A picture that cannot be decoded yields a null drawable here, which leaves the PhotoView
        // empty while the close control still works.
        photoView.setImageDrawable(decodeToDrawable(content.getPic()));
        iv_close.setOnClickListener(this);
        iv_close.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                backAnim();
                break;
        }
    }

    private void startAnim(View view) {
        // rootView is captured here already because the fade-in has to start on the freshly
        // inflated view, before getView() returns it for setView.
        rootView = view.findViewById(R.id.root_view);
        Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.anim_fade_in);
        rootView.startAnimation(anim);
    }

    private void backAnim() {
        Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.anim_fade_out);
        // Popping waits for onAnimationEnd so the fade-out is seen in full before the fragment is
        // removed.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.startAnimation(anim);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // never receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Acting only on ACTION_UP runs the close once per press, since a press also sends
            // ACTION_DOWN. Returning true marks the back key handled, so the activity's own back
            // handling is not run for it.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                backAnim();
                return true;
            }
            return false;
        });
    }


    private Drawable decodeToDrawable(String encodedData) {
        Drawable drawable;
        try {
            // Strips a leading "data:image/png;base64," prefix if present, so both a raw Base64
            // string and a PNG data URI decode the same way.
            byte[] data = Base64.decode(encodedData.replace("data:image/png;base64,", ""), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, and that null bitmap
            // is still wrapped. An exception here or above is caught, and the method returns null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            drawable = new BitmapDrawable(getResources(), bitmap);
            return drawable;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
