/*
 * Main screen of a client that connects this phone to a receiving device over TCP, then drives
 * that device as a remote, a mouse, a push target or a screen-mirror source. onCreate shows a
 * loading dialog, wires the views, registers with EventBus, takes a wake lock and binds the local
 * web server. It then either reconnects to the saved device on a worker thread or first shows the
 * agreement dialog. A device picked in FindDeviceActivity or SettingsActivity comes back through
 * onActivityResult into ConnectionTask, which replaces the socket held by ContextApp, sends hello
 * and auth commands through MsgPassService and saves the device in shared preferences. Background
 * threads reach the UI through uiHandler messages 0, 1 and 7. finish() says goodbye, unbinds the
 * server and closes the socket shortly after.
 */
package com.zalletia.eshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalletia.eshare.model.EventCollections;
import com.zalletia.eshare.service.MsgPassService;
import com.zalletia.push.PushFragment;
import com.zalletia.remote.KeyCodeButton;
import com.zalletia.remote.RemoteFragment;
import com.zalletia.remote.key.RemoteKey;
import com.zalletia.utils.DeviceUtils;
import com.eshare.ContextApp;
import com.eshare.mirror.AndroidMirrorScreenCaptureService;
import com.eshare.mirror.MirrorManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import unnamed.ClickUtils;
import unnamed.KeyDispatcher;
import unnamed.LogUtils;
import unnamed.MouseFragment;
import unnamed.ScreenUtils;
import unnamed.ToastUtils;

@RuntimePermissions
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, KeyCodeButton.OnKeyCodeListener {

    /**
     * Indexes passed to setTabSelection; each matches one case of its switch.
     */
    private static final int TAB_REMOTE = 0; // 遥控 tab
    private static final int TAB_MOUSE = 1; // 鼠标 tab
    private static final int TAB_PUSH = 2; // 推送 tab
    /**
     * Created only when the agreement has not been accepted yet; its cancel listener finishes the
     * activity.
     */
    private Dialog agreementDialog;
    private LinearLayout bottomBar; // 底部tab栏
    private Button escreenButton; // 镜像按钮
    private ContextApp contextApp; // APP全局变量实例
    private FragmentManager fragmentManager; // Fragment 管理类

    private RemoteFragment remoteFragment;
    private MouseFragment mouseFragment;
    private PushFragment pushFragment;

    /**
     * Written on background threads by ConnectionTask and connectToSavedDevice, and read on the
     * main thread by showDeviceConnected as the title fallback.
     */
    private String deviceIp; // 投屏设备IP
    /**
     * ConnectionTask declares its own deviceName, so the task's writes land in that field and not
     * in this one.
     */
    private String deviceName = ""; // 投屏设备名称
    private Fragment currentFragment;

    /**
     * Loading dialog shown at the start of onCreate; dismissed by dismissLoadingDialog from
     * onPause, onResume and handler messages 0 and 7.
     */
    private ProgressDialog progressDialog; // 加载提示框

    private ImageView settingsIcon; // 设置图标
    private ImageView arrowIcon; // 下拉列表图标

    private ImageView remoteIcon, mouseIcon, pushIcon; // tab 图标
    private TextView remoteLabel, mouseLabel, pushLabel; // tab 文字
    private RelativeLayout remoteTab, mouseTab, pushTab; // 遥控/鼠标/推送 tab 部件

    private TextView themeView; // 主题文本

    /**
     * Stays null until ServiceConn.onServiceConnected runs, so callers fall back to
     * contextApp.getHttpPort() or a default port while it is null.
     */
    private IHttpServer webServer; // WebServer 服务接口

    private SharedPreferences sharedPreferences;

    /**
     * Kept apart from request codes 10 (device list) and 11 (settings), so onActivityResult can
     * tell the screen-capture consent result from the others.
     */
    private final int SCREEN_CAPTURE_REQUEST_CODE = 100; // 镜像权限返回码

    private MediaProjectionManager projectionManager; // 镜像管理类
    private MirrorManager mirrorManager; // 屏幕捕获管理类

    /**
     * Bound to the main looper so that ConnectionTask, the auto-connect thread and EventBus
     * callbacks can hand UI work to the main thread by message code: 0 on connection failure, 1 to
     * check mounting, 7 to refresh the connection state.
     */
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case 0: // 设备连接失败
                            dismissLoadingDialog();

                            // The device list opens only when there is no socket and
                            // FindDeviceActivity is not already showing, so repeated failures do
                            // not stack copies of the list; its result returns under request code
                            // 10.
                            if (contextApp.getSocket() == null && !FindDeviceActivity.isShowing) {
                                Intent intent = new Intent(MainActivity.this, FindDeviceActivity.class);
                                startActivityForResult(intent, 10);
                            }

                            break;
                        case 1: // 检查挂载
                            // Stays at 8888 when getPort() throws; a null webServer also lands in
                            // the catch, through a NullPointerException.
                            int port = 8888;
                            try {
                                port = webServer.getPort();
                            } catch (Exception e) {
                            }

                            if (contextApp != null) {
                                sendCheckMounted(port, "onelong");
                            }
                            break;

                        case 7: // 刷新连接状态
                            // Sent after a connection attempt, once with a one-second delay from
                            // the auto-connect thread.
                            dismissLoadingDialog();
                            updateConnectionStatus();
                            break;
                    }
                }
            };

    /**
     * Created in initServices from ContextApp; before that, key presses are dropped.
     */
    private KeyDispatcher keyDispatcher; // 键盘事件
    /**
     * Acquired in initServices and released in finish(), or in onDestroy when the activity is not
     * finishing.
     */
    private PowerManager.WakeLock wakeLock; // 电源管理类

    @Override
    public void onKeyCodeReleased(RemoteKey key) {
    }

    /**
     * Safe to call from any thread because the work is posted to uiHandler. The title shows the
     * name, or the IP when the name is empty, while the toast formats device_name as given even
     * when it is empty.
     */
    public void showDeviceConnected(final String device_name) {
        uiHandler.post(
                () -> {
                    if (!TextUtils.isEmpty(device_name)) themeView.setText(device_name);
                    else if (!TextUtils.isEmpty(deviceIp)) themeView.setText(deviceIp);
                    // 获取投屏弹框提示
                    String connected_tip =
                            String.format(
                                    MainActivity.this
                                            .getResources()
                                            .getString(R.string.connected_device_success_tip),
                                    device_name);

                    // 弹出Toast提示
                    ToastUtils.makeText(MainActivity.this, connected_tip, Toast.LENGTH_SHORT).show();
                });
    }


    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    void onAudioPermissionRationale(final PermissionRequest request) {
        // OK lets the library go on with the RECORD_AUDIO request; Cancel drops it, so
        // startMirrorWithPermission does not run.
        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_audio_record_rationale)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.proceed();
                            }
                        })
                .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.cancel();
                            }
                        })
                .show();
    }

    // 按键按下
    @Override
    public void onKeyCodePressed(RemoteKey key) {

        // The numeric key code goes straight to KeyDispatcher.
        int code = key.getCode();
        LogUtils.info("key is " + code);

        // 按键派发
        if (keyDispatcher != null) keyDispatcher.sendKey(code);
    }

    /**
     * Subscribed in initServices and unregistered in onDestroy. With the default posting thread
     * mode this runs on the poster's thread, so the disconnect case goes through uiHandler message
     * 0 rather than touching views here.
     */
    @Subscribe
    public void eventRecv(final EventCollections collections) {

        if (collections.getEventMark() == EventCollections.EXIT) {
            MainActivity.this.finish();
        } else if (collections.getEventMark() == EventCollections.DISCONNECTED) {
            uiHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Teardown order: stop the push executor and the capture service, queue the goodbye, drop the
     * web server, schedule the socket close, then release the wake lock. Each risky step swallows
     * its exception, so super.finish() is always reached.
     */
    @Override
    public void finish() {

        try {
            PushFragment.executor.shutdown();
        } catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopService(new Intent(MainActivity.this, AndroidMirrorScreenCaptureService.class));
        }

        // 发送退出消息
        sendByeMessage();

        unbindWebServer();

        // disconnectDevice runs 100 ms later on the main thread, which the started MsgPassService
        // needs to pick up the goodbye before the socket closes.
        uiHandler.postDelayed(this::disconnectDevice, 100);

        // WakeLock.release() throws when the lock is not held; the exception is ignored here.
        try {
            wakeLock.release();
        } catch (Exception e) {
        }

        LogUtils.info("finish");
        super.finish();
    }

    /**
     * Runs only through the generated check once storage permission is granted. It picks the
     * camera folder in this order: /storage/sdcard1/DCIM/Camera, then external_sd/DCIM/Camera
     * under external storage, else DCIM/Camera under external storage. A folder counts only if it
     * exists, is a directory and reports a length above zero.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void startCacheService() {
        LogUtils.debug("MainActivty should going to start CacheServer>>>>>>");
        String cameraFolder = "/storage/sdcard1/DCIM/Camera";
        File sdCardFile = new File("/storage/sdcard1/DCIM/Camera");
        if (!sdCardFile.exists()
                || !sdCardFile.isDirectory()
                || sdCardFile.length() <= 0) {
            File externalSdFile =
                    new File(
                            Environment.getExternalStorageDirectory().toString()
                                    + "/external_sd/DCIM/Camera");
            if (externalSdFile.exists()
                    && externalSdFile.isDirectory()
                    && externalSdFile.length() > 0) {
                cameraFolder =
                        Environment.getExternalStorageDirectory().toString()
                                + "/external_sd/DCIM/Camera";
            } else {
                cameraFolder = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
            }
        }

        LogUtils.debug("cameraFolder path== " + cameraFolder);

        // setPackage limits this action intent to this app's own service; the service receives the
        // chosen folder lower-cased in the "dir" extra.
        Intent intent = new Intent("com.zalletia.eshare.intent.CACHE_480X320");
        intent.setPackage(getPackageName());
        intent.putExtra("dir", cameraFolder.toLowerCase());
        startService(intent);
    }

    /**
     * Connects to the device described by the Intent returned from the device list or settings
     * screen. doInBackground runs off the main thread and returns 1 on success or 0 on failure;
     * onPostExecute then updates the UI on the main thread.
     */
    public class ConnectionTask extends AsyncTask<Intent, Void, Integer> {
        private boolean connected;
        private String deviceName = "";
        private ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Intent... args) {
            // 2012 and 25123 are used when the returned Intent carries no port extras.
            int devicePort = args[0].getIntExtra("devicePort", 2012);
            deviceName = args[0].getStringExtra("deviceName");
            deviceIp = args[0].getStringExtra("deviceIp");
            int speakerPort = args[0].getIntExtra("speakerPort", 25123);

            SharedPreferences sp =
                    MainActivity.this.getSharedPreferences(
                            "com.eshare.sharedpreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Cleared before any network work, so a run that fails or is cut off leaves the saved
            // device marked as not configured and startAutoConnect will skip it.
            editor.putBoolean("device_config", false).commit();

            connected = false;

            // Each close is wrapped on its own, so a failure closing one stream does not stop the
            // others or the socket from closing.
            Socket socket = contextApp.getSocket();
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (Exception e) {
                }

                try {
                    socket.getInputStream().close();
                } catch (Exception e) {
                }

                try {
                    socket.close();
                } catch (Exception e) {
                }
            }

            // The counter is checked before it is incremented, so values 0, 1, 2 and 3 pass and
            // there are at most four attempts. Each attempt sleeps 1 s, then allows a connect
            // timeout of 1 s. With an empty deviceIp the loop spins four times and does nothing.
            int attempIndex = 0;
            while (attempIndex <= 3) {
                if (isCancelled()) break;

                attempIndex += 1;
                if (!TextUtils.isEmpty(deviceIp)) {
                    try {
                        Thread.sleep(1000);

                        Socket newSocket = new Socket();
                        newSocket.connect(
                                new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 1000);
                        // Reads on this socket give up after 500 ms instead of blocking.
                        newSocket.setSoTimeout(500);
                        // The new socket is stored in ContextApp before the hello and auth
                        // commands are queued, and before the speaker port is set.
                        contextApp.setDevice(newSocket, deviceIp, deviceName, devicePort);

                        sendHelloMessage();
                        contextApp.setSpeakerPort(speakerPort);

                        int remotePort;
                        // getPort() is polled in a busy loop for up to 2 s until it is positive.
                        // If it never turns positive, the last value read, zero or less, is sent
                        // in auth. If it throws, this attempt is abandoned and the next loop pass
                        // opens another socket.
                        if (webServer != null) {
                            try {
                                long temptime = System.currentTimeMillis();
                                do {
                                    remotePort = webServer.getPort();
                                    if (remotePort > 0) {
                                        break;
                                    }
                                } while ((System.currentTimeMillis() - temptime) < 2 * 1000);

                            } catch (Exception e) {
                                ToastUtils.makeText(MainActivity.this, "Connect Error:getport", Toast.LENGTH_SHORT).show();
                                continue;
                            }
                        } else {
                            remotePort = contextApp.getHttpPort();
                        }

                        sendAuth(remotePort, "onelong");
                        connected = true;
                        break;
                    } catch (Exception e) {
                        Log.e("ecloud", "the exception is:" + e.getMessage());
                    }
                }
            }

            // Each commit() writes to disk synchronously on this background thread. The SSID is
            // stored so startAutoConnect can later reconnect only on the same Wi-Fi network.
            if (connected) {
                editor
                        .putString("device_ip", deviceIp)
                        .commit();
                editor
                        .putString("device_name", deviceName)
                        .commit();
                editor.putInt("device_port", devicePort).commit();
                editor.putInt("device_speaker_port", speakerPort).commit();
                editor.putBoolean("device_config", true).commit();
                editor.putString("device_network_ssid", getCurrentWifiSsid()).commit();
            } else {
                editor.putBoolean("device_config", false).commit();
            }

            return connected ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Failure reopens the device list with a retry toast. Success refreshes the header
            // through message 7, toasts the name and switches to the push tab.
            if (result == 0) {
                openDeviceList();
                ToastUtils.makeText(
                                MainActivity.this,
                                getResources().getString(R.string.connect_err_try_again),
                                Toast.LENGTH_SHORT)
                        .show();
            } else {
                uiHandler.sendEmptyMessage(7);
                showDeviceConnected(deviceName);
                setTabSelection(TAB_PUSH);
            }

            // This is the task's own dialog from onPreExecute, not the activity's loading dialog.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable; it is not shown if the activity is already finishing.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(MainActivity.this.getResources().getString(R.string.connecting));
            progressDialog.setMessage(MainActivity.this.getResources().getString(R.string.pleasewait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            if (!MainActivity.this.isFinishing()) progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Opens the device picker under request code 10 with the isResancontrol extra set, so its
     * RESULT_OK data feeds ConnectionTask in onActivityResult.
     */
    public void openDeviceList() {
        Intent intentSearchIP = new Intent(MainActivity.this, FindDeviceActivity.class);
        intentSearchIP.putExtra("isResancontrol", true);

        intentSearchIP.setAction("com.zalletia.IP_VIEW");

        MainActivity.this.startActivityForResult(intentSearchIP, 10);
        MainActivity.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * If the capture service is not running, the system screen-capture consent screen is shown and
     * its answer arrives under SCREEN_CAPTURE_REQUEST_CODE. Otherwise the running service is asked
     * by broadcast to start mirroring.
     */
    public void startMirror() {
        // 判断屏幕捕获服务是否启动
        if (!mirrorManager.isServiceRunning()) {
            // 请求屏幕捕获权限
            Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(screenCaptureIntent, SCREEN_CAPTURE_REQUEST_CODE);
        } else {
            LogUtils.info("service already start");
            sendBroadcast(new Intent("com.eshare.mirror.startmirror"));
        }
    }

    /**
     * Reached only through the generated RECORD_AUDIO check, which the mirror button uses on
     * Android 10 and above.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    public void startMirrorWithPermission() {
        startMirror();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The branches do not overlap because RESULT_OK is -1, RESULT_CANCELED is 0 and code 1 is
        // RESULT_FIRST_USER. Settings returning 1 under request 11 reopens the list, while
        // RESULT_OK from either screen starts a connection with the returned Intent.
        if (resultCode == 1 && requestCode == 11) {
            openDeviceList();
        } else if (resultCode == Activity.RESULT_OK
                && (requestCode == 10 || requestCode == 11)) {
            new ConnectionTask().execute(data);
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 10) {
            // A cancelled device list only reads the socket, so the current connection state is
            // left unchanged.
            contextApp.getSocket();
        } else if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
            // 判断是否选择了START NOW ,没选择选择 Cancel
            if (resultCode != Activity.RESULT_OK) return;

            Intent intent = new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class);
            // Android版本 (Android Q (Android 10 ) 以下的版本使用原先的方式)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !DeviceUtils.needsForegroundService()) {
                MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                mirrorManager.setMediaProjection(mediaProjection);
                startService(intent);
            } else {
                // 需要启动录屏前台服务
                // 录屏权限码,数据
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                // 启动前台录屏服务
                startForegroundService(intent);
            }

            // 返回桌面
            goToHome();
        }
    }

    @Override
    public void onClick(View v) {

        // 防止短时间内重复触发
        if (ClickUtils.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.to_remote:
                setTabSelection(TAB_REMOTE);
                break;
            case R.id.to_mouse:
                setTabSelection(TAB_MOUSE);
                break;
            case R.id.to_push:
                setTabSelection(TAB_PUSH);
                break;

            case R.id.ll_devicelist:
                openDeviceList();
                break;

            case R.id.escreen:
                // On Android 10 and above the preference defaults to true, so mirroring goes
                // through the RECORD_AUDIO check, and the break skips the direct startMirror call
                // below.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    SharedPreferences sp = getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE);
                    boolean isNotPermissionAgain = sp.getBoolean("key_eshare_transfer_audio_above_Q",
                            true);
                    if (isNotPermissionAgain) {
                        MainActivityPermissionsDispatcher.startMirrorWithPermissionWithPermissionCheck(this);
                        break;
                    }
                }
                startMirror();

                break;

            case R.id.sets:
                Intent settingIntent = new Intent(this, SettingsActivity.class);
                // Request code 11; a RESULT_OK or a result code of 1 from settings is handled in
                // onActivityResult.
                startActivityForResult(settingIntent, 11);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must exist before setTabSelection and the agreement dialog touch
        // them, and initServices must have set fragmentManager and contextApp before the tab
        // switch and auto-connect.
        super.onCreate(savedInstanceState);
        LogUtils.info("MainActivity onCreate------");
        // 显示加载提示框
        showLoadingDialog();
        setContentView(R.layout.activity_main);
        // 初始化View
        initViews();
        initServices();
        bindWebServer();
        // 是否接受用户协议
        sharedPreferences = getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE);
        boolean isAgreeService = sharedPreferences.getBoolean("eshare_sp_key_agree_service",
                false);
        if (isAgreeService) {
            // 同意协议就自动连接设备
            startAutoConnect();
            setTabSelection(TAB_PUSH);
        } else {
            showAgreementDialog();
        }
    }

    private void showLoadingDialog() {
        // Tapping outside does not close it; it goes away through dismissLoadingDialog.
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void showAgreementDialog() {
        agreementDialog = new Dialog(this, android.R.style.Theme_Dialog);
        agreementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        agreementDialog.setContentView(R.layout.dialog_service_agreenment);
        agreementDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        AppCompatButton agreenmentBtn = agreementDialog.findViewById(R.id.btn_dialog_service_agreenment_agree);
        AppCompatButton disagreeBtn = agreementDialog.findViewById(R.id.btn_dialog_service_agreenment_disagree);
        TextView agreenmentContent = agreementDialog.findViewById(R.id.tv_agreenment_content);
        // LinkMovementMethod extends ScrollingMovementMethod, so the second call replaces the
        // first and still keeps scrolling while making the spans clickable.
        agreenmentContent.setMovementMethod(new ScrollingMovementMethod());
        // 内容链接设置
        agreenmentContent.setMovementMethod(new LinkMovementMethod());
        // 向段落添加点击事件
        String content = getString(R.string.privacy_dialog_content, getString(R.string.app_name), String.format("《%s》", getString(R.string.privacy_user)), String.format("《%s》", getString(R.string.privacy_title)));
        SpannableString spanContent = new SpannableString(content);
        // 隐私政策设置
        // 重写ClickableSpan 点击事件,并去掉下划线
        ClickableSpan clickPrivacy = new ClickableSpan() {
            // The extra sent to PrivacyPolicyActivity is 1 for the privacy policy and 0 for the
            // user agreement.
            final String privacyPolicy = "privacy_value";

            @Override
            public void onClick(@NonNull View widget) {
                Intent gotoProvision = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                gotoProvision.putExtra(privacyPolicy, 1);
                startActivity(gotoProvision);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour applied by the spans below but removes the underline.
                ds.setUnderlineText(false);
            }
        };
        // The span runs from start-1 to end+1 so the 《 and 》 around the title are included. For
        // example, a title at index 10 with 4 characters gives a span from 9 to 15 (exclusive).
        int start = content.indexOf(getString(R.string.privacy_title));
        int end = start + getString(R.string.privacy_title).length();
        spanContent.setSpan(clickPrivacy, start - 1, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 定义特殊效果
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#0081ff"));
        // 添加特殊效果
        spanContent.setSpan(colorSpan, start - 1, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 用户协议设置
        ClickableSpan clickableSpan = new ClickableSpan() {
            final String privacyPolicy = "privacy_value";

            @Override
            public void onClick(@NonNull View widget) {
                Intent gotoUser = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                gotoUser.putExtra(privacyPolicy, 0);
                startActivity(gotoUser);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The same bracket-widening applies to the user-agreement title.
        int startUser = content.indexOf(getString(R.string.privacy_user));
        int endUser = startUser + getString(R.string.privacy_user).length();
        spanContent.setSpan(clickableSpan, startUser - 1, endUser + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 定义特殊效果
        ForegroundColorSpan userSpan = new ForegroundColorSpan(Color.parseColor("#0081ff"));
        // 添加特殊效果
        spanContent.setSpan(userSpan, startUser - 1, endUser + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置内容
        agreenmentContent.setText(spanContent);

        // Accepting saves the flag, shows the push tab and asks for storage permission to start
        // the cache service. Auto-connect itself starts only from onCreate, that is, on a later
        // launch.
        agreenmentBtn.setOnClickListener(
                v -> {
                    // 同意用户协议并启动缓存服务
                    sharedPreferences
                            .edit().putBoolean("eshare_sp_key_agree_service", true).apply();
                    setTabSelection(TAB_PUSH);
                    agreementDialog.dismiss();
                    MainActivityPermissionsDispatcher.startCacheServiceWithPermissionCheck(this);
                });
        // Declining only shows a toast; the dialog stays open.
        disagreeBtn.setOnClickListener(v -> {
            // 不同意用户协议时弹出提示
            ToastUtils.makeText(this, getString(R.string.agreenment_require), Toast.LENGTH_SHORT).show();
        });
        agreementDialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog, which finishes the activity.
        agreementDialog.setOnCancelListener(dialog -> finish());
        agreementDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        agreementDialog.show();
        // The size is set after show() so it applies to the shown window: 75% of the screen width
        // by 50% of the height, for example 810 by 1170 on a 1080 by 2340 screen.
        agreementDialog
                .getWindow()
                .setLayout(
                        (int) (0.75f * ScreenUtils.getScreenWidth(this)), (int) (0.5f * ScreenUtils.getScreenHeight(this)));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // When finishing, finish() has already unbound the server and released the lock, so that
        // is not repeated here.
        if (!isFinishing()) {
            // Destroyed without finish(), e.g. to be recreated: the binding and the wake lock go too.
            unbindWebServer();
            wakeLock.release();
        }
        LogUtils.debug("MainActivity onDestroy>>>>>>>>");
    }

    /**
     * Only the fragment on screen gets the key. Returning true consumes every key, including Back,
     * so the default key handling never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 将按键事件交给当前Fragment处理
        if (currentFragment instanceof PushFragment) {
            ((PushFragment) currentFragment).handleKeyDown(keyCode, event);
        }

        if (currentFragment instanceof MouseFragment) {
            ((MouseFragment) currentFragment).handleKeyDown(keyCode, event);
        }

        if (currentFragment instanceof RemoteFragment) {
            ((RemoteFragment) currentFragment).handleKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Hides the loading dialog when the activity leaves the foreground.
        dismissLoadingDialog();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the @NeedsPermission methods run once the permission is granted.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        // Each return to the foreground hides the loading dialog, redraws the connection header
        // and broadcasts the stop-mirror request.
        dismissLoadingDialog();
        LogUtils.info("onResume");
        updateConnectionStatus();
        super.onResume();
        stopMirrorBroadcast();
    }

    /**
     * 切换底部Tab
     */
    @SuppressLint("NewApi")
    public void setTabSelection(int index) {
        resetBottomIcons();
        resetTextColors();
        // 先获取fragment的事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        detachFragments(transaction);
        switch (index) {
            case TAB_REMOTE: // 遥控
                remoteIcon.setBackgroundResource(R.drawable.remote_selected);
                remoteLabel.setTextColor(Color.BLACK);
                if (remoteFragment == null) {
                    remoteFragment = new RemoteFragment();
                    transaction.add(R.id.id_content, remoteFragment);
                } else {
                    transaction.attach(remoteFragment);
                }
                currentFragment = remoteFragment;
                break;

            case TAB_MOUSE: // 鼠标
                mouseIcon.setBackgroundResource(R.drawable.mouse_selected);
                mouseLabel.setTextColor(Color.BLACK);
                if (mouseFragment == null) {
                    mouseFragment = new MouseFragment();
                    transaction.add(R.id.id_content, mouseFragment);
                } else {
                    transaction.attach(mouseFragment);
                }
                currentFragment = mouseFragment;
                break;

            case TAB_PUSH: // 推送
                pushIcon.setBackgroundResource(R.drawable.push_selected);

                pushLabel.setTextColor(Color.BLACK);
                if (pushFragment == null) {
                    pushFragment = new PushFragment();
                    transaction.add(R.id.id_content, pushFragment);
                } else {
                    transaction.attach(pushFragment);
                }
                currentFragment = pushFragment;
                break;
        }

        // commit() schedules the transaction, so the fragment change happens after this method
        // returns.
        transaction.commit();
    }

    @SuppressLint("NewApi")
    private void detachFragments(FragmentTransaction transaction) {
        // Fragments not created yet are skipped.
        if (remoteFragment != null) {
            transaction.detach(remoteFragment);
        }
        if (mouseFragment != null) {
            transaction.detach(mouseFragment);
        }
        if (pushFragment != null) {
            transaction.detach(pushFragment);
        }
    }

    private void resetTextColors() {
        mouseLabel.setTextColor(getResources().getColor(R.color.unselect_bottom_text));
        pushLabel.setTextColor(getResources().getColor(R.color.unselect_bottom_text));
        remoteLabel.setTextColor(getResources().getColor(R.color.unselect_bottom_text));
    }

    private void resetBottomIcons() {
        remoteIcon.setBackgroundResource(R.drawable.remote_normal);
        mouseIcon.setBackgroundResource(R.drawable.mouse_normal);
        pushIcon.setBackgroundResource(R.drawable.push_normal);
    }

    /**
     * 绑定WebServer服务
     */
    private void bindWebServer() {
        // BIND_AUTO_CREATE starts the service if needed; webServer is filled in later by
        // ServiceConn.
        Intent intent = new Intent(this, WebServer.class);
        intent.setAction("com.zalletia.eshare.intent.WEBSERVER");
        intent.setPackage(getPackageName());
        bindService(intent, webServerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 停止屏幕捕获服务
     */
    private void stopMirrorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
        }
    }

    /**
     * 发送停止镜像广播
     */
    private void stopMirrorBroadcast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // 停机广播
            sendBroadcast(new Intent("com.eshare.mirror.stopmirror"));
    }

    /**
     * unbindService throws when not bound, so a second or early call is ignored; the service is
     * then also stopped explicitly.
     */
    private void unbindWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        try {
            unbindService(webServerConnection);
        } catch (Exception e) {
        }
        stopService(intent);
    }

    private class ServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy; onServiceDisconnected leaves this reference in
            // place.
            webServer = IHttpServer.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private void sendCommand(String command) {
        // Each command is a separate startService call to MsgPassService carrying the text in the
        // "command" extra. The text is a command line, a payload line and an empty line, all ended
        // with CRLF.
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", command);
        startService(intent);
    }

    private void sendByeMessage() {
        // Uses the device model as the sender name, or "EShareClient" when the model is null.
        sendCommand(
                "sayByebye\r\n"
                        + (android.os.Build.MODEL != null ? android.os.Build.MODEL : "EShareClient")
                        + "\r\n\r\n");
    }

    private void sendHelloMessage() {
        sendCommand(
                "sayHello\r\n"
                        + (android.os.Build.MODEL != null ? android.os.Build.MODEL : "EShareClient")
                        + "\r\n\r\n");
    }

    private void sendAuth(int port, String adapterName) {
        // Payload is the external storage path, the web server port and the adapter name,
        // separated by spaces; for example, path P with port 8080 gives "auth\r\nP 8080
        // onelong\r\n\r\n".
        sendCommand(
                "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + adapterName + "\r\n\r\n");
    }

    private void sendCheckMounted(int port, String adapterName) {
        // Same payload layout as sendAuth, under the CheckMounted command name.
        sendCommand(
                "CheckMounted\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + adapterName + "\r\n\r\n");
    }

    private void initServices() {

        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);

        fragmentManager = getSupportFragmentManager();
        contextApp = (ContextApp) getApplication();
        keyDispatcher = new KeyDispatcher(contextApp);
        // Used by startMirror and onActivityResult to request and create the screen projection.
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mirrorManager = MirrorManager.getInstance();

        // 获取电源管理器对象
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // 获取PowerManager.WakeLock对象，最后的参数是LogCat里面打印的Tag
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "eshare:wifi httpServer");

        // Acquired with no timeout. The screen is kept dimmed-on until finish() releases the lock,
        // or onDestroy() when the activity is not finishing.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Runs on the main thread from the delayed post in finish(). If one close throws, the later
     * closes are skipped, but ContextApp's connection and current file are cleared either way.
     */
    private void disconnectDevice() {
        Socket socket = contextApp.getSocket();
        if (socket != null) {
            try {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        contextApp.setConnection(null, null, 0);
        contextApp.setCurrentFile(null);
    }

    private void updateConnectionStatus() {
        // When connected, the saved name, not the live socket's name, is shown; the arrow shows
        // only for a non-empty name. Below Lollipop the mirror button is hidden.
        if (contextApp != null && contextApp.getSocket() != null) {
            SharedPreferences sp =
                    getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE);
            deviceName = sp.getString("device_name", "");
            if (!TextUtils.isEmpty(deviceName)) themeView.setText(deviceName);

            if (deviceName != null && deviceName.length() > 0) {
                arrowIcon.setVisibility(View.VISIBLE);
            } else {
                arrowIcon.setVisibility(View.GONE);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                escreenButton.setVisibility(View.GONE);
            }
        } else {
            // With no socket, the header shows the "unconnect" text and keeps the arrow visible,
            // so the device list is still reachable.
            themeView.setText(getString(R.string.unconnect));
            arrowIcon.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoadingDialog() {
        // Nothing is dismissed while the activity is finishing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void initViews() {
        bottomBar = findViewById(R.id.bottom);
        settingsIcon = findViewById(R.id.sets);
        // Tab parts are looked up inside the bottom bar; the other views are looked up in the
        // whole layout.
        remoteTab = bottomBar.findViewById(R.id.to_remote);
        mouseTab = bottomBar.findViewById(R.id.to_mouse);
        pushTab = bottomBar.findViewById(R.id.to_push);
        escreenButton = findViewById(R.id.escreen);
        remoteIcon = bottomBar.findViewById(R.id.iv_remote);
        mouseIcon = bottomBar.findViewById(R.id.iv_mouse);
        pushIcon = bottomBar.findViewById(R.id.iv_push);
        remoteLabel = bottomBar.findViewById(R.id.tv_remote);
        mouseLabel = bottomBar.findViewById(R.id.tv_mouse);
        pushLabel = bottomBar.findViewById(R.id.tv_push);
        arrowIcon = findViewById(R.id.arrow);
        remoteTab.setOnClickListener(this);
        mouseTab.setOnClickListener(this);
        pushTab.setOnClickListener(this);
        escreenButton.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        themeView = findViewById(R.id.theme);
        deviceListLayout = findViewById(R.id.ll_devicelist);
        deviceListLayout.setOnClickListener(this);
    }

    private void goToHome() {
        // Starts the launcher, which moves this activity to the background without finishing it.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * 获取当前网络WIFISSID
     */
    private String getCurrentWifiSsid() {
        // Both the saved and the current SSID come from this method, so they have the same format,
        // quotes included when the system adds them.
        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo winfo = wifiManager.getConnectionInfo();
        return winfo.getSSID();
    }

    private void startAutoConnect() {
        // Runs off the main thread because it does blocking socket work. It reconnects only when
        // the saved SSID matches the current one, ignoring case, and the saved config is marked
        // valid.
        workerThread =
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences sharePref =
                                        getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE);
                                String deviceNetwork = sharePref.getString("device_network_ssid", "");
                                String currentNetwork = getCurrentWifiSsid();
                                if (deviceNetwork.equalsIgnoreCase(currentNetwork)) {
                                    boolean connectFlag = sharePref.getBoolean("device_config", false);

                                    if (connectFlag) {
                                        connectToSavedDevice(sharePref);
                                        // Refreshes the header one second after the attempt,
                                        // whatever the attempt's outcome.
                                        uiHandler.sendEmptyMessageDelayed(7, 1000);
                                    }
                                }
                            }
                        });
        workerThread.start();
    }

    private void connectToSavedDevice(SharedPreferences sp) {
        // Reads the values ConnectionTask saved, with the same default ports, and overwrites the
        // activity's deviceName and deviceIp.
        int devicePort = sp.getInt("device_port", 2012);
        deviceName = sp.getString("device_name", "");
        deviceIp = sp.getString("device_ip", "");
        int speakerPort = sp.getInt("device_speaker_port", 25123);

        Socket socket = contextApp.getSocket();
        if (socket != null) {
            try {
                socket.getOutputStream().close();
            } catch (Exception e) {
            }

            try {
                socket.getInputStream().close();
            } catch (Exception e) {
            }

            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        int remotePort;
        if (!TextUtils.isEmpty(deviceIp)) {
            try {
                socket = new Socket();
                // A single attempt with a 3 s connect timeout, unlike ConnectionTask's retries; no
                // read timeout is set on this socket.
                socket.connect(
                        new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 3000);
                contextApp.setDevice(socket, deviceIp, deviceName, devicePort);
                contextApp.setSpeakerPort(speakerPort);

                sendHelloMessage();
                try {
                    // Short pause after the hello is queued, before auth.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Polls getPort() for up to 3 s. If the call throws, the failure path through
                // message 0 runs and auth is not sent.
                if (webServer != null) {
                    try {
                        long temptime = System.currentTimeMillis();
                        do {
                            remotePort = webServer.getPort();
                            if (remotePort > 0) {
                                break;
                            }
                        } while ((System.currentTimeMillis() - temptime) < 3 * 1000);

                    } catch (Exception e) {
                        uiHandler.sendEmptyMessage(0);
                        return;
                    }
                } else {
                    remotePort = contextApp.getHttpPort();
                }

                sendAuth(remotePort, "onelong");

                showDeviceConnected(deviceName);
                // Fragment transactions must run on the main thread, so the tab switch is posted.
                uiHandler.post(() -> setTabSelection(TAB_PUSH));
            } catch (Exception e) {
                Log.d("eshare", "connect ip failed..." + deviceIp);
                // On failure the name becomes the "unconnect" text, and message 0 may reopen the
                // device list.
                deviceName = getString(R.string.unconnect);
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * The same instance must be passed to unbindService as to bindService, so it is kept in a
     * field.
     */
    private ServiceConnection webServerConnection = new ServiceConn();

    /** Thread that reconnects to the saved device when on the same Wi-Fi network */
    private Thread workerThread;

    /**
     * Clicking it opens the device list through onClick.
     */
    private RelativeLayout deviceListLayout; // 设备列表
}
