/*
 * Runs a multipart upload on an AsyncTask background thread through InfosecHttpRequest.
 * doInBackground takes the URL, the form field name for the file and the CA file. It adds each
 * params entry as a form field and the file as a file part, then posts. It returns a map whose
 * "isSucceed" is the string "true" or "false" and whose "data" is the reply or an error message.
 * onPostExecute reads that map to call onSucceed or onFailed. Progress goes through
 * publishProgress to onProgressUpdate on the UI thread.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UploadTask extends AsyncTask<String,Integer,Object> {

	private Map<String, String> params;

	private File filepath;

	private NetworkInterface.NetworkUploadCallback callback;

	public UploadTask(File filepath,Map<String, String> params,NetworkInterface.NetworkUploadCallback callback) {
		this.params = params;
		this.filepath = filepath;
		this.callback = callback;
	}

	@Override
	public Object doInBackground(String... args) {

		String strURL 	 = args[0];
		String filename  = args[1];
		String caFile 	 = args[2];

		Map<String,Object> result = new HashMap<>();

		InfosecHttpParam httpParam = new InfosecHttpParam();
		httpParam.setServerURL(strURL);
		httpParam.setCaFile(caFile);
		// A missing file ends the task before any request is built, with a failure message in
		// "data".
		if (!filepath.exists()){
			result.put("isSucceed", "false");
			result.put("data", "文件不存在，上传失败");
			return result;
		}

		InfosecHttpRequest request = new InfosecHttpRequest();
		request.setProgressCallback(new InfosecHttpRequest.ProgressCallback() {
			@Override
			public void onProgress(long progress, long total, float percent) {
				UploadTask.this.reportProgress(new Integer[]{(int)progress,(int)total});
			}
		});
		// 装载extendData数据
		Iterator<Map.Entry<String,String>> iterator = params.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String,String> entry = iterator.next();
			// Each value is sent as its bytes in the platform default charset; null is passed for
			// the last two arguments.
			request.formAddBuffer(entry.getKey(),entry.getValue().getBytes(), null, null);
		}
		// 装载文件流
		request.formAddFile(filename,filepath.getPath(), null);
		String resultMsg = request.postForm(httpParam);
		// A null or empty reply counts as failure, and "data" becomes "errNo:errMsg" from the
		// request.
		if(TextUtils.isEmpty(resultMsg)){
			result.put("isSucceed", "false");
			resultMsg = String.valueOf(request.getErrNo()).concat(":").concat(request.getErrMsg());
			result.put("data", resultMsg);
		} else{
			result.put("isSucceed", "true");
			result.put("data", resultMsg);
		}
		request.close();

		return result;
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
	public void onPostExecute(Object object) {
		super.onPostExecute(object);
		// The cast holds because doInBackground returns only this map.
		Map<String,Object> result = (Map<String, Object>) object;
		String data = (String) result.get("data");
		// Success requires the exact string "true"; TextUtils.equals also accepts a null value
		// without throwing.
		if (TextUtils.equals("true", (String)result.get("isSucceed"))) {
			callback.onSucceed(data);
		} else {
			callback.onFailed(data);
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		callback.onStart();
	}
}
