/*
 * Packs files or folders into zip archives and unpacks update archives, with a shared zipTerminal
 * flag that lets another thread stop a run. zip and zipMult open a ZipOutputStream and hand it to
 * the recursive zipFile, which names each entry by its path relative to a base folder. unZip first
 * sums entry sizes to check free external space, then writes each entry under destdir or, for
 * names starting with sdcard, under Api.SDCARD_PATH, rejecting entries that resolve outside their
 * root and broadcasting progress after each one. zip, zipMult and unZip each reset the flag when
 * they start, so terminal() only affects a run already in progress.
 */
package com.prirotor.shenmo.update;

import android.content.Context;
import android.content.Intent;

import com.prirotor.shenmo.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩与解压Zip文件
 * <br/>
 * 功能: ZipUtils<br>
 */
public class ZipUtils
{
	private Context context;
	/**
	 * Volatile so a terminal() call from another thread is seen by the copy loops, which check it
	 * between buffers and between entries.
	 */
	public volatile boolean zipTerminal = false;
	public ZipUtils(Context context){
		this.context = context;
	}
	
	/**<b>函数:</b> 终止 <br>
	 * <b>功能:</b> 终止<br> */
	public void terminal(){
		zipTerminal = true;
	}
	
	/**<b>函数:</b> 是否终止 <br>
	 * <b>功能:</b> 是否终止<br> */
	public boolean isTerminal(){
		return zipTerminal;
	}
	
	/**<b>函数:</b> zip <br>
	 * <b>参数:</b> source 需要压缩的文件、文件夹<br>
	 * <b>参数:</b> target 压缩后的文件<br>
	 * <b>功能:</b> 文件、文件夹压缩<br>
	 * <b>返回:</b> false 压缩失败<br> */
	public boolean zip(String source, String target)
	{
		zipTerminal = false;
		try
		{
			OutputStream os = new FileOutputStream(target);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			ZipOutputStream zos = new ZipOutputStream(bos);
			File file = new File(source);
			String basePath = null;
			if (file.isDirectory())
			{
				// For a folder the base is the folder itself, so entries are named by its
				// contents; for a single file the base is its parent, so the entry is just the
				// file name.
				basePath = file.getPath();
			}
			else
			{
				basePath = file.getParent();
			}
			zipFile(file, basePath, zos);
			
			// The target is deleted before the streams are closed, and the method still returns
			// true, so only isTerminal tells a stop from success.
			if(zipTerminal){
				File desFile = new File(target);
				if(desFile.exists()){
					desFile.delete();
				}
			}
			
			zos.closeEntry();
			zos.close();
			bos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**<b>函数:</b> zipMult <br>
	 * <b>参数:</b> basePath 文件路径<br>
	 * <b>参数:</b> sourceDir 需要压缩的文件、文件夹<br>
	 * <b>参数:</b> target 压缩后的文件<br>
	 * <b>功能:</b> 多文件压缩<br>
	 * <b>返回:</b> false 压缩失败<br> */
	public boolean zipMult(String basePath,ArrayList<String> sourceDir, String target)
	{
		zipTerminal = false;
		try
		{
			OutputStream os = new FileOutputStream(target);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			ZipOutputStream zos = new ZipOutputStream(bos);
			for (int i = 0,count = sourceDir.size(); i < count; i++)
			{
				File file = new File(sourceDir.get(i));
				if (file.isDirectory())
				{
					// Each path must lie under basePath: the base and one separator are cut off,
					// so base /x and folder /x/y give the entry y/.
					String name = file.getPath().substring(basePath.length() + 1)+"/";
					 ZipEntry ze = new ZipEntry(name);  
					 zos.putNextEntry(ze);  
				}
				zipFile(file, basePath, zos);
				if(zipTerminal){
					break;
				}
			}
			zos.closeEntry();
			zos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// Here the partial archive is removed after the streams are closed; a stopped run still
		// returns true.
		if(zipTerminal){
			File desFile = new File(target);
			if(desFile.exists()){
				desFile.delete();
			}
		}
		return true;
	}

	/**<b>函数:</b> zipFile <br>
	 * <b>参数:</b> source 需要压缩的文件、文件夹<br>
	 * <b>参数:</b> basePath 文件路径<br>
	 * <b>参数:</b> zos 压缩内容<br>
	 * <b>功能:</b> 需要压缩的文件、文件夹<br>
	 * A file that cannot be read, or a folder that cannot be listed, stops the archive with the
	 * error, so no file is left out unnoticed. */
	@SuppressWarnings("resource")
	private void zipFile(File source, String basePath,
			ZipOutputStream zos) throws IOException
	{
		File[] files = null;
		if (source.isDirectory())
		{
			files = source.listFiles();
		}
		else
		{
			files = new File[]
			{ source };
		}

		String pathName;
		byte[] buf = new byte[1024];
		int length = 0;
		try
		{
			for (File file : files)
			{
				if (file.isDirectory())
				{
					// Strips basePath plus one separator, so base /a/b and /a/b/c/d.txt give
					// c/d.txt; the trailing slash marks folder entries, and the recursion keeps
					// the same base.
					pathName = file.getPath().substring(basePath.length() + 1)+"/";
					ZipEntry ze = new ZipEntry(pathName);  
					zos.putNextEntry(ze);  
					zipFile(file, basePath, zos);
				}
				else
				{
					pathName = file.getPath().substring(basePath.length() + 1);
					InputStream is = new FileInputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);
					zos.putNextEntry(new ZipEntry(pathName));
					try
					{
						while ((length = bis.read(buf)) > 0)
						{
							// Checked after each read, so a stop leaves the current entry
							// truncated and then ends the loop over files.
							if(zipTerminal){
								break;
							}
							zos.write(buf, 0, length);
						}
					}
					finally
					{
						// Closing the underlying FileInputStream in finally releases the file even
						// when a write throws.
						is.close();
					}
				}
				if(zipTerminal){
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**<b>函数:</b> unZip <br>
	 * <b>功能:</b> 解压zip <br>
	 * <b>参数:</b> zipfile 需要解压文件<br>
	 * <b>参数:</b> destdir 解压目标<br>
	 * <b>返回:</b> 0 解压成功<br>1. 解压异常<br> 2.压缩文件不存在或为空<br>3.SD卡不足 <br> */
	public byte unZip(String zipfile,String destdir){
		String device_appDocRoot;
		// One trailing slash lets entry names be appended directly.
		if(destdir.endsWith("/")){
			device_appDocRoot = destdir;
		}else{
			device_appDocRoot = destdir+"/";
		}
		String skCard_appDocRoot = Api.SDCARD_PATH+"/"+device_appDocRoot;
		
		byte[] buffer = new byte[1024];   		
		byte result = 0;
		zipTerminal = false;
		ZipFile zipFile = null;
		
		try
		{  
			long totalSize = 0;
			long readFileSize = 0;
			File archive = new File(zipfile);
			// A missing or empty archive returns 2 before the zip is opened.
			if(!archive.exists()|| archive.length()==0){
				return 2;
			}
			
			zipFile = new ZipFile(archive);
			Enumeration<? extends ZipEntry> getsize = zipFile.entries();
			while (getsize.hasMoreElements())
			{// 获取解压内容的总长度
				ZipEntry zipEntry = getsize.nextElement();
				totalSize += zipEntry.getSize();
			}
			
			// Megabytes rounded up with a floor of 2: 5,242,880 bytes gives 5 + 1 = 6, and
			// anything under 1 MB gives 1, raised to 2; space is checked on external storage even
			// for entries bound for destdir.
			int checkSize = (int)(totalSize/1024/1024)+1;
			if(checkSize <= 2){
				checkSize = 2;
			}
			
			boolean isEnough = MemoryStatusUtil.isExternalMemorySizeEnough(checkSize);
			if(!isEnough){
				return 3;
			}
			
			Enumeration<? extends ZipEntry> e = zipFile.entries();    
			while (e.hasMoreElements())  
			{ // 按照内容写至目标目录
				ZipEntry zipEntry = e.nextElement(); 
				String entyFile = zipEntry.getName();
				String entryRoot;
				
				// Only the first sdcard is removed and the rest goes under the card root:
				// sdcard/res/a.png becomes skCard_appDocRoot plus /res/a.png.
				if(entyFile.startsWith("sdcard")){
					entyFile = entyFile.replaceFirst("sdcard", "");
					entyFile = skCard_appDocRoot+entyFile;
					entryRoot = skCard_appDocRoot;
				}else{
					entyFile = device_appDocRoot+entyFile;
					entryRoot = device_appDocRoot;
				}
				
			    File loadFile = new File(entyFile);   
			    // Canonical paths resolve .. and links, so an entry such as ../x that leaves its
			    // root aborts the whole extraction with result 1.
			    if (!isInsideDir(loadFile, entryRoot))
			    {
			    	throw new IOException("zip entry outside target dir: " + zipEntry.getName());
			    }
			    if (zipEntry.isDirectory())
			    {  
			        if (!loadFile.mkdirs()) 
						LogUtil.LogDebug("unzip dir " + entyFile + " fail");
			    }
			    else
			    {  
			        if(!loadFile.getParentFile().exists()){  
			        	if(!loadFile.getParentFile().mkdirs())
							LogUtil.LogDebug("unzip dir " + entyFile + " fail");
			        }
			        
			        if(!loadFile.exists()){
			        	if(!loadFile.createNewFile())
							LogUtil.LogDebug("unzip file " + entyFile + " fail"); 
			        }
			 
			        OutputStream outputStream = new FileOutputStream(loadFile);  
			        
			        InputStream inputStream = zipFile.getInputStream(zipEntry);  
			        
			        int length = 0;
					while ((length = inputStream.read(buffer)) > 0)  
			        {  
						if(zipTerminal){
							break;
						}
			        
						outputStream.write(buffer, 0, length);
			        }  
			          
			        outputStream.flush();
			        outputStream.close();
			        inputStream.close();
			    }  
			    
			    // Progress counts sizes of entries handled so far, folders included: 3 MB of 12 MB
			    // reports 25, and a total of 0 reports 100 instead of dividing by zero.
			    readFileSize += zipEntry.getSize();
			    
				// Sent after every entry, including the last one before a stop; receivers read a
				// SoftwareInfo with the percentage under the software extra.
				Intent intent = new Intent("shenmo.update.data.decompress.patch");
				SoftwareInfo softwareInfo = new SoftwareInfo();
				softwareInfo.setIndex("");
				softwareInfo.setProgressSize(totalSize == 0 ? 100 : (int)(readFileSize*100/totalSize));
				softwareInfo.setInfo("filemember");
				intent.putExtra("software", softwareInfo);
				context.sendBroadcast(intent);

			    if(zipTerminal){
			    	break;
			    }
			}//while
		}//try
		catch (Exception ex)
		{  
			ex.printStackTrace();
			result = 1;
		}
		finally
		{
			try
			{
				if (zipFile != null)
					zipFile.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return result;
	}

	private static boolean isInsideDir(File file, String baseDir) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The added separator keeps a sibling such as /data/app2 from matching base /data/app,
		// while the base itself still counts as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
}
