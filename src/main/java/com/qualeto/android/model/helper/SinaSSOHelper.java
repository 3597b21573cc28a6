/*
 * Performs single sign-on through the installed Weibo client. authorize binds the client's remote
 * SSO service, reads from it the package and activity to launch, unbinds it, and starts that
 * activity for a result. Before launching, it checks that the package resolving the intent carries
 * the expected signing certificate. The calling activity must forward its activity result to
 * authorizeCallback. That method turns the result extras into onComplete with a token map, onError
 * with a message, or onCancel on the listener stored by authorize. The package and activity names
 * are static, so all instances share the last values the service returned.
 */
package com.qualeto.android.model.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sina.sso.RemoteSSO;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SinaSSOHelper {

    private Activity activity;
    /**
     * Set by authorize and used by the service callbacks and by authorizeCallback, so authorize
     * must run before authorizeCallback.
     */
    private SinaSSOAuthListener authlistener;
    // 微博服务的签名
    private static final String WEIBO_SIGNATURE = "30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4";

    /**
     * Written in onServiceConnected just before startSingleSignOn reads them; the launch depends
     * on that order.
     */
    private static String ssoPackageName;

    private static String ssoActivityName;

    private final static Logger logger = new Logger(SinaSSOHelper.class);

    /**
     * 鉴权构造函数
     * 
     * @param activity：调用者Activity的实例
     */
    public SinaSSOHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false when the signature check fails or no activity can be started. The caller then
     * reports onCancel; on success the answer arrives later through the activity's result.
     */
    private boolean startSingleSignOn() {
        boolean didSucceed = true;
        Intent intent = new Intent();
        intent.setClassName(ssoPackageName, ssoActivityName);

        // 设置要调用的Activity所在的包名和类名
        intent.putExtra("appKey", "YOUR_SINA_APP_KEY");
        // 在Bundle中放入appkey信息

        intent.putExtra("redirectUri", "http://www.site.example");
        // 在Bundle中放入redirect url 信息

        if (!validateAppSignatureForIntent(activity, intent)) {
            // 检测签名信息
            didSucceed = false;
        } else {
            try {
                // authorizeCallback does not check the request code itself, so the caller's
                // onActivityResult must use this id to route the result there.
                activity.startActivityForResult(intent, R.id.request_code_sina_main_tab_activity);
                // 开始调用服务
            } catch (ActivityNotFoundException e) {
                didSucceed = false;
            }
        }

        return didSucceed;
    }

    /**
     * Resolves the intent to its target package and accepts it only if one of that package's
     * signatures equals WEIBO_SIGNATURE. No resolving activity, or a package that cannot be found,
     * gives false.
     */
    private boolean validateAppSignatureForIntent(Activity activity, Intent intent) {
        boolean validated = false;
        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);

        if (resolveInfo != null) {
            String packageName = resolveInfo.activityInfo.packageName;

            PackageInfo packageInfo;
            try {
                packageInfo = activity.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                for (Signature signature : signatures) {
                    // toCharsString renders the certificate as a hex string, so this is an exact,
                    // case-sensitive text comparison.
                    if (WEIBO_SIGNATURE.equals(signature.toCharsString())) {
                        validated = true;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return validated;
            }
        }

        return validated;
    }

    /**
     * 鉴权接口
     * 
     * @param listener ：鉴权所需的监听器，可用来获取到认证所需的用户信息。
     */
    public void authorize(final SinaSSOAuthListener listener) {
        authlistener = listener;
        // When bindService returns false, no connection callback will come, so the listener is
        // cancelled at once below.
        boolean bindSucceeded = bindRemoteSSOService(new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // 绑定成功，处理绑定的Service

                RemoteSSO remoteSSOservice = RemoteSSO.Stub.asInterface(service);
                try {
                    ssoPackageName = remoteSSOservice.getPackageName();
                    ssoActivityName = remoteSSOservice.getActivityName();
                    // 通过绑定的Service获得授权所需的包名和类名
                } catch (RemoteException e) {
                    logger.e(e);
                    // The unbind goes through the application object because bindRemoteSSOService
                    // bound with the application context.
                    activity.getApplication().unbindService(this);
                    authlistener.onCancel();
                    return;
                }
                boolean singleSignOnStarted = startSingleSignOn();
                // The service is needed only for the two names, so it is unbound right after the
                // launch attempt, whether or not the launch succeeded.
                activity.getApplication().unbindService(this);

                // 解绑service

                if (!singleSignOnStarted) {
                    authlistener.onCancel();
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the service connection is reported to the listener as a cancel rather
                // than an error.
                authlistener.onCancel();
            }
        });
        if (!bindSucceeded) {
            listener.onCancel();
        }

    }

    private boolean bindRemoteSSOService(ServiceConnection conn) {

        Context context = activity.getApplicationContext();
        Intent intent = new Intent("com.sina.weibo.remotessoservice");
        // A service intent must be explicit; the service is the Weibo app's.
        intent.setPackage("com.sina.weibo");
        return context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 处理SSO授权回调
     * 
     * @param requestCode ：请求码
     * @param resultCode ：结果码
     * @param data ：授权回调的数据
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code produces no
        // listener call.
        if (resultCode == Activity.RESULT_OK) {
            // The error code may come in "error" or "error_type", and "error" wins when both are
            // set.
            String error = data.getStringExtra("error");
            if (error == null) {
                error = data.getStringExtra("error_type");
            }

            // 返回Error
            if (error != null) {
                // These two codes mean the user refused, so they map to onCancel rather than
                // onError.
                if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
                    logger.d("Weibo-authorize : " + "Login canceled by user.");
                    authlistener.onCancel();
                } else {
                    String description = data.getStringExtra("error_description");
                    if (description != null) {
                        // For example, "invalid_client" with the description "bad key" is reported
                        // as "invalid_client:bad key".
                        error = error + ":" + description;
                    }
                    logger.d("Weibo-authorize : " + "Login failed: " + error);
                    authlistener.onError(error);
                }
            }
            // 返回Access Token
            else {
                String accessToken = data.getStringExtra("access_token");
                if (!TextUtils.isEmpty(accessToken)) {
                    // expires_in is in seconds and becomes an absolute time in epoch milliseconds.
                    // For example, "3600" gives now + 3,600,000. A missing value or "0" is a token
                    // that does not expire, kept as 0.
                    String expiresIn = data.getStringExtra("expires_in");
                    Long expiresTime = TextUtils.isEmpty(expiresIn) || expiresIn.equals("0") ? 0L
                        : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
                    // Passes for a token that does not expire, or for one whose computed expiry is
                    // still in the future.
                    if (expiresTime == 0 || (System.currentTimeMillis() < expiresTime)) {
                        String refreshToken = data.getStringExtra("refresh_token");
                        logger.d("Weibo-authorize : " + "Login Success! expires = " + expiresTime);
                        // The listener receives the keys accessToken, expire (an absolute Long in
                        // ms, or 0) and refreshToken, which is null when the extra is absent.
                        Map<String, Object> accessParams = new HashMap<String, Object>();
                        accessParams.put("accessToken", accessToken);
                        accessParams.put("expire", expiresTime);
                        accessParams.put("refreshToken", refreshToken);
                        authlistener.onComplete(accessParams);
                    }
                } else {
                    logger.d("Weibo-authorize : "
                            + "Failed to receive access token by SSO");
                    authlistener.onCancel();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel with no data means the user backed out. With data, the "error" extra is
            // passed to onError as is, and it may be null.
            if (data == null) {
                logger.d("Weibo-authorize : " + "Login canceled by user.");
                authlistener.onCancel();
            } else {
                logger.d("Weibo-authorize : " + "Login failed: " + data.getStringExtra("error"));
                authlistener.onError(data.getStringExtra("error"));
            }
        }
    }

}
