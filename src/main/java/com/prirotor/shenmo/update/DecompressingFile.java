/*
 * Worker thread that unpacks each downloaded archive in infoList from the update directory into
 * the app's data directory. It reports progress by broadcasting DECOMPRESSDATAACTION with a
 * SoftwareInfo holding index, name and a state string. The code ZipUtils.unZip returns for the
 * last archive tried picks the outcome. Failures show a dialog on the UI thread through
 * MainActivity.context, offering either a fresh thread over the same list or a new VersionCheck.
 * Success deletes the update directory and broadcasts "success".
 */
package com.prirotor.shenmo.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.util.LogUtil;

import java.util.ArrayList;

public class DecompressingFile extends Thread
{
	/**
	 * Used for app info, the update path and broadcasts; dialogs and toasts use
	 * MainActivity.context instead.
	 */
	private Context					context;
	/**
	 * Each entry's name is an archive file name relative to Api.getUpdateDir. The retry dialogs
	 * pass the same list to a new thread.
	 */
	private ArrayList<SoftwareInfo>	infoList;

	public DecompressingFile( ArrayList<SoftwareInfo> list, Context context )
	{
		this.infoList = list;
		this.context = context;
	}

	@Override
	public void run()
	{
		try
		{
			/////////////////////////////////////////////
			// 存储卡判断
			/////////////////////////////////////////////
			if( MemoryStatusUtil.externalMemoryAvailable() == false )
			{
				// Jumps to the catch block, which shows the same retry dialog as an unzip failure.
				throw new Exception();
			}
			// run executes off the main thread, so the toast is posted to the UI thread.
			MainActivity.context.runOnUiThread( new Runnable(){
				public void run()
				{
					Toast.makeText( MainActivity.context,
							"正在解压文件，请勿操作SD卡", Toast.LENGTH_SHORT ).show();
				}
			} );
			/////////////////////////////////////////////
			// 解压后放在指定位置
			/////////////////////////////////////////////
			ApplicationInfo appInfo = context.getApplicationInfo( );
			LogUtil.LogDebug("appInfo.dataDir = " + appInfo.dataDir);
			String datapath = appInfo.dataDir;

			// 解压单个文件，datapath传的是程序的数据存放路径
			ZipUtils ziputil = new ZipUtils( context );
			// Holds the result for the last archive tried. An empty list leaves it at 0, which
			// goes straight to the success branch.
			byte run_flag = 0;
			int size = infoList.size( );
			for( int i = 0; i < size; i++ )
			{
				String zipFile = infoList.get( i ).getName( );
				// The index is 1-based, so the second of three archives reports "2/3" with
				// "start", then "true" or "false".
				updateProgressDecompress( "" + (i + 1) + "/" + size, zipFile, "start" );
				// 此处注意File Separator

				run_flag = ziputil.unZip( Api.getUpdateDir( context ) + zipFile, datapath );
				// The loop stops at the first nonzero code, so later archives are not tried, while
				// archives already extracted stay in place.
				if( run_flag != 0 )// 返回非0代表异常操作，分别有：1解压异
				// 常，2文件不存在，3功能SD卡不足
				{
					updateProgressDecompress( "" + (i + 1) + "/" + size, infoList.get( i ).getName( ), "false" );
					break;
				}
				else
				{
					updateProgressDecompress( "" + (i + 1) + "/" + size, infoList.get( i ).getName( ), "true" );
					try
					{
						// Pauses 100 ms between archives. An interrupt is only printed, and the
						// loop goes on.
						Thread.sleep( 100 );
					}
					catch( InterruptedException e )
					{
						e.printStackTrace( );
					}
				}
			}
			// Any code other than 1, 2 or 3 reaches the final else branch.
			if( run_flag == 1 )// 解压异常判断
			{
				MainActivity.context.runOnUiThread( new Runnable( ){
					public void run()
					{
						AlertDialog.Builder b = new AlertDialog.Builder(
								MainActivity.context ).setTitle( R.string.decompress_title )
								.setMessage( R.string.decompress_msg );
						b.setPositiveButton( R.string.YES, new DialogInterface.OnClickListener( ){
							public void onClick( DialogInterface dialog,
									int whichButton )
							{
								// A retry starts again from the first archive, so archives that
								// already succeeded are unpacked again.
								new DecompressingFile( infoList, MainActivity.context ).start( );
							}
						} ).setNeutralButton( R.string.NO,
								new DialogInterface.OnClickListener( ){
									public void onClick( DialogInterface dialog,
											int whichButton )
									{
										updateProgressDecompress( "", "", "fail" );
									}
								} ).show( );
					}
				} );
			}
			else if( run_flag == 2 )// 解压文件不存在
			{
				MainActivity.context.runOnUiThread( new Runnable( ){
					public void run()
					{
						AlertDialog.Builder b = new AlertDialog.Builder(
								MainActivity.context ).setTitle( R.string.decompress_title )
								.setMessage( "文件不存在，请重新下载！" );
						b.setPositiveButton( R.string.YES, new DialogInterface.OnClickListener( ){
							public void onClick( DialogInterface dialog,
									int whichButton )
							{
								// Clears the whole update folder before checking versions again,
								// so the next download starts from empty.
								deleUpdateFiles( );
								new VersionCheck( MainActivity.context ).startVersionCheck( );
							}
						} ).setNeutralButton( R.string.NO,
								new DialogInterface.OnClickListener( ){
									public void onClick( DialogInterface dialog,
											int whichButton )
									{

										updateProgressDecompress( "", "", "fail" );
									}
								} ).show( );
					}
				} );
			}
			else if( run_flag == 3 )// 功能SD卡不足
			{
				MainActivity.context.runOnUiThread( new Runnable( ){
					@Override
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.context )
								.setTitle( R.string.SDCARD_tips_title )
								.setMessage( "存储空间剩余不足，请及时清理，以保证正常安装补丁" );
						builder.setPositiveButton( R.string.commit,
								new DialogInterface.OnClickListener( ){
									@Override
									public void onClick( DialogInterface dialog,
											int which )
									{

										// This dialog has a single button and sends no "fail"
										// broadcast; it only restarts the version check.
										new VersionCheck( MainActivity.context ).startVersionCheck( );
									}
								} ).show( );
					}
				} );
			}
			else
			{
				// 解压成功 删除升级文件、更新升级操作状态
				deleUpdateFiles( );
				// The folder is deleted before receivers hear "success".
				updateProgressDecompress( "", "", "success" );
			}
		}
		catch( Exception e )
		{
			// Reached both when external storage is missing and on any exception thrown in the
			// loop.
			e.printStackTrace( );

			MainActivity.context.runOnUiThread( new Runnable( ){
				public void run()
				{
					AlertDialog.Builder b = new AlertDialog.Builder(
							MainActivity.context )
							.setTitle( R.string.decompress_title )
							.setMessage( R.string.decompress_msg );
					b.setPositiveButton( R.string.YES, new DialogInterface.OnClickListener( ){
						public void onClick( DialogInterface dialog,
								int whichButton )
						{
							new DecompressingFile( infoList, MainActivity.context ).start( );
						}
					} ).setNeutralButton( R.string.NO,
							new DialogInterface.OnClickListener( ){
								public void onClick( DialogInterface dialog,
										int whichButton )
								{
									updateProgressDecompress( "", "", "fail" );
								}
							} ).show( );
				}
			} );
		}
	}

	/**
	 * 删除升级文件
	 */
	public void deleUpdateFiles( )
	{
		LogUtil.LogVerbose( "deleUpdateFiles= start!" );

		// Removes the whole folder that held the archives, not only the files named in infoList.
		String updatepath = Api.getUpdateDir( context );
		// 删除文件
		FileUtil.delFolder( updatepath );
		LogUtil.LogVerbose( "deleUpdateFiles= end!" );
	}

	/**
	 * 更新UI状态：进度条，失败，成功
	 * 
	 * @param index
	 * @param name
	 * @param info
	 */
	public void updateProgressDecompress( String index, String name,
			String info )
	{
		// Receivers read the "software" extra. The end states "fail" and "success" are sent with
		// an empty index and name.
		Intent intent = new Intent( Api.DECOMPRESSDATAACTION );
		SoftwareInfo simpleInfo = new SoftwareInfo( );
		simpleInfo.setIndex( index );
		simpleInfo.setName( name );
		simpleInfo.setInfo( info );
		// putExtra accepts the object only because SoftwareInfo is Serializable or Parcelable.
		intent.putExtra( "software", simpleInfo );
		context.sendBroadcast( intent );
	}
}
