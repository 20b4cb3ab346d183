/*
 * Captures the device's current logcat buffer as text for upload and then clears that buffer.
 */
package com.prirotor.shenmo.log;

import com.prirotor.shenmo.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MyLog{
	public static String getLog() {
		LogUtil.LogDebug("--------getLog start--------");
    	try {
			// With -d logcat dumps the buffer and exits, so the read loop ends instead of
			// following the log.
			String[] cmd = {"logcat", "-d"};
			
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader bufferedReader = new BufferedReader(   
		            new InputStreamReader(process.getInputStream()) ,1024*100);
			StringBuffer sb = new StringBuffer();   
	        String str = bufferedReader.readLine();
			while (str != null) {
				sb.append(str).append("\r\n");	         
				str = bufferedReader.readLine();
			}
			bufferedReader.close();
			process.destroy();
			if(str == null)
			{
				// Clearing after a successful read means each dump holds only lines logged since
				// the previous one.
				clearLog();
				return sb.toString();			
			}
			else
				return "";
			
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the exception text is returned in place of the log, so it still gets
			// uploaded.
			return e.toString();
		}
    }
	public static void clearLog() {
		LogUtil.LogDebug("--------clearLog start--------");
		ArrayList<String> commandLine = new ArrayList<String>();
		commandLine.add("logcat");
		commandLine.add("-c");
		try {
			// The clear process is started without waiting for it to finish.
			Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
		}catch (IOException e) {
			e.printStackTrace();
		}
    }
}
