/*
 * Shows a full-screen viewer for photos whose names start with ShakeCamera in a ShakeCamera
 * folder, one at a time in a WebView. onCreate reads saved settings, builds the views, lists the
 * files with getData and wires up a seek bar and buttons. Every move between photos goes through
 * the seek bar's progress, whose listener copies it into fileInd and calls loadPicture. Delete and
 * rotate change the file on disk and then reload, and each button press first gives feedback
 * through playSound. fileName, fileNum and fileInd are the shared state, and getData rebuilds them
 * together.
 */
package com.dalmeno.shakecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class showPicture extends Activity{
	
	private WebView webView_main;
	private SeekBar seekBar_picture;
	private ImageButton imageButton_previous;
	private ImageButton imageButton_next;
	private ImageButton imageButton_delete;
	private ImageButton imageButton_share;
	private ImageButton imageButton_back;
	private ImageButton imageButton_rotate;
	private AdView adView;
	/**
	 * getPref fills both flags from string preferences, so only the exact text "true", or a
	 * missing value, turns feedback on; playSound reads them on every press.
	 */
	private boolean bSound;
	private boolean bVibrate;
	
	//完整檔名
	private String []fileName;
	//檔案數量
	private int fileNum;
	
	//播放聲音
	private MediaPlayer mpSound=null;
	
	//Shared Preferences 參數
	private static final String PREF = "DALMENO_STABLECAMERA";
	private static final String PREF_RESIND = "STABLECAMERA_RESIND";
	private static final String PREF_FILEDIR = "STABLECAMERA_FILEDIR";
	private static final String PREF_SOUND = "STABLECAMERA_SOUND";
	private static final String PREF_VIBRATE = "STABLECAMERA_VIBRATE";
	/**
	 * Vibration length in milliseconds, passed to Vibrator.vibrate on each button press.
	 */
	private static final int VIBRATE_TIME = 50;
	
	/**
	 * The last HTML page handed to the WebView; loadPicture rebuilds it from scratch on every
	 * call.
	 */
	private String htmlStr;
	
	//資料夾內檔案
	private File []filesData = null;
	//現在讀取的檔案編號
    private int fileInd = 0;
	/**
	 * The directory scanned by getData. createFolder sets it, and getPref calls createFolder, so
	 * it is ready before getData runs in onCreate.
	 */
	private File folder=null;
	
    private Vibrator vibrator; //震動物件實體
	
	//讀取Shared Preferences內容
	private void getPref(){
		//取得使用儲存設定
		SharedPreferences settings = getSharedPreferences(PREF,
				Activity.MODE_PRIVATE);
		// The saved photo index is kept as a string. An empty or missing value means starting at
		// the first photo, and getData later clamps any stored value into the range of photos
		// found.
		String ResIndStr=settings.getString(PREF_RESIND, "");
		
		if("".equals(ResIndStr)){
			fileInd=0;
		}
		else{
			fileInd=Integer.parseInt(ResIndStr);
		}
		
		if(settings.getString(PREF_SOUND, "true").equals("true")){
			bSound=true;
		}
		else{
			bSound=false;
		}
		
		if(settings.getString(PREF_VIBRATE, "true").equals("true")){
			bVibrate=true;
		}
		else{
			bVibrate=false;
		}
		
        createFolder();
	}
	
	private void createFolder(){
        //取得資料夾路徑
	    if((Environment.getExternalStorageDirectory()).exists()){
	    	// When external storage is present, the folder sits directly under its root and is
	    	// created if absent, so listFiles has a directory to read.
	    	folder = new File(Environment.getExternalStorageDirectory(), "ShakeCamera");
	    	if(!folder.exists()){
	    		folder.mkdirs();
	    	}
	    }
	    else{
	    	// Otherwise a relative path is used, resolved against the process working directory.
	    	folder= new File("ShakeCamera");
	    	if(!folder.exists()){
	    		folder.mkdirs();
	    	}
	    }
	}
	
	private void loadPicture(){

		//載入圖片
		if(fileName!=null && fileInd<fileNum){
		webView_main.getSettings().setJavaScriptEnabled(true);
		htmlStr = "<html><center>";
		htmlStr = htmlStr +"<img width=\"80%\" height=\"80%\" " ;
	    htmlStr = htmlStr +" src=\"file://"+ TextUtils.htmlEncode(fileName[fileInd])+"\"/>";
	    htmlStr = htmlStr +"</html>";
	    webView_main.loadDataWithBaseURL("",htmlStr,"text/html","UTF-8","");
	    // Built-in zoom controls, a minimal initial scale and a wide viewport let the user zoom
	    // the 80 percent sized image.
	    webView_main.getSettings().setBuiltInZoomControls(true);
	    webView_main.setInitialScale(1);
		webView_main.setBackgroundColor(0);
		webView_main.setPadding(0, 0, 0, 0);
		webView_main.getSettings().setUseWideViewPort(true);
		}
	}
	
	private void findView(){
		//設定webView_main物件
		webView_main=findViewById(R.id.webView_main);
		
		//設定 seekBar_picture物件
		seekBar_picture=findViewById(R.id.seekBar_picture);
		
		//宣告按鈕物件
		imageButton_previous=findViewById(R.id.imageButton_previous);
		imageButton_next=findViewById(R.id.imageButton_next);
		imageButton_delete=findViewById(R.id.imageButton_deleteFile);
		imageButton_share=findViewById(R.id.imageButton_shareFile);
		imageButton_back=findViewById(R.id.imageButton_back);
		imageButton_rotate=findViewById(R.id.imageButton_rotate);
		
        // 以程式建立廣告
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER); // 設定廣告尺寸
            
        // 取得版面配置檔廣告容器
        LinearLayout layout = findViewById(R.id.AdLayout);
            
        // 加入廣告
        layout.addView(adView);

        // 載入廣告
        adView.loadAd(new AdRequest.Builder().build());
	}
	@Override 
	public void onDestroy() { 
	  // The ad view created in findView is torn down before the activity is destroyed, and the
	  // last sound's player is released.
	  adView.destroy(); 
	  if (mpSound != null) {
	    mpSound.release();
	  }
	  super.onDestroy(); 
	}
	
	
	//讀取資料夾內圖片檔案
	private void getData(){
		//讀取資料夾內檔案
		filesData = folder.listFiles();
		// fileName is sized to every entry in the folder, but only its first fileNum slots are
		// filled with matching files.
		fileNum=0;
		if (filesData != null) {
			
			//宣告 圖片檔案路徑字串陣列
			fileName=new String[filesData.length];
			
			//設定排序方式，讓檔案有序
			Arrays.sort(filesData);
			
			// for each pathname in pathname array
			for (int i=filesData.length-1;i>=0;i--) {
				// Arrays.sort orders Files by pathname, so walking backwards fills fileName in
				// descending name order.
				File file=filesData[i];
				
				//確認不是資料夾
				if ((!file.isDirectory())) {
					//只取 ShakeCamera 開頭的檔案
					if(file.getName().startsWith("ShakeCamera")){
						fileName[fileNum]=file.getAbsolutePath();
						fileNum++;
					}
				}
			}
		}
		
		// With no matching photos the activity closes; finish only schedules that, so the code
		// below still runs.
		if(fileNum==0 || filesData.length==0){
			//沒有檔案時自動退出
			finish();
		}
		
		// Clamps the saved index into range, so a stored 7 with 5 photos becomes 4. With no photos
		// this gives -1, which the next check raises to 0. The seek bar then gets a maximum of
		// fileNum-1 and the clamped position.
		if(fileInd>=fileNum-1){
			fileInd=fileNum-1;
		}
		
		if(fileInd<0){
			fileInd=0;
		}
		
		//設定seekBar_picture範圍
		seekBar_picture.setMax(fileNum-1);
		
		
		//設定seekBar_picture位置
		seekBar_picture.setProgress(fileInd);
	}
	
	///播放聲音
	private void playSound(int resInd){

		// Vibration does not depend on the sound setting; the two flags are checked separately.
		if(bVibrate){
			vibrator.vibrate(VIBRATE_TIME);
		}
		
		// Any player left from an earlier press is stopped and released, so only one sound plays
		// and its resources are freed before a new player is created.
		if(bSound){
			//若已經有播放的聲音，先停止
			if(mpSound!=null){
				mpSound.stop();
				mpSound.release();
				mpSound=null;
			}

			// resInd picks the clip: 1 is R.raw.click, 2 is deleteme, 3 is rotate2, and any other
			// value is cameraclick. Every press in this class passes 1.
			switch(resInd){
			case 1:
				mpSound = MediaPlayer.create(showPicture.this,R.raw.click);
				break;
			case 2:
				mpSound = MediaPlayer.create(showPicture.this,R.raw.deleteme);
				break;
			case 3:
				mpSound = MediaPlayer.create(showPicture.this,R.raw.rotate2);
				break;
			default:
				mpSound = MediaPlayer.create(showPicture.this,R.raw.cameraclick);
				break;
			}
			
			// MediaPlayer.create returns null when the player cannot be prepared, and start is
			// skipped in that case.
			if(mpSound!=null){
				mpSound.start();
			}
			
		}
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		
		//讀取Shared Preferences內容
		getPref();
		
		   //若要設定震動需要定義
	    vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
		
		//隱藏標題
		requestWindowFeature(Window.FEATURE_NO_TITLE);//不顯示程式標題
		// Window features must be requested before setContentView, so these calls come before the
		// layout is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//不顯示系統的標題列
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showpicture);
		
		//設定對應的物件
		findView();
		
		//讀取資料夾圖片
		getData();
		
		//設定seekBar_picture改變時，圖片也改變
		seekBar_picture.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			// Every photo change, whether from dragging or from the buttons' setProgress calls,
			// arrives here. The listener is attached after getData has set the first position, so
			// that position loads no picture; the loadPicture call at the end of onCreate covers
			// it.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
	                   
				fileInd=progress;
				//重新載入圖片
				loadPicture();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		//設定按下前一張按鈕，會顯示前一張圖片
		imageButton_previous.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				//播放音效
				playSound(1);
				// Adding fileNum-1 and taking the remainder steps back with wrap-around: from 0 of
				// 5 photos, (0+4)%5 = 4.
				seekBar_picture.setProgress((seekBar_picture.getProgress()+fileNum-1)%fileNum);
			}
		});
		
		//設定按下下一張按鈕，會顯示下一張圖片
		imageButton_next.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				//播放音效
				playSound(1);
				// Steps forward with wrap-around: from 4 of 5 photos, (4+1)%5 = 0.
				seekBar_picture.setProgress((seekBar_picture.getProgress()+1)%fileNum);
			}
		});
		
		//設定按下刪除按鈕會刪除圖片
		imageButton_delete.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				//播放音效
				playSound(1);
		    	//彈出對話框
		    	//用對話框確認是否要刪除此圖片
				AlertDialog.Builder dialog = new AlertDialog.Builder(showPicture.this);
		        dialog.setMessage(getString(R.string.deleteConfirm));
				
		    	//設定確認按鈕
		        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		// After the file is removed, getData rebuilds the list and clamps fileInd;
		        		// deleting the last of 5 at index 4 leaves index 3. loadPicture is called
		        		// directly because, when the index stays the same, the seek bar gets no
		        		// new progress and its listener does not fire.
		        		if(fileName!=null && fileInd<fileName.length){
		    	            try {
		    	            	//刪除檔案
		    	            	File file = new File(fileName[fileInd]);
		    	            	file.delete();
		    	            	//重新抓取檔案路徑
		    	            	getData();
		    	            	//重新讀入圖片
		    	        		loadPicture();

		    	            } catch (Exception e) {
		    	        		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_file), Toast.LENGTH_SHORT);
		    	        		toast.show();
		    	            }
		        		}
		        		else{
    	            		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_file), Toast.LENGTH_SHORT);
    	            		toast.show();
		        		}
		        	}
		        });
		        
		    	//設定取消按鈕
		        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		//不做任何事情
		            }
		        });
		        dialog.show();
				
			}
		});
		
		//設定分享圖片按鈕
		imageButton_share.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				//播放音效
				playSound(1);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);		
		        sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
		        // The current photo is shared as a file Uri of type image/jpeg through the system
		        // chooser.
		        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName[fileInd])));
		        sendIntent.setType("image/jpeg");
		        startActivity(Intent.createChooser(sendIntent,getString(R.string.share_choose)));
			}
		});
		
		//設定按下將圖片順時鐘旋轉90度按鈕
		imageButton_rotate.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				//播放音效
				playSound(1);
	            // The photo is decoded, turned 90 degrees clockwise and written back over the same
	            // file, so a 640x480 image becomes 480x640. A null bitmap means the file could not
	            // be decoded.
	            File file = new File(fileName[fileInd]);
       		    Bitmap tempBmp=BitmapFactory.decodeFile(file.toString());
       		    
       		    if(tempBmp==null){
	        		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_file), Toast.LENGTH_LONG);
	        		toast.show();
       		    }
       		    else{
       		    
	       		    //建立旋轉角度矩陣
	       		    Matrix matrix = new Matrix();
	       		    //設定旋轉角度
	       		    matrix.postRotate(90);
	       		    //取得旋轉後圖片
	       		    Bitmap bmp2=Bitmap.createBitmap(tempBmp, 0, 0 , tempBmp.getWidth(), tempBmp.getHeight(), matrix, true);
	       		    		
	        		//寫入原檔案
	        		try {
	        		// The stream is closed in finally even when compress fails, and that failure
	        		// reaches the catch below as an exception.
	        		FileOutputStream out = new FileOutputStream(file);
	        		try {
	        		 // compress gives false when the stream takes no bytes, e.g. on a full storage.
	        		 if (!bmp2.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
	        			 throw new IOException("JPEG not written");
	        		 }
	        		 out.flush();
	        		} finally {
	        		 out.close();
	        		}
	        		 // The WebView cache is cleared so that reloading the same file URL shows the
	        		 // rewritten image.
	        		 webView_main.clearCache(true);
	        		 loadPicture();
	        		}
	        		catch(Exception e){
	        			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_file), Toast.LENGTH_LONG);
	        			toast.show();
	        		}
       		    }
			}
		});
		
		//設定按下返回按鈕
		imageButton_back.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				//播放音效
				playSound(1);
				// Back only closes the viewer, after the usual sound and vibration.
				finish();
			}
		});
		//載入圖片
		loadPicture();
	}
	
}
