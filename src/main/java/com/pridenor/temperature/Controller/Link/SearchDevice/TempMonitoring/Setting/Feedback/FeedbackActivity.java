/*
 * Runs a feedback form: the user types up to 150 characters, the submit button is drawn as active
 * only while the text is non-empty, and tapping it sends the text with the stored x_jwt token to
 * "/app_user/feedback" through an app-internal service. The request is started by submit() with a
 * Messenger wrapping the main-thread BSAccessHandler, and the outcome is read by FeedbackBR from
 * the "service.feedback.broadcast" action. That receiver is registered in onResume and
 * unregistered in onPause, so replies are handled only while the screen is in the foreground. On
 * success it hides the progress dialog, may replace the app's token, and closes the screen.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.Feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Constants.Constants;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.pridenor.temperature.Utils.NetworkUtils.PostType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen handles clicks for both the back area and the submit button through onClick.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Mirrors isSuggestion and is the flag onClick checks before sending anything.
     */
    private boolean isResponse;

    private RelativeLayout backRel;
    private RelativeLayout rightRel;

    private TextView titletv;
    private TextView numLimittv;

    private EditText suggestionet;

    private Button submitb;

    private RelativeLayout reverseRel;
    private ImageView backImageView;
    private View mfNavTop;

    private int num = 0;
    /**
     * True while the input box holds at least one character; it starts false in gConfiguration.
     */
    private boolean isSuggestion;

    private int mMaxNum = 150;//最多说明150个字符

    private FeedbackBR feedbackBR;

    private DBUtils iDBUtils;
    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private ISerializable iSerializable__;
    private CustomProgressDialog m_pDialog;//进度条

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.feedback_layout);

        // Must run first: it creates the handler, dialog and application reference that the later
        // steps and submit() use.
        gConfiguration();
        setNav("");
        initAllViews();
        refreshData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is created on each resume, so each registration is matched by exactly
        // one unregisterReceiver in onPause.
        feedbackBR = new FeedbackBR();
        IntentFilter filter = new IntentFilter("service.feedback.broadcast");
        // Not exported, so other apps cannot deliver this action to the screen.
        ContextCompat.registerReceiver(this, feedbackBR, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(feedbackBR);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops queued messages so no reply is dispatched to this activity after it is destroyed.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration(){

        iApplication = (IApplication) getApplication();
        iApplication.addActivity(this);

        iBSAccessHandler = new BSAccessHandler(FeedbackActivity.this, Looper.getMainLooper());

        iDBUtils = DBUtils.getSharedInstance();

        iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");

        m_pDialog = CustomProgressDialog.createDialog(this);//进度条

        isSuggestion = false;
    }

    private void setNav(String title){

        // The navigation bar is inflated into this container, so it must be found before
        // layoutMFNav runs.
        reverseRel = (RelativeLayout)findViewById(R.id.reserveRel);

        MFNavLayout layout = new MFNavLayout();
        layout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);

        MFNavRight right = new MFNavRight();
        right.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);

        layoutMFNav(layout.getMfNavLayout(), right.getMfNavRight(), "意见反馈");
    }

    private void layoutMFNav(int navLayoutType,int navRightType, String title){
        layoutMFNavLayout(navLayoutType, navRightType, title);
    }

    private void layoutMFNavLayout(int navLayoutType,int navRightType, String title){

        // Only the normal layout type builds a bar; any other value leaves the container empty.
        if (navLayoutType == MFNavLayout.MF_NAV_NORMAL_LAYOUT) {

            LayoutInflater inflater =   (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View mfnavView =   inflater.inflate(R.layout.mf_nav_normal_layout, null);

            reverseRel.addView(mfnavView);
            reverseRel.setVisibility(View.VISIBLE);

            backImageView = (ImageView)reverseRel.findViewById(R.id.backImageView);
            backImageView.setBackgroundResource(R.drawable.mfnav_back);

            mfNavTop = (View)reverseRel.findViewById(R.id.mfNavTop);
            ViewGroup.LayoutParams layoutParams = mfNavTop.getLayoutParams();
            // Sizes the top spacer to the status bar so the bar's content sits below it.
            layoutParams.height = getStatusBarHeight(this);
            mfNavTop.setLayoutParams(layoutParams);

            backRel = (RelativeLayout)reverseRel.findViewById(R.id.backRel);
            backRel.setVisibility(View.VISIBLE);
            backRel.setClickable(true);
            backRel.setOnClickListener(this);

            titletv = (TextView)reverseRel.findViewById(R.id.titletv);
            titletv.setText(title);

            rightRel = (RelativeLayout)reverseRel.findViewById(R.id.rightRel);
            // INVISIBLE rather than GONE keeps the right area's space in the layout while hiding
            // it.
            rightRel.setVisibility(View.INVISIBLE);
            rightRel.setClickable(false);

            layoutMFNavRight(navRightType);
        }
    }

    private void layoutMFNavRight(int navRightType){

    }

    private void initAllViews(){

        suggestionet = (EditText)findViewById(R.id.suggestionet);
        suggestionet.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            private CharSequence wordNum;//记录输入的字数

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Holds the live text, which afterTextChanged reads for the limit check.
                wordNum = s;//实时记录输入的字数

                if (wordNum.length() == 0){
                    isSuggestion = false;
                }
                else {
                    isSuggestion = true;
                }
                // Restyles the submit button on every keystroke, so it turns active as soon as one
                // character exists.
                layoutResponse();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // With num at 0 this shows the raw length; a 151-character text briefly shows
                // "151/150", then setText below re-enters the watcher and it shows "150/150".
                numLimittv.setText((num + s.length()) + "/" + mMaxNum);

                selectionStart = suggestionet.getSelectionStart();
                selectionEnd = suggestionet.getSelectionEnd();
                // When the text exceeds 150 characters, the characters past the limit before the
                // cursor are removed. For example, a cursor at 151 removes index 150, and the
                // cursor stays at 150.
                if (wordNum.length() > mMaxNum) {
                    // Another example: pasting 20 characters at the end of a 140-character text
                    // leaves the cursor at 160, 10 over the limit, so characters 150 to 160 are
                    // deleted and the cursor is set to 150.
                    int tempSelection = selectionStart - (wordNum.length() - mMaxNum);
                    s.delete(tempSelection, selectionEnd);
                    // setText fires this watcher again, but the text is then within the limit, so
                    // no further deletion happens.
                    suggestionet.setText(s);
                    suggestionet.setSelection(tempSelection);
                }
            }
        });

        // Assigned after the listener is attached; the listener only reads it on later text
        // changes, so it is set by then.
        numLimittv = (TextView)findViewById(R.id.numLimittv);

        submitb = (Button)findViewById(R.id.submitb);
        submitb.setOnClickListener(this);

        // Gives the button its initial inactive style, since isSuggestion is still false.
        layoutResponse();
    }

    private void layoutResponse(){
        if (isSuggestion) {
            isResponse = true;
        }
        else {
            isResponse = false;
        }
        if (isResponse) {
            submitb.setBackgroundResource(R.drawable.button_selected_circle_style);
        }
        else {
            submitb.setBackgroundResource(R.drawable.button_unselected_circle_style);
        }
    }

    private void refreshData(){
        loadData();
    }

    private void loadData(){

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.backRel:

                goBack();
                break;

            case R.id.submitb:

                // A text of only spaces is non-empty, so it passes both checks and is sent.
                if (isResponse) {
                    Log.i("体温贴", "响应");
                    if (suggestionet.getText().toString().equals("")) {
                        showToast("写下你的宝贵意见...");
                    }
                    else {
                        // The progress dialog is dismissed only in FeedbackBR, once a reply
                        // arrives.
                        showHud("提交中...");
                        submit();
                    }
                } else {
                    Log.i("体温贴","不响应");
                }

                break;

            default:
                break;
        }
    }

    private void submit(){

        // Describes the request for the service: which reply it is, POST, the path and the
        // parameters.
        ISerializable iSerializable = new ISerializable();//明确目标程序

        Map<String, Object> paramsMap = new HashMap<String, Object>();

        paramsMap.put("x_jwt", iApplication.x_jwt);
        paramsMap.put("feedback", suggestionet.getText().toString());

        iSerializable.setWhat(Constants.WHAT_FEEDBACK);//请求
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_FEEDBACK);
        iSerializable.setMethod("/app_user/feedback");
        iSerializable.setParameters(paramsMap);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        // Limiting the intent to this app's package makes the startService call explicit.
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        // The service can reply to iBSAccessHandler on the main thread through this Messenger.
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));
        startService(intent);//启动异步请求服务
    }

    private void showHud(String tips){
        m_pDialog.setTips(tips);
        m_pDialog.show();
    }

    private void hideHud(){
        m_pDialog.dismiss();
    }

    // toast
    private void showToast(String toast){
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // The id is looked up from the platform's own resources; if the name is missing the id is
        // 0 and the next call throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void goBack() {

        iApplication.removeSingleActivity(this);
        // RESULT_CANCELED is returned even after a successful submission, since FeedbackBR also
        // leaves through here.
        setResult(RESULT_CANCELED);//设置返回码
        finish();//关闭Activity
    }

    private void gotoNext(Class cls, @Nullable ISerializable iSerializable){

        // A null iSerializable is put as a null extra, which the next screen reads back as null.
        Intent intent = new Intent(FeedbackActivity.this, cls);
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);

    }

    private class FeedbackBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            // The reply is expected as a Bundle under "data" whose "result" string holds the JSON.
            Bundle dataBundle = (Bundle) intent.getExtras().get("data");

            if (dataBundle == null) {
                return;
            }

            try {

                String result = dataBundle.getString("result");

                JSONObject resultJSONObject = new JSONObject(result);

                // Each of "success", "failure" and "error" hides the progress dialog; only
                // "success" also updates the token and closes the screen.
                if (resultJSONObject.getString("state").equals("success")) {

                    hideHud();
                    showToast("提交成功");

                    String x_jwt = resultJSONObject.getString("x_jwt");
                    // "no_x_jwt" means the server sent no new token, so the stored one is kept.
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }

                    goBack();
                }
                if (resultJSONObject.getString("state").equals("failure")) {

                    hideHud();
                    showToast("提交失败");
                }
                if (resultJSONObject.getString("state").equals("error")) {

                    hideHud();
                    showToast("提交失败");
                }


            } catch (JSONException e) {
                e.printStackTrace();

                hideHud();
                showToast("提交失败");
            }
        }
    }
}
