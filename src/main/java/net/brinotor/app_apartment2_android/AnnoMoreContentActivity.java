/*
 * Shows one announcement passed in the intent extra "AnnouncementBean", with its title as plain
 * text and its body rendered from HTML with tappable links. Both the close icon and the check
 * button simply finish the activity.
 */
package net.brinotor.app_apartment2_android;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.brinotor.app_apartment2_android.bean.AnnouncementBean;

public class AnnoMoreContentActivity extends Activity implements View.OnClickListener {

    AnnouncementBean.Content annBeanContent;
    ImageView iv_close;
    TextView tv_title;
    TextView tv_push_content;
    Button bt_check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_content);

        // Views are looked up before setContent runs, because setContent writes into the fields
        // that findView assigns.
        findView();
        if (getIntent() != null) {
            annBeanContent = (AnnouncementBean.Content) getIntent().getSerializableExtra("AnnouncementBean");
            setContent();
        }
    }

    private void findView() {
        tv_title = findViewById(R.id.tv_push_title);
        tv_push_content = findViewById(R.id.tv_push_content);
        iv_close = findViewById(R.id.iv_close);
        bt_check = findViewById(R.id.bt_check);
        iv_close.setOnClickListener(this);
        bt_check.setOnClickListener(this);
    }

    private void setContent() {
        // Concatenating "" turns a null title into the text "null" instead of passing null to
        // setText.
        tv_title.setText(annBeanContent.getTitle() + "");
        // Flag 0 is Html.FROM_HTML_MODE_LEGACY, so block elements are separated by blank lines.
        tv_push_content.setText(Html.fromHtml(annBeanContent.getContent(), 0));
        // Without LinkMovementMethod the link spans from the HTML would display but would not
        // respond to taps.
        tv_push_content.setMovementMethod(LinkMovementMethod.getInstance());
        // The check button is hidden here, so the close icon is the only on-screen way to dismiss.
        bt_check.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_check:
                finish();
                break;
            case R.id.iv_close:
                finish();
                break;
        }
    }
}
