/*
 * Checks a version endpoint for a newer build of the app and, if the user accepts, downloads and
 * installs the package. checkUpdate() stores the returned version, name, size and URL in fields
 * and posts a result code to mHandler. On success the handler compares the server version with the
 * installed one and shows a confirm dialog. Confirming starts AsynDownloadAPKTask, which shows a
 * progress dialog, streams the file to external storage or the cache directory, then passes it to
 * installApk(). installApk() opens the system installer and ends the process.
 */
package common;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.allebex.txbtv.Constants;
import com.allebex.txbtv.R;
import com.allebex.txbtv.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CheckUpdate  extends Application {
	/**
	 * Message codes posted to mHandler: three report the version request, two report the download
	 * and install steps.
	 */
	private static final int GET_DATA_SUCCESS = 0;
	private static final int GET_DATA_EXCEPTION = 1;
	private static final int GET_DATA_FAILURE = 2;

	// 下载错误
	private static final int DOWN_ERROR = 3;
	// 安装错误
	private static final int INSTALL_ERROR = 4;
	private AsyncRequest mAsyncRequest;
	private Context mContext;
	/**
	 * Stays at 1 until a successful response overwrites it, and is compared against the installed
	 * version.
	 */
	private int versionCode = 1;
	private String apkUrl;
	private String name;    //app名称
	private String filename;
    private String size;	//文件大小
	private ProgressBar mProgressBar;
	private TextView mProgressSize;
	private TextView mProgressPercent;
	private Dialog mDownloadDialog;
    private boolean mIsIntent;
	private boolean cancelUpdate = false;
	/**
	 * Static, so the last download percentage is readable without an instance; doInBackground
	 * overwrites it for each chunk.
	 */
	public static int progress;
	
	/**
	 * Runs on the looper of the thread that built this object, so the dialog code below is reached
	 * from the callbacks via messages rather than directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 获取数据成功
			case GET_DATA_SUCCESS:

				Tools _tools = new Tools(mContext);
				String tmp_version = _tools.getAppVersion(mContext
						.getPackageName());
				// Falls back through the current package, then two fixed package names, and
				// finally "0", so parseFloat always gets a non-empty string.
				if (TextUtils.isEmpty(tmp_version))
				{
					//兼容旧包名
					tmp_version = _tools.getAppVersion(Contants.PACKAGE_NAME);
					if (TextUtils.isEmpty(tmp_version)) {
						tmp_version = _tools.getAppVersion(Contants.PACKAGE_NAME1);
						if (TextUtils.isEmpty(tmp_version))
							tmp_version = "0";
					}
				}
				float currentVersionCode = Float.parseFloat(tmp_version);
				// Example: server version 12 and installed "11" gives 12 > 11.0, so the dialog
				// shows; an equal or lower server version shows nothing.
				if (versionCode > currentVersionCode) {
					showNotifyDialog();
				}
				break;
			case GET_DATA_EXCEPTION:
			case GET_DATA_FAILURE:
				 Log.e ("fail", "fail");
				 break;
			}
		}
	};

	public CheckUpdate(Context context) {
		mContext = context;
		mAsyncRequest = AsyncRequest.getInstance();
	}

	/**
	 * Sends one GET with no parameters; the JSON reply must hold version, name, size and url, or
	 * the handler receives GET_DATA_EXCEPTION.
	 */
	public void checkUpdate() {
        String url = "http://app.kidsvideo.example/action/app-general-version.php?appname=txbTV&platform=android";
		try {
            mAsyncRequest.get(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mHandler.sendEmptyMessage(GET_DATA_FAILURE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
						versionCode = response.getInt("version");
						name		 = response.getString("name");
						size	 = response.getString("size");
						apkUrl  = response.getString("url");
						// Takes the text after the last slash, so ".../dir/app.apk" gives
						// "app.apk"; a URL with no slash gives the whole string, since lastIndexOf
						// returns -1.
						filename = apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
                        // Sent only after every field is set, so the handler and the later
                        // download read complete values.
                        mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
                    }catch (Exception e) {
                        e.printStackTrace();
						mHandler.sendEmptyMessage(GET_DATA_EXCEPTION);
                    }

                }
            }
            );
		}catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(GET_DATA_EXCEPTION);
		}
	}

	
	private void showNotifyDialog() {
		// A title-less dialog with no window background, so the inflated layout supplies the whole
		// look; touching outside does not close it.
		final Dialog dialog = new Dialog(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getDecorView().setBackgroundDrawable(null);
		View content = inflater
				.inflate(R.layout.vw_update_available_dialog, null, false);
		
		
	    // Confirming closes this dialog and starts the download with the URL saved by
	    // checkUpdate().
	    View okBtn = content.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				 // 启动后台异步任务去从服务端下载APK文件
			    AsynDownloadAPKTask asynDownloadFileTask = new AsynDownloadAPKTask();
			    Log.e ("error", apkUrl);
			    // 开始执行异步任务，将文件URL传递给后台异步任务
			    asynDownloadFileTask.execute(apkUrl);
			}
		});
		
		View cancelBtn = content.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(content);
		dialog.setCanceledOnTouchOutside(false);
		if(!dialog.isShowing()) {
			dialog.show();
		}
	}
	
    /**
     * 执行下载APK文件并显示下载进度的后台异步任务
     */
    class AsynDownloadAPKTask extends AsyncTask<String, Integer, File> {

        // 执行时需要传递的参数,这里直接接受是URL
        @Override
        protected File doInBackground(String... params) {
            // 获取URL
            String url = params[0];
            // 创建HttpClient对象发送请求
            HttpClient httpClient = new DefaultHttpClient();
            // 创建HttpGet对象并传递URL
            HttpGet httpGet = new HttpGet(url);
            try {
                // 执行请求，获取服务器发来的Response对象
                HttpResponse httpResponse = httpClient.execute(httpGet);
                // 获取Response对象中的数据
                HttpEntity httpEntity = httpResponse.getEntity();
                // 从数据中读取需下载的文件的大小(总大小)
                long fileSize = httpEntity.getContentLength();
                // 将数据以流的形式读取
                InputStream inputStream = httpEntity.getContent();
                // 表明读取到的数据错误错误
                if (fileSize < 0 || httpResponse.getStatusLine().getStatusCode() != Constants.RESPONSE_STATUS_CODE) { 
                    // Reached when the length is unknown (getContentLength returns -1) or the
                    // status differs from the expected code; the stream is closed and null
                    // returned.
                    inputStream.close();
	    			Message msg = new Message();
					msg.what = DOWN_ERROR;
					mHandler.sendMessage(msg);
                    return null;
                }

                // 声明一个临时文件类型，将获取的数据放入该临时文件中
                File file = null;
                String path = "";
                // Saves under the external storage folder when it is mounted, creating the folder
                // if needed, otherwise in the app cache directory; installApk() rebuilds this path
                // with the same test.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                  //设置安装包保存文件夹
    				 path = Environment.getExternalStorageDirectory()
    						+ Contants.FILE_DIRECTORY;
    				File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    file = new File(dir, filename);
                }else {
                	file = new File(mContext.getCacheDir(), filename);
                }

                // 根据文件类性，创建对应的输出流对象
                OutputStream outputStream = new FileOutputStream(file);
                // 每次读取的数据都将存放在该缓存变量中
                byte[] buffer = new byte[1024];
                // 表示每次读取到的数据的长度
                int length = -1;
                // Bytes written so far. The percentage uses 100L so the product is long: 512000
                // bytes of 1024000 gives 51200000 / 1024000 = 50, and large files cannot overflow
                // int.
                int total_len = 0;

                // 当inputStream中有数据可读取时，
                while ((length = inputStream.read(buffer)) != -1) {
                    //取消下载
                    if (cancelUpdate)
                    {
                    	// The flag is read once per 1024-byte chunk, so a cancel takes effect at
                    	// the next read and leaves a partial file.
                    	break;
                    }
                    // 将buffer中的数据写入到outputStream中
                    outputStream.write(buffer, 0, length);
                    // 获取已经下载文件的大小
                    total_len += length;
                    // 获取下载进度
					progress = (int) (total_len * 100L / fileSize);
                    // 更新进度
                    publishProgress(progress, total_len, (int) fileSize);
                }
                // 完成后，清理
                outputStream.flush();
                if (outputStream != null) {
                    outputStream.close();
                }
                // The file is returned only when the bytes written equal Content-Length, so a
                // cancel or short read yields null.
                inputStream.close();
                // 下载完整时返回下载的文件对象file
                return total_len == fileSize ? file : null;
            } catch (Exception e) {	
    			Message msg = new Message();
				msg.what = DOWN_ERROR;
				mHandler.sendMessage(msg);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values are percent, bytes done and total bytes, giving text such as "50%
            // 512000/1024000".
            mProgressPercent.setText(values[0] + "%" + "  "
					+ values[1] + "/" + values[2]);
            mProgressBar.setProgress(values[0]);
            
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress views exist before the
         * first onProgressUpdate writes to them.
         */
        @Override
        protected void onPreExecute() {
			// 创建一个Dialog对象
			final Dialog dialog = new Dialog(mContext);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().getDecorView().setBackgroundDrawable(null);
			View content = inflater.inflate(R.layout.vw_updating_dialog, null,
					false);

			mProgressBar = (ProgressBar) content
					.findViewById(R.id.update_progress);
			mProgressSize = (TextView) content.findViewById(R.id.progress_size);
			mProgressPercent = (TextView) content
					.findViewById(R.id.progress_percent);
			mProgressSize.setText("0B/0B");
			mProgressPercent.setText("0%" + "  " + "0/0");

			View cancelBtn = content.findViewById(R.id.cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the flag the download loop checks; onPostExecute then skips
					// installation.
					cancelUpdate = true;
					dialog.dismiss();
				}
			});
			dialog.setContentView(content);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			mDownloadDialog = dialog;
        }

        /**
         * Skips installation after a cancel, and in every case closes the progress dialog saved by
         * onPreExecute.
         */
        @Override
        protected void onPostExecute(File result) {
            // 安装文件
            if (!cancelUpdate) {
                installApk(result);
            }
			mDownloadDialog.dismiss();
            super.onPostExecute(result);
        }
    }

	/**
	 * A null result, or a name not ending in ".apk", posts INSTALL_ERROR instead of starting the
	 * installer.
	 */
	protected void installApk(File result) {
		if (result != null) {
			if (result.toString().endsWith(".apk")) {
				
				File file = null;
				if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                	// The installer gets a path rebuilt from filename and the current storage
                	// state rather than the result object; both point to the same file while the
                	// mount state is unchanged.
                	file = new File(Environment.getExternalStorageDirectory() + Contants.FILE_DIRECTORY, filename);
                }else {
                	file = new File(mContext.getCacheDir(), filename);
                }
				
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				mContext.startActivity(intent);
				if (mDownloadDialog != null) {
					mDownloadDialog.dismiss();
				}
				// Ends this app's process right after handing the package to the installer, so no
				// code after this runs.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			} else {
    			Message msg = new Message();
				msg.what = INSTALL_ERROR;
				mHandler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.what = INSTALL_ERROR;
			mHandler.sendMessage(msg);
		}
	}
}
