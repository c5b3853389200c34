/*
 * Shows a three-step connection tutorial in a pull-to-refresh list and offers two routes to
 * SearchDeviceActivity: a manual search button, and a QR scan that runs only once camera
 * permission is granted. onCreate runs gConfiguration, setNav and initAllViews in that order, and
 * initAllViews must come after gConfiguration because its first load queries iDBUtils and may call
 * gotoNext. That first load passes autoConnect true, so if the ConnectedPeripheral table has a row
 * it opens SearchDeviceActivity with that row's uuid and mac. Scan state travels through the
 * shared IApplication fields isScanBackByLink and scanResult, which are set before the scan starts
 * and checked or cleared when its result returns.
 */
package com.pridenor.temperature.Controller.Link;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.Controller.Common.MFSwipeRefreshLayout.MFSwipeRefreshLayout;
import com.pridenor.temperature.Controller.Link.Scan.ScanActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.SearchDeviceActivity;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

public class LinkActivity extends BaseActivity implements View.OnClickListener
{
    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    private ISerializable serializableData;
    private RelativeLayout reverseRel;
    private View mfNavTop;
    private ImageView backImageView;
    private RelativeLayout backRel;
    private TextView titletv;
    private RelativeLayout rightRel;

    private MFSwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private LinkListViewAdapter adapter;
    /**
     * The adapter holds this same list by reference, so loadData clears and refills it here and
     * then notifies the adapter.
     */
    private List<LinkItemData> items = new ArrayList<LinkItemData>();

    private Button searchb;
    private RelativeLayout scanRel;
    /**
     * Request code for the scan activity; onActivityResult ignores results that carry any other
     * code.
     */
    public static final int REQUEST_CODE = 101;
    private CustomProgressDialog m_pDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_layout);
        gConfiguration();
        setNav("");
        initAllViews();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Passing null removes every pending callback and message on the main-looper handler, so
        // none of them runs after the activity is gone.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is handled only when it carries this request code and a non-null intent;
        // anything else falls through with no effect.
        if (requestCode == REQUEST_CODE && data != null)
        {
            Bundle bundle = data.getExtras();
            if (bundle == null)
            {
                return;
            }
            // result_type: 1 scan succeeded, 2 scan failed
            if (bundle.getInt("result_type") == CodeUtils.RESULT_SUCCESS)
            {
                // The two checks below split an empty string from a non-empty one, and both also
                // require isScanBackByLink, which onClick sets before it launches the scan.
                String str = bundle.getString("result_string");
                if (iApplication.isScanBackByLink && str.length() == 0)
                {
                    iApplication.isScanBackByLink = false;
                    iApplication.scanResult = "";
                    showToast("未扫描到二维码");
                }
                if (iApplication.isScanBackByLink && str.length() > 0)
                {
                    iApplication.scanResult = str;
                    // Only a 12-character code is passed on. A 12-character string opens
                    // SearchDeviceActivity, and on that path isScanBackByLink stays true and
                    // scanResult keeps the code. A 10-character string instead clears both fields
                    // and shows the no-match toast.
                    if (iApplication.scanResult.length() == 12)
                    {
                        ISerializable iSerializable = new ISerializable();
                        // from = 1 marks the scan route, while onClick uses 0 for manual search
                        // and loadData uses 2 for reconnecting to a stored device.
                        iSerializable.from = 1;
                        gotoNext(SearchDeviceActivity.class, iSerializable);
                    }
                    else
                    {
                        iApplication.isScanBackByLink = false;
                        iApplication.scanResult = "";
                        showToast("无法匹配");
                    }
                }
            }
            else if (bundle.getInt("result_type") == CodeUtils.RESULT_FAILED)
            {
                // A failed scan resets the shared scan state the same way the empty and no-match
                // cases do.
                iApplication.isScanBackByLink = false;
                iApplication.scanResult = "";
                showToast("二维码读取失败");
            }
        }
    }

    private void gConfiguration()
    {
        // Registers this activity with the application; goBack undoes this with
        // removeSingleActivity.
        iApplication = (IApplication) getApplication();
        iApplication.addActivity(this);
        // The handler is bound to the main looper, and onDestroy clears its queue.
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        // getSerializableExtra returns null when the starting intent has no "iSerializable" extra.
        serializableData = (ISerializable) getIntent().getSerializableExtra("iSerializable");

        m_pDialog = CustomProgressDialog.createDialog(this);
    }

    private void setNav(String title)
    {
        // The container the nav bar is inflated into; it must be found before layoutMFNavLayout
        // adds to it.
        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);

        // Sets up the normal nav layout with no right-hand button and passes the fixed title text
        // on to layoutMFNav.
        MFNavLayout mfNavLayout = new MFNavLayout();
        mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);

        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);

        layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "连接教程");
    }

    private void layoutMFNav(int mf_nav_layout, int mf_nav_right, String title)
    {
        layoutMFNavLayout(mf_nav_layout, mf_nav_right, title);
    }

    private void layoutMFNavLayout(int mf_nav_layout, int mf_nav_right, String title)
    {
        // Only MF_NAV_NORMAL_LAYOUT builds a bar; any other code leaves reverseRel untouched and
        // the nav view fields null.
        switch (mf_nav_layout)
        {
            case MFNavLayout.MF_NAV_NORMAL_LAYOUT:
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Because the parent is null, the root's XML layout attributes are not applied,
                // and reverseRel gives the view default params when addView runs.
                View view = inflater.inflate(R.layout.mf_nav_normal_layout, null);

                reverseRel.addView(view);
                reverseRel.setVisibility(View.VISIBLE);

                // The child views are looked up through reverseRel, so these lookups only succeed
                // after the addView above.
                backImageView = (ImageView) reverseRel.findViewById(R.id.backImageView);
                backImageView.setBackgroundResource(R.drawable.mfnav_back);
                mfNavTop = reverseRel.findViewById(R.id.mfNavTop);
                // The top spacer takes the pixel height of the system status bar.
                ViewGroup.LayoutParams mfnavTopParams = mfNavTop.getLayoutParams();
                mfnavTopParams.height = LinkActivity.getStatusBarHeight(this);
                mfNavTop.setLayoutParams(mfnavTopParams);
                // INVISIBLE hides the back and right areas but keeps their space, so the title's
                // position does not change, and setClickable(false) stops them from taking taps.
                backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
                backRel.setVisibility(View.INVISIBLE);
                backRel.setClickable(false);
                titletv = (TextView)reverseRel.findViewById(R.id.titletv);
                titletv.setText(title);
                rightRel = (RelativeLayout) reverseRel.findViewById(R.id.rightRel);
                rightRel.setVisibility(View.INVISIBLE);
                rightRel.setClickable(false);
                layoutMFNavRight(mf_nav_right);
                break;
        }
    }

    /**
     * Has an empty body, so no right-side button is built for any code, MF_NAV_RIGHT_NONE
     * included.
     */
    private void layoutMFNavRight(int mf_nav_right)
    {

    }

    private void initAllViews()
    {
        swipeRefreshLayout = (MFSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setSize(MFSwipeRefreshLayout.DEFAULT);
        swipeRefreshLayout.setColorSchemeResources(R.color.cyanColor);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new LinkListViewAdapter(this, items);
        listView.setAdapter(adapter);
        swipeRefreshLayout.setItemCount(15);
        swipeRefreshLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Shows the refresh spinner straight away; loadData turns it off once the list is filled.
        swipeRefreshLayout.setRefreshing(true);
        initEvent();

        // Only this first load passes autoConnect true. A pull-to-refresh passes false, so only
        // this load can jump straight to a saved device.
        refreshData(true);

        searchb = (Button) findViewById(R.id.searchb);
        searchb.setOnClickListener(this);

        scanRel = (RelativeLayout) findViewById(R.id.scanRel);
        scanRel.setOnClickListener(this);
    }

    private void initEvent()
    {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A manual refresh rebuilds the tutorial list without reconnecting.
                refreshData(false);
            }
        });

        swipeRefreshLayout.setOnLoadMoreListener(new MFSwipeRefreshLayout.OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                loadMoreData();
            }
        });
        swipeRefreshLayout.setListViewScrollListener(new MFSwipeRefreshLayout.onListViewScrollListener()
        {
            @Override
            public void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });
    }

    private void refreshData(boolean autoConnect)
    {
        loadData(autoConnect);
    }

    private void loadMoreData()
    {
    }

    private void loadData(boolean autoConnect)
    {
        // Clearing first makes each load replace the three steps instead of appending another
        // three, so the list always holds exactly 3 items.
        items.clear();

        LinkItemData itemData1 = new LinkItemData();
        itemData1.title = "第一步";
        itemData1.content = "打开蓝牙，点击当前页面下方按钮扫一扫，扫描设备背面二维码，完成连接；或者也可点击搜索设备，匹配设备名“Pridenor-HT”，完成连接";
        itemData1.resourceId = R.drawable.link_first_step;
        items.add(itemData1);

        LinkItemData itemData2 = new LinkItemData();
        itemData2.title = "第二步";
        itemData2.content = "将两片胶贴贴在产品的正面，如图所示";
        itemData2.resourceId = R.drawable.link_second_step;
        items.add(itemData2);

        LinkItemData itemData3 = new LinkItemData();
        itemData3.title = "第三步";
        itemData3.content = "将贴好胶贴的产品，贴在要测温的物体上，注意使温感探头处在要测量的位置上；测量开始，要1分以上才能获取准确温度数据";
        itemData3.resourceId = R.drawable.link_third_step;
        items.add(itemData3);

        // Called after refilling, so the ListView reads the shared list again.
        adapter.notifyDataSetChanged();
        // Stops the spinner whether initAllViews started it or a pull did.
        if (swipeRefreshLayout.isRefreshing())
        {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (autoConnect)
        {
            Log.i("体温贴", "自动连接设备");

            // Sorting by sorted_key descending puts the row with the largest sorted_key first, and
            // that is the only row used.
            Cursor connectedPeripheralCursor = iDBUtils.rawQuery("select * from ConnectedPeripheral order by sorted_key desc", null);
            // On an empty table moveToFirst returns false and only the log runs. If rows exist,
            // the second moveToFirst moves to the top row before its columns are read.
            if (!connectedPeripheralCursor.moveToFirst())
            {
                Log.i("体温贴", "没有连接过");
            }
            if (connectedPeripheralCursor.moveToFirst())
            {
                Log.i("体温贴", "连接过");
                String uuid = connectedPeripheralCursor.getString(connectedPeripheralCursor.getColumnIndex("uuid"));
                String deviceMac = connectedPeripheralCursor.getString(connectedPeripheralCursor.getColumnIndex("mac"));
                Log.i("体温贴", "mac地址 " + deviceMac);

                ISerializable iSerializable = new ISerializable();
                // from = 2 marks a reconnect, and it is the only route that also passes uuid and
                // mac.
                iSerializable.from = 2;
                iSerializable.uuid = uuid;
                iSerializable.mac = deviceMac;
                gotoNext(SearchDeviceActivity.class, iSerializable);
            }
            // The cursor is closed whether or not it had a row; gotoNext has already copied the
            // values it needs into the intent.
            connectedPeripheralCursor.close();
        }
        else
        {
            Log.i("体温贴", "不自动连接设备");
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.searchb:
                ISerializable searchiSerializable = new ISerializable();
                searchiSerializable.from = 0;       //0从手动搜索进入
                gotoNext(SearchDeviceActivity.class, searchiSerializable);
                break;
            case R.id.scanRel:
                // Camera permission is requested at run time, and the scan activity is started
                // only in onGranted.
                AndPermission.with(this).runtime().permission(Manifest.permission.CAMERA)

                        .onGranted(new Action<List<String>>()
                        {
                            @Override
                            public void onAction(List<String> permissions)
                            {
                                Log.i("体温贴", "onGranted");
                                // Set before the scan launches so onActivityResult accepts the
                                // result, and scanResult is reset so no earlier code carries over.
                                iApplication.isScanBackByLink = true;
                                iApplication.scanResult = "";
                                Intent intent = new Intent(LinkActivity.this, ScanActivity.class);
                                startActivityForResult(intent, REQUEST_CODE);
                            }
                        })
                        .onDenied(new Action<List<String>>()
                        {
                            @Override
                            public void onAction(List<String> permissions)
                            {
                                Log.i("体温贴", "onDenied");
                                showToast("请先开启相机权限！");
                            }
                        }).start();
                break;
            default:
                break;
        }
    }

    private void showHud(String string)
    {
        m_pDialog.setTips(string);
        m_pDialog.show();
    }

    private void hideHud()
    {
        m_pDialog.dismiss();
    }

    private void showToast(String string)
    {
        Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static int getStatusBarHeight(Context mContext)
    {
        Resources resources = mContext.getResources();
        // Looks up the platform's status_bar_height dimension by name and returns it in pixels. If
        // getIdentifier returns 0, getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void goBack()
    {
        // Unregisters the activity from the application, sets a cancelled result, then finishes.
        iApplication.removeSingleActivity(this);

        setResult(RESULT_CANCELED);
        finish();
    }

    private void gotoNext(Class className, @Nullable ISerializable iSerializable)
    {
        // Starts the activity without waiting for a result, putting the extra under the same
        // "iSerializable" key that gConfiguration reads; a null value is passed through as is.
        Intent intent = new Intent(LinkActivity.this, className);
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);
    }
}
