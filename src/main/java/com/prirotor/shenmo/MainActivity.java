/*
 * Runs the game's launch screen and update flow before handing over to login. onCreate clears
 * caches, loads configs.xml into Configs and Api, plays a short ViewFlipper intro, and registers
 * UpdateReceiver. When the assets check passes, it also starts the notice fetch and the storage
 * and version check. Update progress comes back as broadcasts carrying a SoftwareInfo, which drive
 * the text and progress bars and post arg1 codes to handler (2 SDK init, 4 init failure, 5 login
 * screen, 6 show notice). The static openNoticeState is shared by the notice thread, the receiver,
 * the notice button and startGameActivity. Lifecycle callbacks start or stop LogService and
 * forward to OthersLogin once its INIT_FLAG is set.
 */
package com.prirotor.shenmo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tencent.ysdk.api.YSDKApi;
import com.prirotor.shenmo.log.LogService;
import com.prirotor.shenmo.log.MyLog;
import com.prirotor.shenmo.notifiy.AlarmAction;
import com.prirotor.shenmo.notifiy.AlertService;
import com.prirotor.shenmo.packetExec.HttpConnGame;
import com.prirotor.shenmo.platform.OthersLogin;
import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.Configs;
import com.prirotor.shenmo.update.DownloadApkService;
import com.prirotor.shenmo.update.DownloadDataTask;
import com.prirotor.shenmo.update.DownloadLowResService;
import com.prirotor.shenmo.update.MemoryStatusUtil;
import com.prirotor.shenmo.update.SoftwareInfo;
import com.prirotor.shenmo.update.VersionCheck;
import com.prirotor.shenmo.util.AndroidSaxXml;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;
import com.prirotor.shenmo.util.WordUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.xml.sax.SAXException;

/**
 * Launch activity on top of the Cocos2d-x activity base; most state is static so the static log
 * and config helpers and other classes can reach it.
 */
public class MainActivity extends Cocos2dxActivity 
{
	/**
	 * Set at the start of onCreate; static helpers such as sendFirstStartLog and sendcollectLog
	 * read preferences and device info through it, and a newer instance overwrites it.
	 */
	public static MainActivity context; 
	
	private ImageView checkupdateView;
	
	/**
	 * Decoded in findViews from the SD mirror or the APK asset, and recycled in onDestroy.
	 */
	private Bitmap checkupdateImage;
	
	private ProgressBar checkupdateProgress;
	
	/**
	 * Patch, APK and low-res downloads drive it as a 0..100 value taken from
	 * SoftwareInfo.getProgressSize(), and it is forced to 100 on "success".
	 */
	private ProgressBar downloadProgress;
	
	private TextView textView_filemember;
	
	/**
	 * Cleared when loading() starts and set once the last flipper frame has been posted, not once
	 * it is drawn.
	 */
	public static boolean loanding_finish_flag =false;
	
	private FrameLayout mainView;
	
	/**
	 * Registered in onCreate with the actions added to filter and unregistered in onDestroy.
	 */
	private UpdateReceiver receiver = new UpdateReceiver();
	
	private IntentFilter filter = new IntentFilter();
	
	private TextView updateInfo;
	
	/**
	 * Request code for the memory card settings screen; onActivityResult passes every result to
	 * YSDKApi without checking it.
	 */
	private int REQUST_CODE = 10;
	
	/**
	 * Cleared in onPause, so onResume shows the touch-to-login prompt only on resumes after the
	 * first pause.
	 */
	private boolean isFirstBoot = true;
	
	/**
	 * Set by onResume for SDKs other than ids 0, 8, 11 and 13, and cleared by the main view click
	 * listener.
	 */
	public static boolean toLoginView = false;
	
	/**
	 * Stays null until showNoticeView looks it up; initSdk uses that null to decide whether to
	 * reveal the button or show the init progress.
	 */
	Button login_by_wx_btn;
	
	/**
	 * Looked up and hidden in getNoticeInfoBySendURL, shown by showNoticeView and hidden again by
	 * startGameActivity.
	 */
	private RelativeLayout noticeView;
	
	/**
	 * Holds the intro frames 0, 1 and 2 that loading() steps through.
	 */
	private ViewFlipper viewFlipper;
	
	/************其它全局变量************/
	
	//日志状态
	public static int firstOpen = 1;			 //第一次打开 游戏，请求日志服务器时
	/**
	 * Step codes written as the fourth field of each line built by sendcollectLog.
	 */
	public static int downloadVersion = 2;		 //版本更新时
	public static int openSDK = 3;            	 //SDK登陆开启时
	public static int loginGame = 4;			 //游戏登陆进入游戏时
	public static int exitlogin = 5;			 //退出时
	/**
	 * Holds "index_state" of the last collect log sent without an exception; exits send it back as
	 * the state of the exitlogin step.
	 */
	public static String lastLogState ="";	     //最后日志状态
	/**
	 * sendcollectLog sends only while this is true; sendFirstStartLog clears it when the
	 * first-open log was already sent on an earlier launch.
	 */
	public static boolean isFirstOpenGame = true;//是否第一次打开游戏
    
    //通知界面状态标志
	public static volatile int openNoticeState = 0;      //0未打开 1打开 2显示（等待关闭）   3 加载  
	
	//通知标志
	public static String getNoticeInf="";       //接受通知信息
	
	//手机虚拟按键标志
	public static boolean normal_exit = false;     //正常退出事件为true
	
	public static boolean isloadCLib=false;        //加载完成c++库
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters below: config must be loaded before the first-open log reads channel ids
		// and LOG_SERVICE, views must exist before loading() drives the flipper, and the receiver
		// must be registered before checkMemory starts a VersionCheck that broadcasts.
		super.onCreate(savedInstanceState);

		context = this; 
		
        // Memory is logged before and after the cleanup so both figures can be compared.
        LogUtil.LogDebug("getTotalMemory = "+PhoneInfoUtil.getMemoryTOLAL());
        LogUtil.LogDebug("getAvailMemory = "+PhoneInfoUtil.getMemoryUnUsed(context));
        
		// Reset so an exit log from this launch never carries the state of a previous one.
		lastLogState ="";
		
		//清理缓存 
		clearDate(context);
	    Runtime.getRuntime().gc();           //垃圾内存回收
	    System.gc();
	    MyLog.clearLog();
		//关闭上次日志线程
		LogService.create_flag = false;
		//启动定时任务   
		startAlarm();
		//加载游戏配置
		getPlatformInfo(this,1);
		//初始通知闹钟时间
		AlarmAction.sendEnterFlag(this, getIntent());
		//发送第一次打开游戏日志
        sendFirstStartLog();
        //初始化view
		seletMainView();
		//查找游戏中view
		findViews();
		//loading
		loading();
		//初始化 receiver
		filter.addAction("shenmo.update.data.check");
		// Each action here has its own branch in UpdateReceiver.onReceive.
		filter.addAction("shenmo.update.data.download");
		filter.addAction("shenmo.update.data.downloadapk");
		filter.addAction("shenmo.update.data.downloadLowRes");
		filter.addAction("shenmo.update.data.decompress.patch");
		registerReceiver(receiver, filter);
		// 清除其他应用数据
		PhoneInfoUtil.clearOtherApp(this);
		Runtime.getRuntime().gc();           //垃圾内存回收
		System.gc();
		MyLog.clearLog();
		LogUtil.LogDebug("getTotalMemory1 = "+PhoneInfoUtil.getMemoryTOLAL());
		LogUtil.LogDebug("getAvailMemory1 = "+PhoneInfoUtil.getMemoryUnUsed(context));
	    // A false result means a dialog was shown instead; its OK button later runs the same two
	    // steps.
	    if(checkAssetsIsEmpty(context)){
	    	//获取通知信息
	    	getNoticeInfoBySendURL();
		    //第一次启动刷新
	    	checkMemory();
	    }
	}
	
	/**
	 * Returns false, after showing a blocking dialog, only when this is not a first install, the
	 * stored currentversion outranks the installed versionName and the SD assets folder is
	 * missing. Versions are compared as integers with the dots removed: a stored "1.2.5" is 125
	 * and an installed "1.2.3" is 123, so 125 > 123 counts as a patched install. Any exception,
	 * including a non-numeric version or a missing package, falls through to true.
	 */
	public boolean checkAssetsIsEmpty(Context context){
		
		// Reads 0 when no time has been stored, which counts as a first install below.
		long saveUpdateTime =  PreferenceUtil.getDefaultSharedPreferences(context).getLong("lastupdatetime", 0);
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo=null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
		    long lastUpdateTime = packInfo.lastUpdateTime;
		    //本地保存版本 大于 PackageInfo版本  则认为是更新安装
            String myVersionName  = PreferenceUtil.getDefaultSharedPreferences(context).getString("currentversion", "0").trim();
            
            LogUtil.LogDebug("getVersionInfo() myVersionName = "+myVersionName);
            
            String versionName = PhoneInfoUtil.getVersionName((Activity)context);
            LogUtil.LogDebug("getVersionInfo() mypackinfo = "+versionName.replace(".", ""));
            boolean isFirst=false;
            // Either no stored time or a package update time different from the stored one counts
            // as a first install, which skips the missing-assets check.
            if(saveUpdateTime==0||saveUpdateTime != lastUpdateTime){
            	isFirst=true;
            	LogUtil.LogDebug("首次安装--------------");
            }
            if((Integer.valueOf(myVersionName.replace(".", "")).intValue()>Integer.valueOf(versionName.replace(".", "")).intValue()) && !isFirst){
               String dataDir =context.getApplicationInfo().dataDir;
               String firstLoadingDir = Api.SDCARD_PATH + dataDir + "/assets";
               File f= new File(firstLoadingDir);
               // True only when nothing exists at that path.
               if(!f.exists() && !f.isDirectory()){
            	    
                   LogUtil.LogDebug("是更新的 版本   但是文件被删除 versionName :="+versionName);
                 
                   //上传日志
            	   LogService logService = new LogService();
            	   // Uploads the logs before asking the user, so the state is reported even if the
            	   // app is then closed.
            	   logService.postLog(false);
            	   
            	   
  				   AlertDialog.Builder b = new AlertDialog.Builder(context)
				   .setTitle(R.string.AssetsEmpty)
				   .setMessage(R.string.AssetsEmptyDes);
				   // The dialog cannot be dismissed, so the user must pick continue or quit.
				   b.setCancelable(false);
				   b.setPositiveButton(R.string.commit, new DialogInterface.OnClickListener(){
					  @Override
					  public void onClick(DialogInterface dialog, int whichButton) {
					       LogUtil.LogDebug("onKeyDown to exit");
					       // Storing the installed version makes the comparison above false on the
					       // next launch, then continues as onCreate would have.
					       PreferenceUtil.getDefaultEditor(context).putString("currentversion", versionName).commit();
					       MainActivity.this.getNoticeInfoBySendURL();
					       checkMemory();
					  }
					  }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() 
					  {
						 @Override
						 public void onClick(DialogInterface dialog, int whichButton) 
						 {    
							  // Stops any running APK, low-res or data download before closing the
							  // activity.
							  DownloadApkService.cancelled = true;
							  DownloadLowResService.cancelled = true;
							  if(DownloadDataTask.instance!=null){
								  DownloadDataTask.instance.cancel(false);
							  }
							  MainActivity.this.finish();
						 }}).create().show();
				   // Keeps onCreate from starting the notice and version check while the dialog is
				   // open.
				   return false;
               }
            }
        } catch (Exception e) {
		         e.printStackTrace();
        }
		return true;
	}
	
	 /**
	  * Loads the native game library, preferring a copy downloaded to dataDir/mylibs and falling
	  * back to the packaged "hellocpp" library.
	  */
	 public static void loadCLib(Context context){
			LogUtil.LogDebug("loadCLib");
			String libspath =context.getApplicationInfo().dataDir+"/mylibs/";
			String clientLibPath = libspath + "/libhellocpp.so";
			LogUtil.LogDebug("libspath = "+libspath);
			File file =new File(clientLibPath);
			if(file.exists())
			{
			    System.load(clientLibPath);
			    LogUtil.LogDebug("clientLibPath ok =:"+clientLibPath);
			}
			else
			{
				System.loadLibrary("hellocpp");
			}
			LogUtil.LogDebug("loadCLib ok");
	 }
    //通知界面显示的内容
	public void getNoticeInfoBySendURL()
    {
		noticeView=(RelativeLayout) this.findViewById(R.id.RelativeLayout_notice);
		// Stays hidden until showNoticeView decides to show it.
		noticeView.setVisibility(View.GONE);
		
         // With no notice URL no thread starts and openNoticeState keeps its current value.
         if(Configs.getNoticeurl().length()!=0)
         {
        	 new Thread(new Runnable() {
		        	@Override
		        	public void run() 
		        	{
		        		final List<String> urlList = new ArrayList<String>();
		        		// Each URL in the list is tried in turn until one answers with a 2xx or
		        		// 3xx code up to 302.
		        		String checkupdate_url = Configs.getNoticeurl()+"/shenmo/android/notice/notice.conf";  
		        		urlList.add(checkupdate_url);
		        		// State codes for openNoticeState are 0 closed, 1 to be shown once loaded,
		        		// 2 shown and waiting to be closed, 3 loading or loaded and waiting. This
		        		// thread sets 3 while it loads and 0 when loading fails; the update
		        		// receiver and the notice button move it on, even while it still loads.
		        		openNoticeState = 3;
		        		for (String url :urlList)
		        		{
		    	            HttpURLConnection connect = null;
		    	            try {
		    	            	connect = NetworkUtil.getHttpURLConnection(context, url, false,null);
		    	            	int responsecode = connect.getResponseCode();
		                        if (responsecode >= HttpURLConnection.HTTP_OK && responsecode <= HttpURLConnection.HTTP_MOVED_TEMP) 
		                        {
		                        	// The body is decoded as gb2312 and stored in the static
		                        	// getNoticeInf for showNoticeView.
		                        	getNoticeInf = NetworkUtil.read(connect.getInputStream(),"gb2312").trim();
		                        	connect.disconnect();
		                        	// Parks here until another party moves the state off 3. The
		                        	// receiver sets 1 when a download begins or 0 when no update
		                        	// is needed, so the notice is posted only once the update
		                        	// outcome is known.
		                        	while(openNoticeState == 3)
		                        	{
		                        		System.gc();
		                        		LogUtil.LogDebug("waiting for getNoticeInf!");
		    							try {
		    								Thread.sleep(200);
		    							} catch (InterruptedException e) {
		    								e.printStackTrace();
		    							}
		                        	}
		                        	final Message msg = new Message();
		                            msg.arg1 = 6;
		                            // Handler code 6 makes showNoticeView run on the main thread,
		                            // which shows the notice only if the state is 1 by then.
		                            handler.sendMessage(msg);
		                            // Returning here skips the reset to 0 below, so a loaded
		                            // notice keeps whatever state the others set.
		                            return;
		                        }
		    	            } catch (Exception e) {
		    	            	e.printStackTrace();
		    	            } finally {
		    	            	if (connect != null) {
		    	            		connect.disconnect();
		    	            	}
		    	            }
		        		}
		        		// Reached only when every URL failed, which releases the waits in
		        		// startGameActivity.
		        		openNoticeState = 0;
		            }
		        }).start();
         }
	}
   
   //显示通知
   public void showNoticeView()
   {    
	   // Runs through handler code 6. The text splits on "<;>" into title, message and optional
	   // extras. For "Notice<;>Body<;>x<p>pic.png", the title is "Notice", the message is "Body"
	   // and "pic.png" is loaded as the notice image. Empty text, fewer than two parts or a state
	   // other than 1 set the state back to 0.
	   if(getNoticeInf.length()==0 || openNoticeState!=1)
        {
        	openNoticeState = 0;
        }
        else
        {
        	final String[] spitInfo = getNoticeInf.split("<;>");
        	if(spitInfo.length<=1)
        	{
        		openNoticeState = 0;
        	}
        	else
        	{
        		// State 2 makes startGameActivity wait until the user closes the notice.
        		openNoticeState = 2;
        		final String title = spitInfo[0];
        	    final String msg = spitInfo[1];
        	    noticeView.setVisibility(View.VISIBLE); 
        	    login_by_wx_btn = (Button) findViewById(R.id.login_btn);
        	    // The close button starts hidden; initSdk reveals it later because login_by_wx_btn
        	    // is then non-null.
        	    login_by_wx_btn.setVisibility(View.GONE);
        		login_by_wx_btn.setOnClickListener(new View.OnClickListener() 
        		{
        			@Override
        			public void onClick(View v) 
        			{
        				// Setting 0 here is what lets startGameActivity's second wait loop finish.
        				openNoticeState = 0;
        				noticeView.setVisibility(View.GONE);
        				checkupdateProgress.setVisibility(View.VISIBLE);
        				updateInfo.setVisibility(View.VISIBLE);
        				updateInfo.setText(R.string.init_res);
        			}
        		});
        		TextView msgTextView=(TextView)findViewById(R.id.TextView_noticeMsg);
        		msgTextView.setMovementMethod(new ScrollingMovementMethod());
        		// One WordUtil is reused, first for the message and then for the title.
        		WordUtil wordUtil = new WordUtil();
        		wordUtil.setWordUtil(msg);
        		SpannableString msp = wordUtil.getSpannableStringWord();
        		msgTextView.setText(msp);
        		TextView titleTextView=(TextView)findViewById(R.id.TextView_noticeTitle);
        		wordUtil.setWordUtil(title);
        		SpannableString spantitle = wordUtil.getSpannableStringWord();
        		titleTextView.setText(spantitle);
        		LogUtil.LogDebug("noticeInfo = "+getNoticeInf);
        		LogUtil.LogDebug("spitInfo.length = "+spitInfo.length);
        		// Parts from index 2 on are optional extras; a "<p>" part names an image after the
        		// marker.
        		for(int i=2;i<spitInfo.length;i++)
        		{
        			LogUtil.LogDebug("spitInfo[i].indexOf = "+spitInfo[i].indexOf("<p>"));
        			if(spitInfo[i].indexOf("<p>")!=-1)
        			{
        				final String [] downloadUrls = spitInfo[i].split("<p>");
        				ImageView showNoticeImage = (ImageView) findViewById(R.id.showNoticeImage);
        				LogUtil.LogDebug("downloadUrls[1] = "+downloadUrls[1]);
        				// A null bitmap leaves the image view unchanged.
        				Bitmap  bitmap = PhoneInfoUtil.getImageFormAssetsFile(context,downloadUrls[1],true);
                        if(bitmap!=null)
                        {
                        	LogUtil.LogDebug("downloadUrls[1] = xxxxxxxxxxxxxxxxxxxxxx");
                        	showNoticeImage.setImageBitmap(bitmap);
                        	showNoticeImage.invalidate();
                        }
        			}
        			else if(spitInfo[i].indexOf("<m>")!=-1)
        			{
        				spitInfo[i].split("<m>");
        			}
        		}
        	}
        }
   }
   
	//日志统计
    public static void sendFirstStartLog(){
    	// Sends the first-open log once per channel: the per-channel key is "isSendLog" plus the
    	// channel id, so channel 12 uses "isSendLog12". The plain "isSendLog" key is only read
    	// here.
    	try{
    		   int isSendLog = PreferenceUtil.getDefaultSharedPreferences(context).getInt("isSendLog", 0);
        	   int mainID = PreferenceUtil.getDefaultSharedPreferences(context).getInt("isSendLog"+Configs.getChannelid(), 0);
        	   LogUtil.LogDebug("isSendLog  ="+isSendLog+" mainID="+mainID);
        	   if(isSendLog==0 && mainID==0 && isFirstOpenGame){
        		   LogUtil.LogDebug("sendFirstStartLog");
        		   // The key is written before sending, so a failed send is not retried on the
        		   // next launch.
        		   PreferenceUtil.getDefaultSharedPreferences(context).edit().putInt("isSendLog"+Configs.getChannelid(), 1).commit();	 
        		   sendcollectLog(firstOpen, "");
        	   }else{
        		   // This silences every later sendcollectLog call for the rest of the process.
        		   isFirstOpenGame=false;
        	   }
    	}catch(Exception e){
    		LogUtil.LogDebug(e.getMessage());
    	}

	}
    //日志统计 
    public static void sendcollectLog(final int index,final String state){
    	try{ 	        
    		LogUtil.LogDebug("isFirstOpenGame:=       ---" + (!isFirstOpenGame?" false ":" true"));
    		if(isFirstOpenGame){
    		      LogUtil.LogDebug("isFirstOpenGame:=       ---");
		 		  new Thread(new Runnable() {
	            	   @Override
	            	   public void run() {
	            		   try{
	            			    StringBuffer sb = new StringBuffer();
	                       		sb.append(PhoneInfoUtil.getCurrentTime()).append("|");
	                       		sb.append("new_account_step").append("|");
	                       		sb.append("1001").append("|");
	                       		sb.append(index).append("|");
	                       		sb.append(Configs.getChannelid_sub()).append("|");
	                       		sb.append(PhoneInfoUtil.getIMEICode(context)).append("|");
	                       		sb.append(PhoneInfoUtil.getPhoneModel()).append("|");
	                       		sb.append(PhoneInfoUtil.getWeithAndHeight(context)).append("|");
	                       		sb.append(MemoryStatusUtil.getTotalInternalMemorySize()).append("|");
	                       		sb.append(MemoryStatusUtil.getTotalExternalMemorySize()).append("|");
	                       		sb.append(PhoneInfoUtil.getMemoryTOLAL()).append("|");
	                       		sb.append(PhoneInfoUtil.getCPUModel()).append("|");
	                       		// For update steps the state is "version = n", for example "1.0.3
	                       		// = 1" when a patch download starts.
	                       		sb.append(state);  
	            			    HttpConnGame httpConnGame = new HttpConnGame(Api.LOG_SERVICE, sb.toString());
	                            httpConnGame.sendRequest();
	                            LogUtil.LogDebug("send date :="+sb.toString());
	                            // Updated only if the request returned without throwing.
	                            lastLogState = index+"_"+state;
	            		   }catch(Exception e){
	            			   LogUtil.LogDebug(e.getMessage());
	            		   }
	            		}
		            	   }).start();
    		}
    	}catch(Exception e){
    		LogUtil.LogDebug(e.getMessage());
    	}	
	}
    /**
     * Records the boot time first, then starts AlertService with the boot action.
     */
    public void startAlarm()
	{
		AlarmAction.setLastBootTime(context);
		Intent intent = new Intent(this,AlertService.class);
		intent.setAction("service.action.boot");
		startService(intent);
	}
    
	//初始化SDK
    public void initSdk()
	{
		LogUtil.LogDebug("initSdk ");
		OthersLogin.initSDK(context);
		// The button exists only if the notice was shown, so it is revealed here; otherwise the
		// init progress and text are shown.
		if(login_by_wx_btn != null)
		{
		    login_by_wx_btn.setVisibility(View.VISIBLE);
		    downloadProgress.setVisibility(View.GONE);
		    updateInfo.setVisibility(View.GONE);
	    }
		else
		{
			checkupdateProgress.setVisibility(View.VISIBLE);
		    updateInfo.setText(R.string.init_res);
		}
	}
    
    //获取平台相关信息
    public static void getPlatformInfo(Context activity,int flag){
       LogUtil.LogDebug("getPlatformInfo flag = "+flag);
       AssetManager am = activity.getAssets();
	   String dataDir =activity.getApplicationInfo().dataDir;
	   // The app's own data folder, which other apps cannot write (a patch's "assets/" entries
	   // land there).
	   String firstLoadingDir = dataDir + "/assets/";
	   long saveUpdateTime =  PreferenceUtil.getDefaultSharedPreferences(activity).getLong("lastupdatetime", 0);

	   
	   //获取包名
	   PackageManager packageManager = activity.getPackageManager();
	   PackageInfo packInfo=null;
	   // Stays 0 if the package lookup fails.
	   long lastUpdateTime = 0;
	   try {
			packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        	lastUpdateTime = packInfo.lastUpdateTime; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		// After a fresh install or an APK replacement, the configs.xml in the data folder is
		// deleted. The one bundled in the APK is then read instead of a stale copy.
		if(saveUpdateTime==0 || saveUpdateTime != lastUpdateTime){
			   File f= new File(firstLoadingDir+"configs.xml");
			   if(f.exists()){
				   f.delete();
			   }
		}
		
	   try{
		    InputStream is;
		    String configsPath = firstLoadingDir+"configs.xml";
	        //读取配置文件
		    File file = new File(configsPath);
		    // A configs.xml in the data folder takes precedence over the one packaged in the APK assets.
		    if(file.exists()){
		      is = new FileInputStream(file);
		    }else{
		      //从apk 加载配置文件
		      is = am.open("configs.xml");   
		    }
			//设置平台参数
			AndroidSaxXml.readXML(is);
			//本地版本设置
			String releaseStr = PreferenceUtil.getDefaultSharedPreferences(activity).getString("releaseversion", "0").trim();
			if(!"0".equals(releaseStr)){
			    Configs.setReleaseVersion(Integer.parseInt(releaseStr));
			}
			is.close();
		    }catch (IOException e) {
			     e.printStackTrace();
		   } catch (SAXException e) {
			   e.printStackTrace();
		   }catch(Exception e){
			   e.printStackTrace();
		   }
		   Api.UPDATE_SERVICE = Configs.getUpdateURL();
		   Api.UPDATE_SERVICE2 = Configs.getUpdateURL2();
		   Api.LOG_SERVICE	 = Configs.getLogURL();		
		   // The SD-card mirror of the data folder is created up front, since the assets check,
		   // findViews and downloads all build paths under it.
		   File getDataRoot = new File(Api.SDCARD_PATH + activity.getApplicationInfo().dataDir);
		   if(!getDataRoot.exists()){
			   getDataRoot.mkdirs();
		   }
    }
    /**
     * Builds the launch screen as a full-screen FrameLayout holding the loading layout;
     * startGameActivity later replaces it with the login layout.
     */
    public void seletMainView(){
    	mainView = new FrameLayout(this);
    	mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    										   
    	// 将loading View添加到容器中
    	
    	View loading = LayoutInflater.from(this).inflate(R.layout.loading, null);
    	mainView.addView(loading,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        setContentView(mainView);
    	// Non-clickable until onPause enables clicks for SDKs that need a tap to log in.
    	mainView.setClickable(false);
    }
    
    public void findViews(){
		
		viewFlipper=(ViewFlipper)findViewById(R.id.ViewFlipper);
		viewFlipper.setInAnimation(this, R.anim.alphain);
		viewFlipper.setOutAnimation(this, R.anim.alphaout);
		// Frame 0 is the one with the toppic image that findViews sets up.
		viewFlipper.setDisplayedChild(0);
		
		checkupdateView = (ImageView)findViewById(R.id.checkupdatImageView);
		
		String dataDir =context.getApplicationInfo().dataDir;
		// A toppic.jpg in the SD mirror takes precedence over the one bundled in the APK.
		String firstLoadingDir = Api.SDCARD_PATH + dataDir + "/assets/";
		try {
			String imagePath = firstLoadingDir+"toppic.jpg";
			File file = new File(imagePath);
			if(file.exists()){
			    checkupdateImage = BitmapFactory.decodeFile(imagePath);
			}
			else{
			    InputStream in = getResources().getAssets().open("toppic.jpg");
			    checkupdateImage = BitmapFactory.decodeStream(in);
			    in.close();
			}
			checkupdateView.setImageBitmap(checkupdateImage);
			} catch (IOException e) {
				LogUtil.LogDebug("error when set toppic.jpg");
				LogUtil.LogDebug(e.getMessage());
			}
		
		checkupdateProgress = (ProgressBar)findViewById(R.id.progressBar_updatecheck);
		downloadProgress = (ProgressBar)findViewById(R.id.progressBar_download);
		updateInfo = (TextView)findViewById(R.id.textView_updateinfo);
		updateInfo.setTextColor(Color.CYAN);
		textView_filemember = (TextView)findViewById(R.id.textView_filemember);
		textView_filemember.setTextColor(Color.BLACK);
     

    }
  
    /**
     * Plays the intro off the main thread: frame 0 for 0.5 s, frame 1 for 2 s, frame 0 for 2 s,
     * then frame 2 without animation, about 4.5 s in all. Each view change is posted to handler,
     * since views may only be touched on the main thread.
     */
    public void loading(){
    	new Thread(new Runnable() {   
    	        @Override
    	        public void run() {
    		        loanding_finish_flag = false;
    		        try{
    		        	Thread.sleep(500);
    		        }catch(InterruptedException e){
    		        	e.printStackTrace();
    		        }
    		        
    		        handler.post(new Runnable() {
    				  @Override
    				  public void run() {
    					  viewFlipper.setDisplayedChild(1);
    				  }
    			    });   
    		        try{
    		        	Thread.sleep(2000);
    		        }catch(InterruptedException e){
    		        	e.printStackTrace();
    		        }
    		        handler.post(new Runnable() {
    				  @Override
    				  public void run() {
    					  viewFlipper.setDisplayedChild(0);
    				  }
    			    }); 
    		        try{
    		        	Thread.sleep(2000);
    		        }catch(InterruptedException e){
    		        	e.printStackTrace();
    		        }
    		        handler.post(new Runnable() {
    				  @Override
    				  public void run() {
    					  // Animations are removed so the last frame appears at once.
    					  viewFlipper.setInAnimation(null);
    		    		  viewFlipper.setOutAnimation(null);
    					  viewFlipper.setDisplayedChild(2);
    				  }
    			    });
    			    loanding_finish_flag = true;
    		   }
    	 }).start();    
     }
    
     /**
      * Runs NetworkUtil.awokeNetwork against the update URL on a new thread rather than the main
      * thread.
      */
     public void awokeNetwork(){
    	new Thread(new Runnable() {   
       	        @Override
       	        public void run() {
    		   	     NetworkUtil.awokeNetwork(Api.UPDATE_SERVICE,context);
       	        }
           }).start();    
      }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// YSDK login results can arrive as a new intent to this activity.
		YSDKApi.handleIntent(intent);
	}
    
    // 版本升级入口
    public void checkMemory(){ 
    	 
    	  LogUtil.LogDebug("SDCARD_PATH = "+Api.SDCARD_PATH);
    	  
    	  // Api.MEMORY_MINSIZE is the free-space threshold for both storage checks.
    	  if(!MemoryStatusUtil.isInternalSizeEnough(Api.MEMORY_MINSIZE)){
    		
    		    AlertDialog.Builder b =new AlertDialog.Builder(context)
				.setTitle(R.string.SDCARD_tips_title)
				.setMessage(R.string.SDCARD_tips2);
				b.setPositiveButton(
		   		R.string.commit,
		   		new DialogInterface.OnClickListener() {
		   			@Override
		   			public void onClick(DialogInterface dialog, int whichButton) {
		   				// The warning does not block the update: OK still starts the version
		   				// check.
		   				new VersionCheck(context).startVersionCheck();
		   			}
		   		}
		   		);
				b.show();
		
    	   } else if(!MemoryStatusUtil.externalMemoryAvailable()){
    		
    	    	    AlertDialog.Builder b =new AlertDialog.Builder(context)
    			    .setTitle(R.string.error_tips)
    	    		.setMessage(R.string.SDCARD_tips3);
    				b.setPositiveButton(
    		   		R.string.quitTitle,
    		   		new DialogInterface.OnClickListener() {
    		   			@Override
    		   			public void onClick(DialogInterface dialog, int whichButton) {
    		   				// normal_exit marks the finish as a user exit.
    		   				MainActivity.normal_exit=true;
    		   				MainActivity.this.finish();
    		   			}
    		   		}
    		   		).show();
    	    	
         } else if(MemoryStatusUtil.externalMemoryAvailable()){
    		 
    		 if(!MemoryStatusUtil.isExternalMemorySizeEnough(Api.MEMORY_MINSIZE)){
        		
	    		    AlertDialog.Builder b =new AlertDialog.Builder(context)
				   	.setTitle(R.string.SDCARD_tips_title)
				   	.setMessage(R.string.SDCARD_tips);
					b.setPositiveButton(
					R.string.commit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							new VersionCheck(context).startVersionCheck();
						}
					}
					);
					b.show();
				} else{
				   new VersionCheck(context).startVersionCheck();
				}
    	}else {
    		
    		AlertDialog.Builder b =new AlertDialog.Builder(context)
	    	.setTitle(R.string.update_title)
		   	.setMessage(R.string.SDCARD_error);
			b.setPositiveButton(
			R.string.setSDCARD,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					MainActivity.this.startActivityForResult(new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS),REQUST_CODE); 
				}
			}
			).setNeutralButton(
			R.string.quitTitle,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					MainActivity.normal_exit=true;
					MainActivity.this.finish();
				}
			}
			).show();
			
    		
    	}
    	
    }
    
    /**
     * Lets one tap on the launch screen clear toLoginView, but only while no login has happened
     * and the notice is closed; the view then stops taking clicks.
     */
    public void setMainViewClickedListen()
    {
    	mainView.setOnClickListener(new View.OnClickListener() 
  	    {
  		    @Override
  		    public void onClick(View arg0) 
  		    {
				if(MainActivity.toLoginView && !OthersLogin.isLogined && openNoticeState==0)
				{
					MainActivity.toLoginView =false;
					mainView.setClickable(false);
				}
  		    }
  	    });
    }

    @Override
	protected void onRestart() {
		super.onRestart();
		// INIT_FLAG guards every lifecycle call to OthersLogin, since the SDK is set up only after
		// the update check.
		if(OthersLogin.INIT_FLAG)
		{
			OthersLogin.onRestart(context);		
		}
	}

	@Override
	protected void onResume() {
		LogUtil.LogDebug("MainActivity onResume and TaskID is " + getTaskId());
		// Shows a toast when there is no active network but does not stop the launch.
		ConnectivityManager con=(ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
		 NetworkInfo networkinfo=con.getActiveNetworkInfo();
		 if(networkinfo == null || !networkinfo.isAvailable()){
		 Toast.makeText(this, "请检查网络再重试！", Toast.LENGTH_LONG).show();
		 }
	    LogUtil.LogDebug("Main OnResume");
		
		// Resuming after the first pause with an initialised SDK other than ids 0, 8, 11 and 13
		// asks the user to tap to log in.
		if(!isFirstBoot
		   &&Configs.getSdkid()!=0&&Configs.getSdkid()!=8
		   &&Configs.getSdkid()!=11&&Configs.getSdkid()!=13
		   &&OthersLogin.INIT_FLAG){
				updateInfo.setText(getString(R.string.touchToLogin));
				toLoginView = true;
		}
		
		// LogService is started on every resume and stopped on every pause.
		startLogService();
		super.onResume();
		if(OthersLogin.INIT_FLAG)
		{
		    OthersLogin.onResume(context);		
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(OthersLogin.INIT_FLAG)
		{
		    OthersLogin.onStop(context);		
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		LogUtil.LogDebug("Main OnPause");
		
		isFirstBoot =false;
		
		// The same SDK ids as in onResume enable the main view tap that onResume's prompt asks
		// for.
		if(Configs.getSdkid()!=0&&Configs.getSdkid()!=8
		  &&Configs.getSdkid()!=11&&Configs.getSdkid()!=13
		  &&OthersLogin.INIT_FLAG){	
		    mainView.setClickable(true);
		    setMainViewClickedListen();
		}

		
		// destroy_flag is cleared before stopping the service both here and in onDestroy.
		LogService.destroy_flag = false;
		stopLogService();
		super.onPause();
		if(OthersLogin.INIT_FLAG)
		{
		    OthersLogin.onPause(context);		
		}
	}
   
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//取消广播器
		unregisterReceiver(receiver);
		//清除view
		mainView.removeAllViews();
		viewFlipper.removeAllViews();
		// Freeing the bitmap here releases its pixel memory as soon as the activity is destroyed.
		if(checkupdateImage!=null&&!checkupdateImage.isRecycled()){
			checkupdateImage.recycle();
		}
		//关闭日志
		LogUtil.LogDebug("Main OnDestory");
		LogService.destroy_flag = false;
		stopLogService();
		if(OthersLogin.INIT_FLAG)
		{
		    OthersLogin.onDestroy(context);		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.LogDebug("requestCode= "+requestCode);
		LogUtil.LogDebug("resultCode="+resultCode);
		// Every result, including REQUST_CODE, goes only to YSDKApi.
		YSDKApi.onActivityResult(requestCode, resultCode, data);
	}
	
	// 消息响应指令
	public Handler handler = new Handler()
	{
		@Override
	    public void handleMessage(Message msg) 
		{
			switch(msg.arg1)
			{
			   case 2: //初始化SDK
					initSdk();
					break;
			  case 4: //初始化失败
					AlertDialog.Builder initFailDialog =new AlertDialog.Builder(context);
					// The title comes from the YSDK library's own resources.
					initFailDialog.setTitle(com.tencent.ysdk.library.R.string.app_name).setMessage(R.string.init_fail)
					.setNegativeButton(R.string.quitTitle, new DialogInterface.OnClickListener() 
					 {
						 @Override
						 public void onClick(DialogInterface arg0, int arg1) 
						 {
							 normal_exit=true;
							 finish();
						 }
					}); 
					initFailDialog.show();
					break;
			  case 5: //启动游戏
					startGameActivity();
					break;	
			  case 6: //显示通知
				    showNoticeView();
			        break;
			}
		    super.handleMessage(msg);
		}
	};
	
	/**
	 * Waits off the main thread for the notice, then on the main thread swaps in the login layout
	 * and starts the login. The first loop is bounded; the second waits with no limit while the
	 * notice is shown, until its close button sets 0.
	 */
	public void startGameActivity(){
		new Thread(new Runnable() {
				@Override
				public void run() 
				{
					int waitTime=0;
					// Gives the notice fetch at most 10 polls of 200 ms, about 2 s, while it is
					// still loading or parked waiting (3), or to be shown once loaded (1). After
					// that the login screen is entered whether or not the notice arrived.
					while((openNoticeState==1||openNoticeState==3) && waitTime < 10)
					{
						waitTime++;
						System.gc();
						LogUtil.LogDebug("waiting for getNoticeInf!");
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// This counter has no limit in the loop below.
					waitTime=0;
					while(openNoticeState == 2)
					{
						waitTime++;
						System.gc();
						LogUtil.LogDebug("waiting for close Notice!");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					System.gc();
			   	    MyLog.clearLog();
			        handler.post(new Runnable() {
			        @Override
			        public void run() {	 
			           //隐藏checkupdateView
			        	noticeView.setVisibility(View.GONE);
		                checkupdateProgress.setVisibility(View.GONE);
		                //设置更新信息
		                updateInfo.setText(R.string.init_success);	
		                //显示 游戏界面  布局
		                if("1030".equals(Configs.getChannelid_sub())){
		           	    	 // Sub channel "1030" uses its own login layout; setContentView
		           	    	 // detaches the launch views found earlier.
		           	    	 context.setContentView(R.layout.activity_login_2);
		                }else{
		           		     context.setContentView(R.layout.activity_login);
		                }
          	    		// Listeners are set before login so no login callback is missed.
          	    		OthersLogin.initListener(context);
          	    		OthersLogin.login(context); 
			        }
			 	 });
			   }
		 }).start();
	}
	
	//--------------------------更新广播类---------------------------------//
	class UpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			//版本更新监测
			if(intent.getAction().equals("shenmo.update.data.check")){
				LogUtil.LogDebug("检查更新。。。");
				SoftwareInfo simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				String info = simpleInfo.getInfo();
				// The info text is compared with string resources, so the wording in VersionCheck
				// and in these resources must match exactly.
				if(info.equals(getString(R.string.checkUpdateVersion_fail))){
					updateInfo.setText(getString(R.string.checkUpdate_fail));
					checkupdateProgress.setVisibility(View.GONE);
					AlertDialog.Builder b = new AlertDialog.Builder(context)
					.setTitle(R.string.checkingUpdate)
					.setMessage(R.string.checkUpdate_title);
			    	b.setCancelable(false);
					b.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	      updateInfo.setText(getString(R.string.checkingUpdate));
					    	      checkupdateProgress.setVisibility(View.VISIBLE);
					    	      // Retrying starts a new VersionCheck, whose broadcasts come back
					    	      // here.
					    	      new VersionCheck(MainActivity.context).startVersionCheck();
					    }
					}).setNeutralButton(
					R.string.NO,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							sendcollectLog(exitlogin,lastLogState);
							MainActivity.this.finish();
						}
					}
					).show();
				}else if(info.equals(getString(R.string.alreadyNew))){
				    //记录日志 版本
					sendcollectLog(downloadVersion,PhoneInfoUtil.getVersionName(context) + " = " + 0);
					//不需要更新 进入游戏
					updateInfo.setText(getString(R.string.alreadyNew));
					checkupdateProgress.setVisibility(View.GONE);
					final Message msg = new Message();
			        msg.arg1 = 2;
			        handler.sendMessage(msg);
			        openNoticeState =0;
					
	            }else if(info.equals(getString(R.string.start_downUpdate))){
	            	//开始下载补丁
					updateInfo.setText(info);
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
					//记录日志 版本
					sendcollectLog(downloadVersion,PhoneInfoUtil.getVersionName(context) + " = " + 1);
					// Moving 3 to 1 lets the notice appear while the patch downloads; other states
					// are kept.
					if(openNoticeState==3)
					{
						openNoticeState = 1;
					}
				}else if(info.equals(getString(R.string.start_downAPK))){
					updateInfo.setText(info);
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
					//公告界面要等待，若还在加载，修改状态为1
					if(openNoticeState==3)
					{
						openNoticeState = 1;
					}
				}else if(info.equals("下载极速版资源")){
					updateInfo.setText(info);
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
				}else if(info.equals(getString(R.string.cancel_downAPK))){
					//不去下载APK   进入游戏
					checkupdateProgress.setVisibility(View.GONE);
					final Message msg = new Message();
			        msg.arg1 = 2;
			        handler.sendMessage(msg);
                }else if(info.equals("退出游戏")){
                	MainActivity.this.finish();
                }else if(info.equals("取消补丁更新")){
                	checkupdateProgress.setVisibility(View.GONE);
					final Message msg = new Message();
			        msg.arg1 = 2;
			        handler.sendMessage(msg);
                }else if(info.equals(getString(R.string.cancel_installAPK))){
                	finish();
                }
			}else if(intent.getAction().equals("shenmo.update.data.downloadapk")){
				
				LogUtil.LogDebug("down apk");
				SoftwareInfo simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				// APK success fills the bar and waits; the receiver starts no further step here.
				if(simpleInfo.getInfo().equals("success")){
				   updateInfo.setText(getString(R.string.downAPK_finish));
				   downloadProgress.setProgress(100);
				   downloadProgress.setVisibility(View.VISIBLE);
				   checkupdateProgress.setVisibility(View.GONE);
				}else if(simpleInfo.getInfo().equals("fail")){
					updateInfo.setText(getString(R.string.downAPK_error));
					finish();
				}else{ 
					LogUtil.LogDebug("simpleInfo.getProgressSize() "+simpleInfo.getProgressSize());
				    downloadProgress.setProgress(simpleInfo.getProgressSize());    
			        // For index 1, name "a.apk" and progress 40 the text reads downing_newVersion
			        // + "1:a.apk.." + finished + "40%".
			        updateInfo.setText(getString(R.string.downing_newVersion)+simpleInfo.getIndex()+":"+simpleInfo.getName()+".."+getString(R.string.finished)+simpleInfo.getProgressSize()+"%");
				}
			    
			}else if(intent.getAction().equals("shenmo.update.data.downloadLowRes")){
				
				LogUtil.LogDebug("down lowRes");
				SoftwareInfo simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				if(simpleInfo.getInfo().equals("success")){
				   updateInfo.setText(getString(R.string.downAPK_finish));
				   downloadProgress.setProgress(100);
				   downloadProgress.setVisibility(View.VISIBLE);
				   checkupdateProgress.setVisibility(View.GONE);
				}else if(simpleInfo.getInfo().equals("fail")){
					updateInfo.setText(getString(R.string.downAPK_error));
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.GONE);
				}else{ 
					LogUtil.LogDebug("simpleInfo.getProgressSize() "+simpleInfo.getProgressSize());
				    downloadProgress.setProgress(simpleInfo.getProgressSize());    
			        updateInfo.setText("正在下载极速版资源"+simpleInfo.getIndex()+":"+simpleInfo.getName()+".."+getString(R.string.finished)+simpleInfo.getProgressSize()+"%");
				}
			    
			}else if(intent.getAction().equals("shenmo.update.data.download")){
				SoftwareInfo simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				// Patch success only reports; the next step follows the decompress broadcasts.
				if(simpleInfo.getInfo().equals("success")){
	               updateInfo.setText(getString(R.string.down_patch_finish));
				   downloadProgress.setProgress(100);
			       downloadProgress.setVisibility(View.VISIBLE);
			       checkupdateProgress.setVisibility(View.GONE);
				   //记录日志 正在解压版本
				   sendcollectLog(downloadVersion,PhoneInfoUtil.getVersionName(context) + " = " + 2);
				}else if(simpleInfo.getInfo().equals("fail")){
					updateInfo.setText(getString(R.string.down_patch_error));
					finish();
				}else {
					downloadProgress.setProgress(simpleInfo.getProgressSize());
					updateInfo.setText(getString(R.string.downing_patch)+simpleInfo.getIndex()+":"+simpleInfo.getName());
				}
			}else if(intent.getAction().equals("shenmo.update.data.decompress.patch"))
		    {
				SoftwareInfo simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				if(simpleInfo.getInfo().equals("success")){
		            updateInfo.setText(getString(R.string.decompress_finish));
		            checkupdateProgress.setVisibility(View.GONE);
			        // Status 1 marks the platform release as "2" and checks again; status 2
			        // promotes tempversion to currentversion, unless it is "0", and initialises
			        // the SDK. Other statuses take no further step.
			        if(VersionCheck.CURRENT_STATUS == 1){
			        	 PreferenceUtil.getDefaultEditor(context).putString("releaseversion","2").commit();
				         Configs.setReleaseVersion(2);
			        	 checkMemory();//平台更新不用判断版本更新
			        }else if(VersionCheck.CURRENT_STATUS == 2){
					     String tempversion = PreferenceUtil.getDefaultSharedPreferences(context).getString("tempversion", "0").trim();
					     if(!tempversion.equals("0")){
					    	PreferenceUtil.getDefaultEditor(context).putString("currentversion", tempversion).commit();
					     }
					     final Message msg = new Message();
				         msg.arg1 = 2;
				         handler.sendMessage(msg);
				         //记录日志 版本
				         sendcollectLog(downloadVersion,tempversion + " = " + 3);
			        }
		        }else if(simpleInfo.getInfo().equals("fail")){  
		        	updateInfo.setText(getString(R.string.decompress_fail));
		        	finish();
		        }else if(simpleInfo.getInfo().equals("start")){ 
		        	updateInfo.setText(getString(R.string.decompressing)+simpleInfo.getIndex()+":"+simpleInfo.getName());
		            downloadProgress.setProgress(0);
		        }else if(simpleInfo.getInfo().equals("true")){ 
		        	updateInfo.setText(getString(R.string.decompress_file)+simpleInfo.getIndex()+":"+simpleInfo.getName()+getString(R.string.success));
		        }else if(simpleInfo.getInfo().equals("false")){
		        	updateInfo.setText(getString(R.string.decompress_file)+simpleInfo.getIndex()+":"+simpleInfo.getName()+getString(R.string.fail));
		        }else if(simpleInfo.getInfo().equals("filemember")){
		        	downloadProgress.setProgress(simpleInfo.getProgressSize());
		        }
		    }
			
		}
    }
	
	/**
	 * Clears create_flag before starting, the same reset onCreate does.
	 */
	public void startLogService(){
		LogUtil.LogDebug("startLogService ");
		LogService.create_flag = false;
		Intent i = new Intent();
		i.setClass(context, LogService.class);
		startService(i);
	}
	
	public void stopLogService(){
		LogUtil.LogDebug("stopLogService ");
		Intent i = new Intent();
		i.setClass(context, LogService.class);
		stopService(i);
	}
	
	/**
	 * Starts LogService without touching create_flag.
	 */
	public void postLog(){
		Intent i = new Intent();
		i.setClass(context, LogService.class);
		startService(i);
	}
	
	//游戏加载资源时盖在游戏界面上的全屏loading
	private View fullLoadingView;
	
	/**
	 * Lays the full-screen overlay over the current content once; while it is shown, later calls
	 * do nothing.
	 */
	public void showLoadingView(String msg){
		if(fullLoadingView == null){
			fullLoadingView = LayoutInflater.from(this).inflate(R.layout.fullloading, null);
			addContentView(fullLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Clearing the field lets the next showLoadingView inflate a fresh overlay.
	 */
	public void closeLoadingView(){
		if(fullLoadingView != null){
			((ViewGroup)fullLoadingView.getParent()).removeView(fullLoadingView);
			fullLoadingView = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 监听手机返回键
		// Back asks for confirmation; volume keys move the music stream one step with the system
		// volume UI. True consumes the key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder b = new AlertDialog.Builder(this)
				   .setTitle(R.string.quitTitle)
				   .setMessage(R.string.quitMsg);
			       b.setCancelable(false);
				   b.setPositiveButton(R.string.commit, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {

					       //记录日志 版本
						   sendcollectLog(exitlogin,lastLogState);
						   LogUtil.LogDebug("onKeyDown to exit");
						   // Stops the downloads first so nothing keeps writing after the activity
						   // closes.
						   DownloadApkService.cancelled = true;
						   DownloadLowResService.cancelled = true;
						   if(DownloadDataTask.instance!=null){
							   DownloadDataTask.instance.cancel(false);
						   }
						   
						   if(MainActivity.context!=null){
						       MainActivity.context.finish();
						   }
						   normal_exit = true;
						   MainActivity.this.finish();
					  }
					  }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {

					}}).create().show();
			return true;
		} else {
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int currentVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume + 1, AudioManager.FLAG_SHOW_UI);
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int currentVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume - 1, AudioManager.FLAG_SHOW_UI);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** * * * 清除WebView缓存 **/ 
	private void clearDate(Context context)
	{//清理Webview导致的缓存文件！！！！////////////////// 
		 clearCacheFolder(context.getCacheDir(), System.currentTimeMillis()); 
		 context.deleteDatabase("webview.db");  
		 context.deleteDatabase("webviewCache.db");
		 ////////// 
		 clearCacheFolder(context.getCacheDir(), System.currentTimeMillis()); 
		 context.deleteDatabase("webview.db"); 
		 context.deleteDatabase("webviewCache.db"); 
	}
	 /** * * 递归删除 文件/文件夹 *     * * @param dir 缓存目录 */ 
	private int clearCacheFolder(File dir, long modifiedBefore)
	{ int deletedFiles = 0; 
	  if (dir!= null && dir.isDirectory())
	  { 
		  try { 
			     for (File child :dir.listFiles()) 
			     {  
		             if (child.isDirectory())
		             {   deletedFiles += clearCacheFolder(child, modifiedBefore); 
		             } 
		             if (child.lastModified() < modifiedBefore)
		             {   
		            	 if (child.delete())
		            	 {    
		            		 deletedFiles++; 
		            	 }  
		             }         
	         }         
	        return deletedFiles;     
	      } catch(Exception e)
	      {e.printStackTrace();} 
	  } 
	  return deletedFiles; 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape is requested again after any configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		LogUtil.LogDebug("MainActivity onConfigurationChanged");
	}
}
