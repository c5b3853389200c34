/*
 * Monitor home tab: a header image sized to fit the screen, above four monitoring entries and a
 * separate temperature entry. onCreate runs gConfiguration, which uses the host activity to get
 * the application object, a BSAccessHandler on the main looper, the DBUtils singleton and the host
 * intent's "iSerializable" extra. onCreateView inflates the layout and hands it to initAllViews,
 * which sizes the image and wires click handling. Only temperaturelin__ is left clickable. A tap
 * on it starts TemperatureMonitorActivity with a fresh ISerializable.
 */
package com.pridenor.temperature.Controller.Temperature.Monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.Temperature.Monitor.TemperatureMonitor.TemperatureMonitorActivity;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

public class MonitorFragment extends Fragment implements View.OnClickListener {

    /************************************************
     * 生命周期
     ***********************************************/
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onAttach has already run.
        gConfiguration();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout params, and the fragment
        // manager adds the view itself.
        baseView = inflater.inflate(R.layout.monitor_fragment,container,false);
        initAllViews();
        return baseView;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onDetach(){
        super.onDetach();
    }
    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
    }
    /************************************************
     * UI
     ***********************************************/
    //定义、基础
    private View baseView;
    //组件
    private ImageView galleryiv;
    //heartBeatlin,sleeplin,temperaturelin,pregnantlin
    private LinearLayout heartBeatlin,sleeplin,temperaturelin,pregnantlin;
    private LinearLayout temperaturelin__;

    /************************************************
     * data
     ***********************************************/
    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    private ISerializable iSerializable__;
    /************************************************
     * 私有方法
     ***********************************************/
    //全局配置
    private void gConfiguration(){
        iApplication = (IApplication)getActivity().getApplication();
        iBSAccessHandler = new BSAccessHandler(getActivity(), Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        // Reads the same "iSerializable" key this fragment puts on the intents it launches;
        // getSerializableExtra yields null when the host intent lacks it.
        iSerializable__ = (ISerializable)getActivity().getIntent().getSerializableExtra("iSerializable");
    }
    //导航条
    private void setNav(String title){

    }

    //onClick
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // These toast branches only run if the view is clickable, which initAllViews turns
            // off.
            case R.id.heartBeatlin:
                Toast.makeText(getActivity(),"心电监测...",Toast.LENGTH_SHORT).show();
                break;
            case R.id.sleeplin:
                Toast.makeText(getActivity(),"睡眠监测...",Toast.LENGTH_SHORT).show();
                break;
            // Both temperature entries launch the same screen, each with a new empty ISerializable
            // under the "iSerializable" key.
            case R.id.temperaturelin:
                {
                ISerializable iSerializable_ = new ISerializable();
                Intent intent = new Intent(getActivity(), TemperatureMonitorActivity.class);
                intent.putExtra("iSerializable",iSerializable_);
                getActivity().startActivity(intent);}
                break;
            case R.id.pregnantlin:
                Toast.makeText(getActivity(),"备孕监测...",Toast.LENGTH_SHORT).show();
                break;
            case R.id.temperaturelin__:
                {ISerializable iSerializable_ = new ISerializable();
                    Intent intent = new Intent(getActivity(), TemperatureMonitorActivity.class);
                    intent.putExtra("iSerializable",iSerializable_);
                    getActivity().startActivity(intent);}
                break;
            default:
                break;
        }
    }
    //组件
    private void initAllViews(){
        galleryiv = (ImageView)baseView.findViewById(R.id.galleryiv);
        // The header gets whatever height is left after reserving 118 dp above and 191 dp for the
        // entries, capped at its natural height.
        int screenHeight = getScreenHeight(getActivity());
        int statusHeight = dip2px(getActivity(),118);
        int chartTableHeight = dip2px(getActivity(),191);
        // Natural height keeps a 1080:777 width-to-height ratio; multiplying before dividing keeps
        // integer precision, e.g. width 1080 gives 777.
        int galleryHeight = getScreenWidth(getActivity()) * 777 / 1080;
        // Example: 1080x1800 px at density 3.5 gives 413 + 669 reserved, leaving 718 < 777, so the
        // else branch sets 718 and crops.
        if((screenHeight - statusHeight -chartTableHeight) >= galleryHeight ){
            ViewGroup.LayoutParams layoutParams = galleryiv.getLayoutParams();
            layoutParams.height = galleryHeight;
            galleryiv.setLayoutParams(layoutParams);
            // As a background the drawable is stretched to the full view, which matches its ratio
            // exactly in this branch.
            galleryiv.setBackgroundResource(R.drawable.gallery_temp);
        }else{
            ViewGroup.LayoutParams layoutParams = galleryiv.getLayoutParams();
            layoutParams.height = (screenHeight - statusHeight -chartTableHeight);
            galleryiv.setLayoutParams(layoutParams);
            // In the shorter box CENTER_CROP scales the image to fill it without distortion,
            // trimming the excess edges.
            galleryiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            galleryiv.setImageResource(R.drawable.gallery_temp);
        }
        heartBeatlin = (LinearLayout)baseView.findViewById(R.id.heartBeatlin);
        sleeplin = (LinearLayout)baseView.findViewById(R.id.sleeplin);
        temperaturelin = (LinearLayout)baseView.findViewById(R.id.temperaturelin);
        pregnantlin = (LinearLayout)baseView.findViewById(R.id.pregnantlin);
        heartBeatlin.setOnClickListener(this);
        sleeplin.setOnClickListener(this);
        temperaturelin.setOnClickListener(this);
        pregnantlin.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so disabling must come after it to keep these
        // four entries inert.
        heartBeatlin.setClickable(false);
        sleeplin.setClickable(false);
        temperaturelin.setClickable(false);
        pregnantlin.setClickable(false);
        temperaturelin__ = (LinearLayout)baseView.findViewById(R.id.temperaturelin__);
        temperaturelin__.setOnClickListener(this);
        temperaturelin__.setClickable(true);
    }
    /************************************************
     * 工具方法
     ***********************************************/
    private int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
    private int getScreenHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 118 dp
        // at density 2.75 is 324.5 + 0.5 = 325.
        return (int) (dpValue * scale + 0.5f);
    }
    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px: divides by density and rounds the same way.
        return (int) (pxValue / scale + 0.5f);
    }
}
