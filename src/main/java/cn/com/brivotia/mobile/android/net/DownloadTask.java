/*
 * Runs a file download on an AsyncTask background thread through InfosecHttpRequest and reports
 * start, progress and outcome to a NetworkDownloadCallback on the UI thread. doInBackground takes
 * the URL, target file name and CA file from its arguments. It URL-encodes the query values, makes
 * sure the target directory exists and downloads into it. It returns the downloaded File, a
 * failure String or an Exception, and onPostExecute picks the callback by that type. Progress from
 * the request is routed through publishProgress so that onProgressUpdate can forward it on the UI
 * thread.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class DownloadTask extends AsyncTask<String,Integer,Object> {

	/**
	 * Target directory; it and any missing parents are created before the download starts.
	 */
	private File file;

	private NetworkInterface.NetworkDownloadCallback callback;

	public DownloadTask(File file,NetworkInterface.NetworkDownloadCallback callback) {
		this.file = file;
		this.callback = callback;
	}

	@Override
	public Object doInBackground(String... args) {

		String serverUrl	= args[0];
		URL url	= null;
		try {
			url = new URL(serverUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// The exception becomes the result, and onPostExecute reports its message through
			// onFailed.
			return e;
		}
		// Encodes each query value in place in serverUrl, taking the text after the first '='; for
		// example "q=a b" becomes "q=a+b". A pair without '=' has indexOf -1, so the whole pair is
		// treated as the value.
		String query = url.getQuery();
		if(!TextUtils.isEmpty(query)){
			String[] pairs =	query.split("&");
			if (pairs!=null&&pairs.length>0){
				for (String pair:pairs){
					String value = pair.substring(pair.indexOf('=')+1,pair.length());
					serverUrl = serverUrl.replace(pair,pair.replace(value, URLEncoder.encode(value)));
				}
			}
		}
		String filename 	 = args[1];
		String caFileName 	 = args[2];

		InfosecHttpParam httpParam 	= new InfosecHttpParam();
		httpParam.setServerURL(serverUrl);
		httpParam.setCaFile(caFileName);
		if (!file.exists()){
			file.mkdirs();
		}
		File dest = new File(file,filename);
		httpParam.setFilePath(dest.getPath());

		InfosecHttpRequest request = new InfosecHttpRequest();
		request.setProgressCallback(new InfosecHttpRequest.ProgressCallback() {
			@Override
			public void onProgress(long progress, long total, float percent) {
				// Runs on the download thread; reportProgress hands the pair to publishProgress,
				// which delivers it to onProgressUpdate on the UI thread.
				DownloadTask.this.reportProgress(new Integer[]{(int)progress,(int)total});
			}
		});


		try {
			// Checks run in order: a request failure gives "errNo:errMsg", then a missing file,
			// then an empty file. Only a file with length above zero is returned as success, and
			// close runs in every case.
			if (!request.downloadFile(httpParam)){
				return String.valueOf(request.getErrNo()).concat(":").concat(request.getErrMsg());
			}else if (!dest.exists()){
				return "文件不存在，下载失败";
			}else if (dest.length()<=0){
				return "文件大小错误，下载失败";
			}else {
				return dest;
			}
		} finally {
			request.close();
		}
	}

	@Override
	public void onProgressUpdate(Integer[] progress) {
		super.onProgressUpdate(progress);
		callback.onProgress(progress[0],progress[1]);
	}


	private void reportProgress(Integer[] progress){
		publishProgress(progress);
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		// The result type selects the callback; doInBackground only produces File, String or
		// Exception.
		if (result instanceof File){
			callback.onSucceed((File) result);
		}else if (result instanceof String){
			callback.onFailed((String) result);
		}else if (result instanceof Exception){
			callback.onFailed(((Exception) result).getMessage());
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		callback.onStart();
	}
}
