/*
 * Posts one log string to a URL in one of two forms. sendRequest wraps a short 2 and the log in
 * the same 174, length, encoded bytes, 175 frame that HttpConn uses. sendHttpsPost posts the raw
 * UTF-8 text and returns the reply body. The static encode is also the body transform HttpConn
 * applies before sending.
 */
package com.prirotor.shenmo.packetExec;

import com.prirotor.shenmo.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnGame
{
	private DataOutputStream dos;

	private HttpURLConnection httpConn;

	private String url;

	private String log;

	public HttpConnGame(String url, String log)
	{
		this.url = url;
		this.log = log;
	}

	public byte[] writeToStream() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// writeUTF puts a two-byte length before the modified UTF-8 bytes, so a log longer than
		// 65535 encoded bytes throws UTFDataFormatException.
		dos.writeShort(2);
		dos.writeUTF(log);
		return bos.toByteArray();
	}

	public static byte[] encode(byte data[])
	{
		// Adds (i*i + 4*i) mod 10 to the byte at 1-based position i, wrapping on overflow. The
		// first offsets are 5, 2 and 1 (i=1: 5 mod 10, i=2: 12 mod 10, i=3: 21 mod 10). The input
		// array is changed and returned, not copied.
		for (int i = 1; i <= data.length; i++)
		{
			data[i - 1] = (byte) (data[i - 1] + (i * i + i * 4) % 10);
		}
		return data;
	}

	public void sendRequest() throws IOException, InstantiationException,
			IllegalAccessException
	{

		byte[] datas = writeToStream();

		URL u = new URL(url);

		httpConn = (HttpURLConnection) u.openConnection();

		httpConn.setConnectTimeout(10000);
		httpConn.setReadTimeout(5000);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setUseCaches(false);
		httpConn.setRequestMethod("POST");
		dos = new DataOutputStream(httpConn.getOutputStream());
		dos.writeByte(174);
		datas = encode(datas);
		dos.writeInt(datas.length);
		dos.write(datas);
		dos.writeByte(175);
		dos.flush();
		dos.close();
		// Asking for the response code makes the request go through; the body is not read, and the
		// connection is left open for getResponseCode.
		httpConn.getResponseCode();

	}
	public String sendHttpsPost() {
		InputStream in = null;
		String value = "";
		try {
			
			URL u = new URL(url);

			httpConn = (HttpURLConnection) u.openConnection();

			httpConn.setConnectTimeout(10000);
			httpConn.setReadTimeout(5000);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			dos = new DataOutputStream(httpConn.getOutputStream());
			// Unlike sendRequest, the log goes out as plain UTF-8 with no frame and no encode
			// step.
			dos.write(log.getBytes("UTF-8"));
			dos.flush();
			dos.close();
			int code = httpConn.getResponseCode();
			LogUtil.LogDebug("-----------code = "+code);
			String msgRet = httpConn.getResponseMessage();
			LogUtil.LogDebug("-----------msg = "+msgRet);
			// Only a 200 reply is read, and its lines are joined without their line breaks. Any
			// other code or any exception returns the empty string.
			if(HttpURLConnection.HTTP_OK == code){
				in = httpConn.getInputStream();
				   BufferedReader in_re = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                   StringBuilder strBuf = new StringBuilder("");
                   String line="";
                   while( (line= in_re.readLine())!=null){
                       strBuf.append(line);
                   }
                   value = strBuf.toString();
			}
		} catch (Exception e) {
			// Failures are logged with the url and the posted text, then with the full stack
			// trace, and are not rethrown.
			LogUtil.LogDebug("sendhttpsPost params:url=" + url + ",value="
					+ log);
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				LogUtil.LogDebug("2sendhttpsPost params:url=" + url + ",value="
						+ log + ",exception=" + sw.toString());
			} catch (Exception e1) {
			}
		}
		finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
			if(in != null) { 
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return value;
	}
	
	public int getResponseCode() throws IOException{
		// httpConn is set by sendRequest or sendHttpsPost, so this must follow one of them.
		int code = httpConn.getResponseCode();
		return code;
	}

}
