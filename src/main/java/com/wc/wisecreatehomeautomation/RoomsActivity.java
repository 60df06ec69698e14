/*
 * Shows the rooms of one area as a row of tabs over a ViewPager holding one device-grid fragment
 * per room. onCreate sets up the views, then initData finds the area whose code came in the intent
 * and takes its room list, which setRooms turns into tabs and setDevices into pages in the same
 * order. Tab i carries the view id _id + i, and clicks, page changes and setCurData all find a tab
 * by index through that id. A tab click moves the pager and a page change clicks the tab, so
 * either input keeps highlight, page and underline in step.
 */
package com.wc.wisecreatehomeautomation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.adapter.MyScenesAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.AreaModel;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.db.RoomModel;
import com.wc.wisecreatehomeautomation.fragment.GridViewDeivceFrament;

import java.util.ArrayList;
import java.util.List;

public class RoomsActivity extends FragmentActivity {

    private Context context;
    private ImageView img_back;
    private TextView tv_title;
    private HorizontalScrollView hs_rooms;
    private LinearLayout rl_rooms;
    private View line;
    private ViewPager vp_devices;
    private GridView gv_device;
    private List<View> viewList;
    private PagerAdapter mAdapter;
    private List<AreaModel> areaList;
    private List<RoomModel> roomList;
    private List<DeviceModel> deviceList;
    private DeviceModel device;
    private String roleCode;
    private String userCode;
    private String groupCode;
    private String code,roomCode,areaCode;
    /**
     * Base view id for the room tabs; tab i gets 1000 + i, so a tab is found again by
     * findViewById(_id + i) without keeping references to it.
     */
    private int _id = 1000;
    private LinearLayout rl_tabs;
    /**
     * Width in pixels given to every tab, and also used to compute the row's scroll position and
     * the underline under the selected tab.
     */
    private  int itemWidth;
    private ArrayList<Fragment> mTabs;
    /**
     * Page index of the room last shown; setCurData clicks this tab again when no room is waiting
     * from the intent.
     */
    private int selectIndex = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} 
        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_rooms);
        AppConfig.isWake=false;
        initView();
        initData();
        setRooms();
        setDevices();
       
    }
    private void initView()
    {
        context = this;
        img_back = (ImageView)findViewById(R.id.back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = (TextView)findViewById(R.id.title);
        hs_rooms = (HorizontalScrollView)findViewById(R.id.hs_rooms);
        rl_rooms = (LinearLayout)findViewById(R.id.rl_rooms);
        line = (View)findViewById(R.id.line);
        vp_devices = (ViewPager)findViewById(R.id.vp_devices);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.gridview_device,null);
        gv_device = (GridView)view.findViewById(R.id.gv_device);
        viewList = new ArrayList<View>();
        viewList.add(view);
    }
    private void initData()
    {
        // Reads the saved login data; a missing role code comes back as the text null, the other
        // keys as empty strings.
        SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        roleCode = sp.getString("role_code", "null");
        userCode = sp.getString("user_code", "");
        groupCode = sp.getString("group_code", "");
        code = sp.getString("verify_no","");
        context=this;
        Intent intent =getIntent();
        roomCode=intent.getStringExtra("roomcode");
        tv_title.setText(intent.getStringExtra("areaname"));
        areaCode=intent.getStringExtra("areacode");
        // Looks up the area by the code from the intent among the areas held by the application;
        // when several share the code the last one wins, and when none does the room list comes
        // from a fresh AreaModel.
        areaList = MyApplication.getApplication().getBuild();
        AreaModel areaInfo = new AreaModel();
        if(areaList!=null && areaList.size() > 0)
        {
            for(int i = 0; i < areaList.size(); i++)
            {
                if(areaCode.equals(areaList.get(i).getAreaCode()))
                {
                    areaInfo = areaList.get(i);
                }
            }
        }
        roomList = new ArrayList<RoomModel>();
        roomList = areaInfo.getRoom();
    }

    private void setRooms()
    {
        // Example with a 1080-pixel-wide screen: five rooms give 360-pixel tabs, so three are
        // visible and the row scrolls; two rooms give 540 each; one room fills the width.
        DisplayMetrics displaysMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
        int width = displaysMetrics.widthPixels;
        if(roomList != null && roomList.size() > 0)
        {
            // at most three room tabs share the screen width
            if(roomList.size() > 3)
            {
               itemWidth =  width/3;
            }
            else
                itemWidth = width/ roomList.size();

            for(int i= 0; i < roomList.size(); i++)
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView roomTab = new TextView(this);
                roomTab.setText(roomList.get(i).getRoom());
                // The dimension resource is read in pixels and converted to dip before
                // setTextSize, which reads its argument as scaled units.
                int textsize =  (int) this.getResources().getDimension(R.dimen.font_medium);
                roomTab.setTextSize(public_function.px2dip(this,textsize));
                roomTab.setPadding(public_function.dip2px(this,10),public_function.dip2px(this,10),public_function.dip2px(this,10),public_function.dip2px(this,10));
                roomTab.setGravity(Gravity.CENTER);
                roomTab.setId(_id +i);
                roomTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Walks every tab by its id, colouring the clicked one blue and the rest
                        // grey, so only the clicked tab stays highlighted.
                        for(int i = 0; i < rl_rooms.getChildCount(); i++)
                        {
                            TextView tv = ((TextView)findViewById(_id + i));
                            if(tv!=null)
                            {

                                if(tv==v)
                                {
                                    tv.setTextColor(getResources().getColor(R.color.blue));
                                    // If this changes the page, onPageSelected clicks this tab
                                    // again; that second click asks for the page already showing,
                                    // so the exchange stops there.
                                    vp_devices.setCurrentItem(i);
                                    // Scrolls the tab row so the clicked tab sits at the left edge
                                    // as far as the row allows.
                                    hs_rooms.scrollTo(itemWidth*i,0);
                                    // Places a 48-pixel underline centred under the tab; for
                                    // 360-pixel tabs and i = 1 it spans 516 to 564.
                                    line.setLeft(itemWidth*i + itemWidth/2 - 24);
                                    line.setRight(itemWidth*i + itemWidth/2 + 24);
                                    line.setVisibility(View.VISIBLE);
                                }
                                else
                                    tv.setTextColor(getResources().getColor(R.color.font_gery));
                            }

                        }
                    }
                });

                rl_rooms.addView(roomTab,i,params);
            }
        }
    }

    private void setDevices()
    {

        // One fragment per room, added in room order so page i shows the devices of the room on
        // tab i; deviceList is left holding the last room's devices.
        mTabs = new ArrayList<Fragment>();
        if(roomList!=null && roomList.size()>0)
        {
            for(int i=0;i<roomList.size();i++)
            {
                RoomModel room=roomList.get(i);
                deviceList=room.getDevices();
                Fragment tab = new GridViewDeivceFrament(deviceList);
                mTabs.add(tab);
            }
        }

        mAdapter = new MyScenesAdapter(getSupportFragmentManager(), mTabs);
        vp_devices.setAdapter(mAdapter);
        // Page 0 is shown first; setCurData then moves to the requested or remembered room.
        vp_devices.setCurrentItem(0);

        vp_devices.setOnPageChangeListener(new Pagelistener());
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


        @Override
        protected void onStart() {
            super.onStart();
            setCurData();
        }

        /**
         * Runs from onStart and on every window focus change, so the tab highlight and underline
         * are reapplied each time the screen returns or regains focus.
         */
        private void setCurData() {
            // The room from the intent is selected once, then roomCode is cleared, so later calls
            // keep the last page swiped to.
            if(!TextUtils.isEmpty(roomCode) && !"".equals(roomCode))
            {
                if(roomList != null && roomList.size() > 0) {
                    for(int i = 0; i < roomList.size(); i++)
                    {
                        // Room codes are matched exactly; when none matches, roomCode stays set
                        // and no tab is clicked on this call.
                        if(roomCode.equals(roomList.get(i).getRoomCode().toString()))
                        {
                            selectIndex = i;
                            TextView t = (TextView) findViewById(_id + i);
                            if (t != null) t.performClick();
                            roomCode = null;
                            break;
                        }
                    }
                }
            }
            else
            if (roomList != null && roomList.size() > 0) {
                // With no room pending, the tab at selectIndex is clicked again, which on a first
                // start is the first room.
                TextView t = (TextView) findViewById(_id + selectIndex);
                if (t != null) t.performClick();
            }
        }


        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            setCurData();

        }

    private class Pagelistener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            // Stores the swiped-to page so the next setCurData keeps it, then clicks its tab to
            // move the highlight, row scroll and underline.
            selectIndex = position;
            TextView tv = (TextView)findViewById(_id+position);
            if(tv!=null) tv.performClick();
        }
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
