/*
 * Shows the text of one push notification, passed in the intent as the Serializable extra
 * "PushBean". When the message contains the visitor-notice phrase, a button appears that closes
 * this screen and opens MainActivity with func "VISITORS"; the close icon simply finishes.
 */
package net.brinotor.app_apartment2_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.brinotor.app_apartment2_android.bean.PushBean;

public class PushContentActivity extends Activity implements View.OnClickListener {

    TextView tv_push_content;
    ImageView iv_close;
    Button bt_check;

    PushBean.Content pushBeanContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_content);
        findView();

        if (getIntent()!=null){

            pushBeanContent = (PushBean.Content) getIntent().getSerializableExtra("PushBean");
            setContent();

        }

    }

    private void findView() {
        tv_push_content = findViewById(R.id.tv_push_content);
        iv_close = findViewById(R.id.iv_close);
        bt_check = findViewById(R.id.bt_check);

        iv_close.setOnClickListener(this);
        bt_check.setOnClickListener(this);

    }

    private void setContent(){

        // String concatenation shows a null message as "null" instead of throwing; the null check
        // below protects the contains call.
        tv_push_content.setText(""+ pushBeanContent.getMsgContent());

        if (pushBeanContent.getMsgContent()!=null) {
            // Only visitor notices turn the button on; otherwise it keeps whatever visibility the
            // layout gives it.
            if (pushBeanContent.getMsgContent().contains("訪客通知")) {
                bt_check.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.iv_close:
                finish();
                break;
            case R.id.bt_check:
                // finish only schedules this activity's close, so the startActivity that follows
                // still runs and MainActivity replaces this screen.
                finish();

                Intent intent = new Intent(PushContentActivity.this, MainActivity.class);
                intent.putExtra("func", "VISITORS");
                startActivity(intent);
                break;
        }
    }
}
