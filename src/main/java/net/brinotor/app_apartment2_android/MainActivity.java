/*
 * Runs the app's main screen: a drawer, a toolbar, a horizontal top bar and a four-button bottom
 * bar, all of which swap fragments into the nav_host_fragment container. On creation it starts a
 * background fetch of the store address, opens the local SQLite database and reads the signed-in
 * user from the CustInfo table; with no user it also starts the login screen. checkLogin runs
 * again before most navigation, both to gate screens behind a login and to refresh
 * userBeanContent, whose role id picks the home fragment and decides whether the drawer is built.
 * Drawer and top-bar screens go on the back stack, while bottom-bar screens replace the current
 * one without it. The back key pops that stack and, on an empty stack, needs a second press within
 * two seconds to leave.
 */
package net.brinotor.app_apartment2_android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.TopBarRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.ApartServiceBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UrlBean;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginActivity;
import net.brinotor.app_apartment2_android.ui.login.SelectAcActivity;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as three kinds of listener: drawer item selection, view clicks for the bottom bar and
 * drawer header, and the top bar adapter's callbacks. All three end in fragment transactions on
 * the same container, so whichever transaction was committed last decides what is shown.
 */
@SuppressLint("NonConstantResourceId")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
                                                                View.OnClickListener, TopBarRecyclerViewAdapter.AdapterCallback{
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    AppBarConfiguration appBarConfiguration;
    NavigationView navigationView;

    NavController navController;
    /**
     * Reassigned from getSupportFragmentManager before each use. fragmentTransaction is likewise
     * begun fresh every time, because a FragmentTransaction can be committed only once.
     */
    FragmentManager fragmentManager ;
    FragmentTransaction fragmentTransaction ;
    RecyclerView rv_topbar;

    Menu menu;
    View nav_host_fragment;

    ImageView iv_apa, iv_market, iv_barcode, iv_my;
    TextView  tv_apa, tv_market, tv_barcode, tv_my;
    ConstraintLayout view_bt_0, view_bt_1, view_bt_2, view_bt_3;

    final String TAG = "MainActivity";

    /**
     * These strings serve as fragment tags and back stack names. TAG_HOME marks whichever home
     * fragment is showing, and onResume finds that fragment by this tag.
     */
    final String TAG_HOME = "HOME";
    final String TAG_PUBLIC_RESERVE = "PUBLIC_RESERVE";
    final String TAG_MAIL = "MAIL";
    final String TAG_MESSAGE_BOARD = "MESSAGE_BOARD";
    final String TAG_FEES = "FEES";
    final String TAG_VOTE = "VOTE";
    final String TAG_IPCAM = "IPCAM";
    final String TAG_ACSTORE = "ACSTORE";
    final String TAG_APART = "APART";
    final String TAG_SETTING = "SETTING";
    /**
     * Request code that goLogin passes to startActivityForResult; its result arrives only at the
     * onActivityResult override.
     */
    final int LOGIN_REQUEST = 1001;

    /**
     * The first back press on an empty back stack sets this, and a Handler clears it 2000 ms
     * later; a second press while it is still true lets the activity close.
     */
    boolean doubleBackToExitPressedOnce = false;
/// Fragment
    ApartServiceFragment2 apartServiceFragment = new ApartServiceFragment2();
    MessageBoardFragment messageBoardFragment = new MessageBoardFragment();
    PublicReserveFragment publicReserveFragment = new PublicReserveFragment();
    /**
     * initFragment shows this single instance for role id "6", and apartServiceFragment for every
     * other role; taps on the home button build new instances instead of reusing these.
     */
    VillageChiefFragment villageChiefFragment = new VillageChiefFragment();

/////////////////////////////////////////////////
    private ApartServiceBean apartServiceBean;
    /**
     * In-memory copy of the signed-in user. checkLogin overwrites its fields from CustInfo, and an
     * account switch returned by SelectAcActivity replaces the whole object; its role id chooses
     * the home screen and whether the drawer appears.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();
    private MyDBHelper myDBHelper;
    /**
     * Writable handle opened once in onCreate and shared by checkLogin, getMenuItem and the
     * account-switch update.
     */
    private SQLiteDatabase db;
    /**
     * Holds the store address. It starts as an empty instance and is replaced by GetUrl from a
     * background thread once a reply parses, so main-thread readers can still see the empty
     * instance.
     */
    private UrlBean urlBean = new UrlBean();

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /// preloadAllUrl
        CustomTabsClient.connectAndInitialize(this, "net.brinotor.app_apartment_android" );
        setContentView(R.layout.activity_main);

        // The store address fetch runs in the background from the start. The drawer's market entry
        // checks for an empty address, while the bottom bar's market button passes
        // urlBean.getUrl() to its fragment as it is.
        new GetUrl().execute();

        // The database must be open before checkLogin, getMenuItem and setDrawerLayout, because
        // all of them query db.
        myDBHelper = new MyDBHelper(this);
        db = myDBHelper.getWritableDatabase();

        /// 判斷有無登入
        if(!checkLogin()){
            // LoginActivity is started on top, but onCreate still goes on to build the screen
            // underneath with whatever user data it holds.
            goLogin();
        }
        setView();  /// 設定所有畫面控制項
        setTopBar(); /// 設定置頂走馬燈
        /// 判斷有無 intent func 參數
        if(userBeanContent.getSaNo() > 0 && getIntent()!=null){
            String inputFunc = getIntent().getStringExtra("func");
            if(inputFunc !=null){
                // After setView, so the screen opens over initFragment's home screen.
                goFunc(inputFunc);
            }
        }
        // The Android ID and its MD5 hex digest are only written to the log. conventMD5 throws on
        // a null id, and the catch below absorbs that.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "getAndroidId: "+androidId);
        try{
            Log.d(TAG, "getAndroidId_MD5: "+conventMD5(androidId));

        } catch (Exception e){
            e.printStackTrace();
        }

    }




    /**
     * From Android O on, a notification has to be posted to a channel, so "CHANNEL_ID" is created
     * first; creating a channel that already exists has no effect. The notification carries a
     * count of 10 via setNumber, and posting it again under id 100 replaces the earlier one.
     */
    private void setBadge(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "CHANNEL_ID";
            String name = "channel_name";
            String description = "channel_description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = new NotificationCompat.Builder(this, "CHANNEL_ID")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle("New Messages")
                .setContentText("You've received 3 new messages.")
                .setSmallIcon(R.drawable.ic_home)
                .setNumber(10)
                .build();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(100, notification);
    }

    /**
     * Receives the LOGIN_REQUEST result started by goLogin but only logs it. A new login takes
     * effect the next time checkLogin re-reads CustInfo, for example in onResume or before
     * navigation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult "+requestCode);

    }

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to run
     * before the activity reaches STARTED. The callback receives the account chosen in
     * SelectAcActivity, which goToSelectAc launches.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // An account is switched only on RESULT_OK with a non-null "Content" extra. A
                    // cancelled pick leaves both the current user and the database unchanged.
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        UserBean.Content content = (UserBean.Content) result.getData().getSerializableExtra("Content");
                        Log.d(TAG, "ActivityResultLauncher");
                        if(content !=null){
                            userBeanContent = content;
                            /// 更換帳號, 更新SQL
                            ContentValues values = new ContentValues();

                            // Copies the chosen account's fields into ContentValues keyed by
                            // column name and hands them to myDBHelper.updateAcNo with the shared
                            // handle. The apartment_no column takes getApartmentNoStr, the value
                            // that checkLogin later reads back into both apartment fields.
                            values.put("ac_name", content.getAcName());
                            values.put("ac_no", content.getAcNo());
                            values.put("apartment_no", content.getApartmentNoStr());
                            values.put("building_name", content.getBuildingName());
                            values.put("building_no", content.getBuildingNo());
                            values.put("floor_no", content.getFloorNo());
                            values.put("sa_name", content.getSaName());
                            values.put("sa_nickname", content.getSaNickname());
                            values.put("sa_no", content.getSaNo());
                            values.put("pic_data", content.getPicData());

                            myDBHelper.updateAcNo(db,values);
                        }
                    }
                }
            });

    /**
     * Launches SelectAcActivity with TypeTag "TAG_CHANGE_AC" through activityResultLauncher, so
     * the choice comes back to the callback above rather than to onActivityResult.
     */
    private void goToSelectAc(UserBean bean){
        Intent intent = new Intent();
        intent.setClass(this, SelectAcActivity.class);
        intent.putExtra("TypeTag", "TAG_CHANGE_AC");
        activityResultLauncher.launch(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");


        // The user is re-read and the drawer rebuilt on resume only when the container holds
        // ApartServiceFragment2. Any other screen is left as it was.
        if (getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof ApartServiceFragment2) {
            checkLogin();
            setDrawerLayout(userBeanContent);

            // Detaching and re-attaching the TAG_HOME fragment in one commit tears down and
            // rebuilds its view, so it redraws with the user data just re-read.
            fragmentManager = getSupportFragmentManager();
            Fragment currentFragment = fragmentManager.findFragmentByTag(TAG_HOME);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.detach(currentFragment);
            fragmentTransaction.attach(currentFragment);
            fragmentTransaction.commit();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    /**
     * Must run after checkLogin, because both the drawer and initFragment read userBeanContent's
     * role id. The bottom-bar views must be found before the closing setBtIconColor(0) tints them.
     */
    private void setView(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        drawerLayout = findViewById(R.id.drawerlayout);
        navigationView = (NavigationView)findViewById(R.id.nav_View);
        navigationView.setNavigationItemSelectedListener(this);
        /// 判別是否為 村里長 登入

        if(userBeanContent.getRoleId() !=null && !userBeanContent.getRoleId().equals("6")){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setDrawerLayout(userBeanContent);
        }

        initFragment();


        // / onClick There Button

        tv_apa = (TextView)findViewById(R.id.tv_apa);
        tv_market = (TextView)findViewById(R.id.tv_market);
        tv_barcode = (TextView)findViewById(R.id.tv_barcode);
        tv_my = (TextView)findViewById(R.id.tv_my);

        iv_apa = (ImageView)findViewById(R.id.iv_apa_main);
        iv_market = (ImageView)findViewById(R.id.iv_market);
        iv_barcode = (ImageView)findViewById(R.id.iv_barcode);
        iv_my = (ImageView)findViewById(R.id.iv_my);

        iv_apa.setOnClickListener(this);
        iv_market.setOnClickListener(this);
        iv_barcode.setOnClickListener(this);
        iv_my.setOnClickListener(this);

        view_bt_0 = (ConstraintLayout) findViewById(R.id.view_bt_0);
        view_bt_1 = (ConstraintLayout) findViewById(R.id.view_bt_1);
        view_bt_2 = (ConstraintLayout) findViewById(R.id.view_bt_2);
        view_bt_3 = (ConstraintLayout) findViewById(R.id.view_bt_3);

        view_bt_0.setOnClickListener(this);
        view_bt_1.setOnClickListener(this);
        view_bt_2.setOnClickListener(this);
        view_bt_3.setOnClickListener(this);

        // The toolbar's "首頁" action highlights the first bottom button and pops every back stack
        // entry. Each popBackStack call queues the removal of one top entry, so stackCount calls
        // empty the stack. Returning false leaves the event unconsumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                switch (title){
                    case "首頁":
                        setBtIconColor(0);
                        FragmentManager childFragmentManager = getSupportFragmentManager();
                        int stackCount = childFragmentManager.getBackStackEntryCount();
                        for (int i=0;i<stackCount;i++){
                            childFragmentManager.popBackStack();
                        }

                        break;
                }
                return false;
            }
        });
        setBtIconColor(0);
    }

    /**
     * Reads every Menu_list row by column position: 0 is the id, 1 the menu, 2 the menu name and 3
     * the image URL. There is no ORDER BY, so the rows come in the order the query returns them;
     * an empty table gives a bean with no content.
     */
    private ApartServiceBean getMenuItem(){
        Log.d(TAG, "ApartServiceBean");

        ApartServiceBean apartServiceBean = new ApartServiceBean();

        Cursor cursor = db.rawQuery("select * from Menu_list", null);
        while (cursor.moveToNext()){
            ApartServiceBean.Content content = new ApartServiceBean.Content();
            content.setId(cursor.getInt(0));
            content.setMenu(cursor.getString(1));
            content.setMenuName(cursor.getString(2));
            content.setImgUrl(cursor.getString(3));
            apartServiceBean.getContent().add(content);
        }
        cursor.close();
        return apartServiceBean;
    }
    /**
     * Rebuilds the drawer menu from Menu_list on each call and fills the header from the user
     * passed in; onResume and reflashMenu call it again so it reflects later changes.
     */
    public void setDrawerLayout(UserBean.Content userBeanContent) {

        apartServiceBean = getMenuItem();

        navigationView.inflateMenu(R.menu.navigation_menu);
        // Clearing the menu right after inflating it leaves only the entries added below. Group 0
        // holds the title item with id 0, group 1 one item per Menu_list row that uses the row id
        // as both item id and order, and group 2 holds "更多" with id 100.
        navigationView.getMenu().clear();
        Menu menu = navigationView.getMenu();
        menu.addSubMenu("");
        menu.add(0, 0, 0, "智慧社區");
        // 輸出現有的選單資料
        for (int i = 0; i < apartServiceBean.getContent().size() ; i++) {
            // Each label gets eight leading spaces. onNavigationItemSelected matches on the full
            // text, so its cases carry the same spaces.
            menu.add(1, apartServiceBean.getContent().get(i).getId(),
                    apartServiceBean.getContent().get(i).getId(),
                    "        "+ apartServiceBean.getContent().get(i).getMenuName());
        }
        menu.add(2,100,100,"更多");

        // The toggle ties the toolbar's navigation button to the drawer, and syncState sets the
        // icon to match whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.open, R.string.close);

        drawerLayout.addDrawerListener(toggle);

        toggle.syncState();

        getSupportActionBar().setTitle("智慧社區");

        menu = navigationView.getMenu();
        if(userBeanContent !=null){
            if(userBeanContent.getSaNo()>0){
                View headerView = navigationView.getHeaderView(0);
                ImageView imageView = (ImageView)headerView.findViewById(R.id.imageView);

                // decodeToBitmap returns null when the picture string is missing or cannot be
                // decoded; Glide then shows ic_logo_500 from error(). A decoded picture is
                // cross-faded in and cropped to a circle.
                Glide.with(this)
                        .load(decodeToBitmap(userBeanContent.getPicData()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .centerInside()
                        .circleCrop()
                        .error(R.drawable.ic_logo_500)
                        .into(imageView);


                // The header line is built from whichever parts are non-empty. For example,
                // community "A", building "B", floor "3" and apartment "5" give "A", a line break,
                // then "B 3樓-5"; with only a community name, the text is just that name.
                String conventName = "";
                try{
                    if(userBeanContent.getAcName() !=null && userBeanContent.getAcName().length()>0){
                        conventName += userBeanContent.getAcName();
                    }

                    if(userBeanContent.getBuildingName() !=null && userBeanContent.getBuildingName().length()>0){
                        conventName += "\n"+userBeanContent.getBuildingName()+" ";
                    }
                    if(userBeanContent.getFloorNo() !=null && userBeanContent.getFloorNo().length()>0){
                        conventName += userBeanContent.getFloorNo()+"樓";
                    }
                    if(userBeanContent.getApartmentNoStr() !=null && userBeanContent.getApartmentNoStr().length()>0){
                        // The test uses getApartmentNoStr but the text appends getApartmentNo.
                        // checkLogin fills both from the same column, so after a read from
                        // CustInfo they hold the same value.
                        conventName += "-"+userBeanContent.getApartmentNo();
                    }
                    Log.d("setDrawerLayout" ,"設定戶名 = "+conventName);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                TextView textView = (TextView)headerView.findViewById(R.id.tv_side_apa_name);
                textView.setText(conventName);
                // The household line is clickable only for roles other than "6"; a click goes
                // through onClick to goToSelectAc.
                if(!userBeanContent.getRoleId().equals("6")){
                    textView.setOnClickListener(this);
                }
            }
        }
        else {
            Log.d("setDrawerLayout" ,"userBeanContent = null");
        }

    }

    /**
     * Builds a horizontal list of five fixed labels. The adapter reports a tap through
     * onClickCallback with the label text, which is why that method switches on these same
     * strings. setBtIconColor(0) calls this again, which installs a fresh adapter each time.
     */
    private void setTopBar() {
        rv_topbar = (RecyclerView)findViewById(R.id.rv_topbar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_topbar.setLayoutManager(layoutManager);
        rv_topbar.setHasFixedSize(true);
        rv_topbar.setItemAnimator(new DefaultItemAnimator());
        List<String> list = new ArrayList<>();
        list.add("公告");
        list.add("意見反應");
        list.add("公設預約");
        list.add("郵件");
        list.add("繳費記錄");
        TopBarRecyclerViewAdapter topBarRecyclerViewAdapter = new TopBarRecyclerViewAdapter(list, this);
        rv_topbar.setAdapter(topBarRecyclerViewAdapter);
    }

    /**
     * 判斷有無登入
     */
    public boolean checkLogin(){
        // Reads every CustInfo row in turn into userBeanContent, so the last row wins. Columns are
        // taken by position, 0 to 14, and column 9 fills both apartment fields. An empty table
        // leaves the fields untouched, so the answer then rests on the values already held. A
        // login counts only when saNo is above zero.
        try{
            String sql = "select * from CustInfo";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()){
                // The first two columns are parsed as integers. A non-numeric value throws
                // NumberFormatException, and the catch at the end turns that into "not logged in".
                userBeanContent.setAcNo(Integer.parseInt(cursor.getString( 0)));                /// ID 社區代碼
                userBeanContent.setSaNo(Integer.parseInt(cursor.getString( 1)));                /// SaNo 用戶編號
                userBeanContent.setAcName(cursor.getString( 2));                 /// AC NAME 社區名稱
                userBeanContent.setSaNickname(cursor.getString( 3));                 /// NICK NAME
                userBeanContent.setPicData(cursor.getString( 4));                    /// PIC DATA
                userBeanContent.setSaMobile(cursor.getString( 5));                   /// 手機
                userBeanContent.setSaInfo(cursor.getString( 6));                     /// 其他的身分資訊
                userBeanContent.setSaName(cursor.getString( 7));                     /// 真實姓名
                userBeanContent.setSaPassword(cursor.getString( 8));                 /// 用戶密碼
                userBeanContent.setApartmentNo(cursor.getString( 9));              /// 戶號
                userBeanContent.setApartmentNoStr(cursor.getString( 9));               /// 住戶代碼
                userBeanContent.setFloorNo(cursor.getString( 10));                /// 樓層
                userBeanContent.setBuildingNo(cursor.getString( 11));              /// 棟
                userBeanContent.setBuildingName(cursor.getString( 12));            /// 棟號
                userBeanContent.setUserType(cursor.getString( 13));                 /// 使用者類型
                userBeanContent.setRoleId(cursor.getString( 14));                   /// 角色 ID
            }
            cursor.close();

            if(userBeanContent !=null){
                if(userBeanContent.getSaNo()>0){
                    Log.d("loadCustInfo" ,"讀取用戶資料 "+userBeanContent.getSaNo());

                    return true;
                }
                else {
                    Log.d("loadCustInfo" ,"未登入 getSaNo = null");
                    return false;
                }
            }
            else {
                Log.d("loadCustInfo" ,"未登入 userBeanContent = null");
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            Log.d("loadCustInfo" ,"讀取用戶資料錯誤 ");
            return false;
        }
    }

    /**
     * 跳轉 登入畫面
     */
    public void goLogin(){
        // Uses the older startActivityForResult with LOGIN_REQUEST instead of
        // activityResultLauncher, so this result goes to the onActivityResult override.
        Intent intent = new Intent();
        intent.setClass(this,LoginActivity.class);
        startActivityForResult(intent, LOGIN_REQUEST);
    }

    /**
     * Public entry that rebuilds the drawer from the current userBeanContent without re-reading
     * CustInfo first.
     */
    public  void reflashMenu(){
        setDrawerLayout(userBeanContent);
    }

    /**
     * 一開始預設的 Fragment  依身分判斷
     */
    private void initFragment(){
        // Both branches put the home screen in with the TAG_HOME tag and no back stack entry. A
        // back stack count of zero therefore means the home screen is showing, which onBackPressed
        // relies on.
        if(userBeanContent.getRoleId().equals("6")){
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.nav_host_fragment, villageChiefFragment, TAG_HOME);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
        else {
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.nav_host_fragment, apartServiceFragment, TAG_HOME);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Menu 監聽
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Dispatches on the item's full text, including the eight leading spaces that
        // setDrawerLayout adds to Menu_list entries.
        Log.d("ItemSelected", "item.toString()= "+item.toString());
        String itemTitle = item.toString();


        // Every drawer entry requires a login. Without one, the login dialog shows and the method
        // returns true before reaching the drawer-closing step. When logged in, any entry other
        // than the title puts home_toolbar_menu on the toolbar.
        if(checkLogin()){
            if(!itemTitle.equals("智慧社區")){
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.home_toolbar_menu);
            }
        }
        else {
            showLoginDialog();
            return true;
        }
        // Each screen case replaces the container and adds the transaction to the back stack, so
        // back returns to the previous screen; checkLogin has just refreshed userBeanContent for
        // the fragment that opens.
        switch (itemTitle){
            case "        管理費":
                FeeFragment feeFragment = new FeeFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, feeFragment, "FEE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("FEE");
                fragmentTransaction.commit();
                break;

            case "        巡邏管理":
                PatrolFragment patrolFragment = new PatrolFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, patrolFragment, "PATROL");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("PATROL");
                fragmentTransaction.commit();
                break;

            case "        公設報修":
               PublicReportFragment reportFragment = new PublicReportFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, reportFragment, "REPOART");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("REPOART");
                fragmentTransaction.commit();
                break;

            case "        商家優惠":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new AcStore2Fragment(), TAG_ACSTORE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_ACSTORE);
                fragmentTransaction.commit();
                break;

            case "        意見反應":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MessageBoardFragment(), TAG_PUBLIC_RESERVE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_PUBLIC_RESERVE);
                fragmentTransaction.commit();
                break;

            case "        公設預約":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new PublicReserveFragment(), TAG_PUBLIC_RESERVE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_PUBLIC_RESERVE);
                fragmentTransaction.commit();
                break;

            case "        社區公告":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new AnnouncementFragment(), TAG_MESSAGE_BOARD);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_MESSAGE_BOARD);
                fragmentTransaction.commit();
                break;

            case "        監視器":
                AcIpCamFragment acIpCamFragment = new AcIpCamFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, acIpCamFragment, TAG_IPCAM);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_IPCAM);
                fragmentTransaction.commit();
                break;

            case "        訪客紀錄":
                VisitorsFragment visitorsFragment = new VisitorsFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, visitorsFragment, "VISITORS");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("VISITORS");
                fragmentTransaction.commit();
                break;

            case "        線上投票":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new VoteListFragment(), TAG_VOTE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_VOTE);
                fragmentTransaction.commit();
                break;

            case "        繳費記錄":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new FeeFragment(), TAG_FEES);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_FEES);
                fragmentTransaction.commit();
                break;

            case "        社區規範":
                ApartRuleFragment apartRuleFragment = new ApartRuleFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, apartRuleFragment, "RULE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("RULE");
                fragmentTransaction.commit();
                break;

            case "        政府公告":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new GovDataFragment(), "GOV");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("GOV");
                fragmentTransaction.commit();
                break;

            case "        我的條碼":
                BarcodeFragment barcodeFragment = new BarcodeFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, barcodeFragment, "BARCODE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;

            case "        我的包裹":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MailFragment(), TAG_MAIL);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_MAIL);
                fragmentTransaction.commit();
                break;

            case "        通知記錄":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new PushFragment(), "FEES");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("push");
                fragmentTransaction.commit();
                break;


            case "        市集":
                // Opens the store page in a Custom Tab. onCreate already warmed the Custom Tabs
                // service with connectAndInitialize, so this launch starts sooner. Until GetUrl has
                // the address (or when it failed) there is no page to open.
                String url = urlBean.getUrl();
                if (url == null || url.isEmpty()) {
                    break;
                }
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(this, Uri.parse(url));
                break;

            case "TEST":

                EditorTestFragment editorTestFragment = new EditorTestFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, editorTestFragment, "FEE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("TEST");
                fragmentTransaction.commit();
                break;

            // The title entry goes back to the home state: it highlights the first bottom button,
            // then either empties the back stack or, when the stack is already empty, puts in a
            // new home fragment.
            case "智慧社區":
                setBtIconColor(0);

                FragmentManager supportFragmentManager1 = getSupportFragmentManager();
                int stackCount1 = supportFragmentManager1.getBackStackEntryCount();
                // With entries present, one popBackStack call per entry empties the stack. For
                // example, three entries give three calls, which reveal whatever sat below the
                // first transaction.
                if (stackCount1>0){
                    for (int i=0;i<stackCount1;i++){
                        supportFragmentManager1.popBackStack();
                    }
                } else {
                    // With nothing to pop, a new ApartServiceFragment2 goes in as TAG_HOME without
                    // a back stack entry, whatever the user's role.
                    ApartServiceFragment2 apartServiceFragment = new ApartServiceFragment2();
                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.nav_host_fragment, apartServiceFragment, TAG_HOME);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }


                break;


            case "登入":
                goLogin();
                break;

            case "忘記密碼":
                // Starts ForgetPwdActivity as a plain activity; no result comes back here.
                Intent intent1 = new Intent();
                intent1.setClass(this, ForgetPwdActivity.class);
                startActivity(intent1);
                break;

            case "個人":
                if(checkLogin()){
                    MySettingFragment mySettingFragment = new MySettingFragment();
                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.nav_host_fragment, mySettingFragment, "MY_SETTING");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.addToBackStack("UPDATE_USER");
                    fragmentTransaction.commit();
                }
                else {
                    goLogin();
                }
                break;

            case "更多":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MoreInfoFragment(), "IPCAM");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("MORE");
                fragmentTransaction.commit();
                break;
        }

        // Every path that gets past the login gate closes the drawer, even when no case matched.
        // Returning false tells NavigationView not to mark the tapped item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);

        return false;
    }


    @Override
    public void onClick(View v) {
        // The bottom bar's container views and their icons share cases, so tapping either one acts
        // the same. Screens opened here replace the container without a back stack entry, so back
        // from them goes through the double-press exit check.
        switch (v.getId()){
            case  R.id.tv_side_apa_name:  // 更改住戶
                goToSelectAc(null);
                break;

            case R.id.view_bt_0:
            case R.id.iv_apa_main:      // 首頁
                setBtIconColor(0);
                // The home button picks its fragment by role id, as initFragment does, but builds
                // a new instance each time.
                if(!userBeanContent.getRoleId().equals("6")){
                    ApartServiceFragment2 apartServiceFragment = new ApartServiceFragment2();
                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.nav_host_fragment, apartServiceFragment, TAG_HOME);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
                else {
                    VillageChiefFragment villageChiefFragment = new VillageChiefFragment();
                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.nav_host_fragment, villageChiefFragment, TAG_HOME);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
                break;
            case R.id.view_bt_1:
            case R.id.iv_market:        // 市集
                setBtIconColor(1);
                // Passes the current urlBean.getUrl() to WebView2Fragment as it is. If GetUrl has
                // not finished or has failed, the fragment receives whatever the empty UrlBean
                // holds.
                WebView2Fragment webView2Fragment = WebView2Fragment.newInstance(urlBean.getUrl(), "");
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, webView2Fragment, "WEB");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                break;
            case R.id.view_bt_2:
            case R.id.iv_barcode:       // 條碼
                // The barcode and personal buttons need a login. Without one, the login dialog
                // shows and no button is highlighted.
                if(!checkLogin()){
                    showLoginDialog();
                    return;
                }
                else {
                    // For role "6", the barcode button does nothing after the login check, and the
                    // highlight stays where it was.
                    if(!userBeanContent.getRoleId().equals("6")){
                        setBtIconColor(2);
                        BarcodeFragment barcodeFragment = new BarcodeFragment();
                        fragmentManager = getSupportFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.nav_host_fragment, barcodeFragment, "BARCODE");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.commit();
                    }
                }
                break;
            case R.id.view_bt_3:
            case R.id.iv_my:            // 個人
                if(!checkLogin()){
                    showLoginDialog();
                    return;
                }
                else {
                    setBtIconColor(3);
                    MySettingFragment mySettingFragment = new MySettingFragment();
                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.nav_host_fragment, mySettingFragment, "MY_SETTING");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();

                    break;
                }


        }
    }

    /// 攔截返回鍵
    @Override
    public void onBackPressed() {

        // Behaviour depends on the back stack depth: zero runs the double-press exit check, one
        // returns to home and resets the toolbar, and more just pops one entry while keeping the
        // home toolbar menu.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        if(stackCount==0){
            // A second press inside the 2000 ms window reaches super.onBackPressed, which closes
            // the activity. The first press only shows the centred view_toast layout and arms the
            // flag.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast toast;
            toast = new Toast( this);

            View toastView = this.getLayoutInflater().inflate(R.layout.view_toast, null);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastView);
            toast.show();
            // The Handler posts to the main thread's looper, so clearing the flag cannot race with
            // the next back press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
        else if(stackCount==1){
            // Popping the last entry goes back to home. The title returns to "智慧社區", the toolbar
            // menu is cleared, and the same "首頁" handler that setView installs is set again before
            // super pops.
            getSupportActionBar().setTitle("智慧社區");

            toolbar.getMenu().clear();

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String title = item.getTitle().toString();
                    switch (title){
                        case "首頁":
                            setBtIconColor(0);
                            FragmentManager childFragmentManager = getSupportFragmentManager();
                            int stackCount = childFragmentManager.getBackStackEntryCount();
                            for (int i=0;i<stackCount;i++){
                                childFragmentManager.popBackStack();
                            }
                            break;
                    }
                    return false;
                }
            });
            super.onBackPressed();

        }
        else {
            // The screen underneath is still one pushed over home, so home_toolbar_menu is put
            // back before super pops one entry.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.home_toolbar_menu);

            super.onBackPressed();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    /// recyclerView 監聽
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClickCallback(String string, int i) {
        // Every top-bar action requires a login; checkLogin also refreshes userBeanContent before
        // any screen opens.
        if(!checkLogin()){
            showLoginDialog();
            return;
        }
        switch (string){
            case "公告":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new AnnouncementFragment(), TAG_MESSAGE_BOARD);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // These transactions join the back stack without a name, so back returns to
                // whatever was shown before.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case "意見反應":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MessageBoardFragment(), TAG_PUBLIC_RESERVE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case "公設預約":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new PublicReserveFragment(), TAG_PUBLIC_RESERVE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case "郵件":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MailFragment(), TAG_MAIL);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case "繳費記錄":
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new FeeFragment(), TAG_FEES);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            // "QRCode", "登入" and "智慧社區" are not among setTopBar's five labels. They are handled
            // here for any other caller that passes them to this callback.
            case "QRCode":
                Intent intent = new Intent();
                intent.setClass(this, QRCodeActivity.class);
                startActivity(intent);
                break;
            case "登入":
                goLogin();
                break;

            case "智慧社區":
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                int stackCount = supportFragmentManager.getBackStackEntryCount();
                // Starting at 1 pops one entry fewer than the stack holds, leaving the first
                // pushed screen. For example, three entries give two pops; with one entry or none,
                // nothing is popped.
                for (int j=1;j<stackCount;j++){
                    supportFragmentManager.popBackStack();
                }

                break;
        }
    }

    @Override
    public void onSelected(String string, int i) {

    }

    /**
     * The positive button opens the login screen through goLogin. The negative handler does
     * nothing, and AlertDialog dismisses the dialog on either button.
     */
    private void showLoginDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示訊息");
        dialog.setMessage("請先登入帳號後即可使用智慧社區服務");
        dialog.setPositiveButton("登入", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLogin();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }

    /**
     * Builds the same title, message and buttons as showLoginDialog, with "登入" also leading to
     * goLogin.
     */
    private void showExitDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示訊息");
        dialog.setMessage("請先登入帳號後即可使用智慧社區服務");
        dialog.setPositiveButton("登入", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLogin();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }


    private Bitmap decodeToBitmap(String setImg) {
        try {
            // Strips a leading PNG data-URI prefix so that only the Base64 payload is decoded. A
            // null input, malformed Base64 or undecodable image bytes all end in a null result
            // instead of an exception.
            setImg = setImg.replace("data:image/png;base64,","");
            byte[] decode = Base64.decode(setImg, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decode, 0, decode.length);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * SET BT ICON COLOR
     */
    public void setBtIconColor(int i){
        // First resets all four bottom buttons, icon and label, to color_ic_f with a MULTIPLY
        // filter, then highlights only the chosen index in bg_btbar. Any index other than 0 to 3
        // leaves all four unhighlighted.
        iv_apa.setColorFilter(ContextCompat.getColor(this, R.color.color_ic_f), android.graphics.PorterDuff.Mode.MULTIPLY);
        tv_apa.setTextColor(ContextCompat.getColor(this, R.color.color_ic_f));

        iv_barcode.setColorFilter(ContextCompat.getColor(this, R.color.color_ic_f), android.graphics.PorterDuff.Mode.MULTIPLY);
        tv_barcode.setTextColor(ContextCompat.getColor(this, R.color.color_ic_f));

        iv_market.setColorFilter(ContextCompat.getColor(this, R.color.color_ic_f), android.graphics.PorterDuff.Mode.MULTIPLY);
        tv_market.setTextColor(ContextCompat.getColor(this, R.color.color_ic_f));

        iv_my.setColorFilter(ContextCompat.getColor(this, R.color.color_ic_f), android.graphics.PorterDuff.Mode.MULTIPLY);
        tv_my.setTextColor(ContextCompat.getColor(this, R.color.color_ic_f));
        switch (i) {
            case 0:
                // Choosing home also rebuilds the top bar, because setTopBar installs a new
                // adapter.
                setTopBar();

                iv_apa.setColorFilter(ContextCompat.getColor(this, R.color.bg_btbar), android.graphics.PorterDuff.Mode.MULTIPLY);
                tv_apa.setTextColor(ContextCompat.getColor(this, R.color.bg_btbar));
                break;
            case 1:
                iv_market.setColorFilter(ContextCompat.getColor(this, R.color.bg_btbar), android.graphics.PorterDuff.Mode.MULTIPLY);
                tv_market.setTextColor(ContextCompat.getColor(this, R.color.bg_btbar));
                break;
            case 2:
                iv_barcode.setColorFilter(ContextCompat.getColor(this, R.color.bg_btbar), android.graphics.PorterDuff.Mode.MULTIPLY);
                tv_barcode.setTextColor(ContextCompat.getColor(this, R.color.bg_btbar));
                break;
            case 3:
                iv_my.setColorFilter(ContextCompat.getColor(this, R.color.bg_btbar), android.graphics.PorterDuff.Mode.MULTIPLY);
                tv_my.setTextColor(ContextCompat.getColor(this, R.color.bg_btbar));
                break;
        }

    }
    public void goHome(){
        setBtIconColor(0);
        FragmentManager childFragmentManager = getSupportFragmentManager();
        int stackCount = childFragmentManager.getBackStackEntryCount();
        // Queues one pop per back stack entry, which empties the stack and shows the fragment that
        // was in the container before the first pushed transaction.
        for (int j=0;j<stackCount;j++){
            childFragmentManager.popBackStack();
        }
    }


    @SuppressLint("ResourceType")
    public void goFunc(String func){
        // "VILLAGE" is accepted but does nothing. "VISITORS" pushes VisitorsFragment onto the back
        // stack, so back returns to the home screen built in setView. Any other value is ignored.
        switch (func){
            case "VILLAGE":

                break;
            case "VISITORS":
                Log.d(TAG,"goFunc:"+ func);
                VisitorsFragment visitorsFragment = new VisitorsFragment();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, visitorsFragment, "VISITORS");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack("VISITORS");
                fragmentTransaction.commit();
                break;
        }

    }

    /**
     * Fetches the store URL off the main thread. Until it succeeds, urlBean is the empty instance
     * created at field init. On any exception or an empty reply it returns "error" and urlBean
     * keeps its earlier value.
     */
    private class GetUrl extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try{
                // Builds the query string for the store URL request, which is appended after "?"
                // to the server's moreAction.do path.
                String filer = "";
                filer = filer + "method=getStoreUrl";
                String address = new ServerAddress().getServer()+"/Wisdomoflife_app_Web/moreAction.do?" + filer;
                URL url = new URL(address);

                // The retry interceptor is built with executionCount 3 and retryInterval 1000.
                // OkHttp's own retry on connection failure is also on, and connecting and reading
                // each time out after 10 seconds.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(1000).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(10, TimeUnit.SECONDS )
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                Log.d("GetUrl", ""+url);
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                // FirebasePerfOkHttpClient.execute runs the call synchronously, which is allowed
                // here off the main thread, and records it for Firebase Performance Monitoring.
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                // Reads and closes the whole body whatever the HTTP status. A body that is not
                // UrlBean JSON makes Gson throw, and the catch returns "error".
                String jsonData = response.body().string();

                Log.d("GetUrl", jsonData);

                Gson gson = new Gson();
                Type listType = new TypeToken<UrlBean>() {}.getType();
                // This assignment happens on the background thread, while the market entries read
                // urlBean on the main thread. Gson returns null for an empty body, which keeps the
                // earlier urlBean.
                UrlBean bean = gson.fromJson(jsonData,listType);
                if (bean == null) {
                    return "error";
                }
                urlBean = bean;

                return "success";
            } catch (Exception ex) {
                ex.printStackTrace();
                return "error";
            }
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }
    /**
     * Returns the MD5 digest of the string's UTF-8 bytes as lowercase hex, two characters per
     * byte, so 32 characters for the 16-byte digest. MD5 and UTF-8 are both required on the Java
     * platform, so the two rethrow branches only wrap checked exceptions. A null input throws
     * NullPointerException.
     */
    public static String conventMD5(String inStr) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
        byte[] byteArray = null;
        try {
            byteArray = inStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        byte[] md5Bytes = md5.digest(byteArray);
        StringBuilder hexValue = new StringBuilder(md5Bytes.length * 2);
        for (byte md5Byte : md5Bytes) {
            // Masking with 0xff turns a signed byte into 0 to 255. For example, -1 becomes 255,
            // giving "ff", and 10 is below 16, so a "0" is added before "a" to give "0a".
            int val = ((int) md5Byte) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();


    }



}
