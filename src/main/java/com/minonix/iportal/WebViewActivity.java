/*
 * Shows a bundled asset page in a SeuWebView and runs a series of startup probes from onCreate.
 * The shared SeuHttpClient gets a LoginRedirectHandler, a runnable posted on the main thread asks
 * the system to view a photo file three seconds later, and the app then tries to open a
 * security-center auto-start settings screen, with a fallback. getSignature parses each of the
 * package's signing certificates and prints their fields along with MD5 and SHA-1 fingerprints,
 * which come from the static digest helpers and hexify. A standalone main prints a small JSON
 * object.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.login.LoginRedirectHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
	/**
	 * Created in onCreate and set as the whole content view, so no layout file is involved.
	 */
	SeuWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new SeuWebView(this);
		webView.setCurWindowId("w654");
        Intent intent = new Intent();
        intent.putExtra("token", "");
        intent.putExtra("appName", "");
	    intent.putExtra("appBundleId", "");
	    intent.putExtra("timestamp", "");
	    ComponentName loginComponent = new ComponentName("cn.edu.seu.iportal", "com.minonix.iportal.api.LoginActivity");
	    intent.setComponent(loginComponent);
	    // Stores an empty JSON object under login_user, so a reader of that key finds no user
	    // fields.
	    SeuMobileUtil.putStringFromSharedPreferences(SeuMobileUtil.getContext(), "login_user", "{}");
	    JSAddress address = new JSAddress("w", String.valueOf(11));
	    webView.loadUrl("file:///android_asset/www/ddd.html", address.toString());
	    Button btn = new Button(this);
	    // The cast requires the wrapped client to be a DefaultHttpClient, or a ClassCastException
	    // is thrown; the redirect handler is installed before any request is sent from this
	    // screen.
	    DefaultHttpClient httpClient  = (DefaultHttpClient) SeuHttpClient.getClient().getHttpClient();
	    httpClient.setRedirectHandler(new LoginRedirectHandler(true));
	    
	    btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty params, so the POST carries no form fields.
				RequestParams params = new RequestParams();
				SeuHttpClient
						.getClient()
						.post("http://203.0.113.187:8080/TestServ/redirect/index.jsp",
								params, new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {
										String content;
										try {
											// A null body becomes the literal text null, so Log.i
											// always receives a non-null message.
											content = responseBody==null ? "null" : new String(responseBody, "UTF-8");
											Log.i("onSuccess", content);
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										
										Log.i("onSuccess", "queryIndexApps111111");
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] responseBody, Throwable error) {
										Log.i("onFailure", "queryIndexApps");
									}
								});
				
			}
		});
	    setContentView(webView);
	    
	    // The Handler is created on the main thread inside onCreate, so the runnable runs on the
	    // main looper about 3000 ms later, after onCreate has returned.
	    final Handler handler = new Handler(); 
		Runnable openAttachment = new Runnable() {
			public void run() {
				Intent intent = new Intent(Intent. ACTION_VIEW );
				// The path is the SD root plus /Downloads/SamplePhoto.jpg, and File.toURI turns it
				// into a file: scheme URI.
				String longPath = SeuMobileUtil.getSDPath()+"/Downloads/SamplePhoto.jpg"; 
				File file = new File(longPath);
				Uri uri =Uri.parse(file.toURI().toString());
				
				intent.setData(uri);
				// setDataAndType replaces the data set on the previous line and adds a wildcard
				// MIME type so any viewer may match; startActivity throws
				// ActivityNotFoundException if none does.
				intent.setDataAndType(uri, "*/*" ); 
				startActivity(intent);
			}
		};
	handler.postDelayed(openAttachment, 3000);
		

	    Intent threadTestIntent = new Intent();
	    
	    ComponentName componentName = new ComponentName("com.minonix.list", "com.minonix.samp.ThreadTestActivity");
	    threadTestIntent.setComponent(componentName);
	    
       // Called unconditionally, so the auto-start settings screen is launched each time this
       // activity is created.
       startSecurity();
       
       // Holds the joined char-string form of all signatures, or null if the package lookup or
       // certificate parsing failed.
       String signature = getSignature();
       System.out.println(signature);
       
       PackageManager pm = getPackageManager();
	    // checkPermission reports whether this package holds the boot-completed permission; the
	    // result is only printed.
	    boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.RECEIVE_BOOT_COMPLETED", getPackageName()));
	    System.out.println("permission:" + permission);
	}
	
    /**
     * 打开MIUI自启动管理界面
     */
    private void startSecurity() {
        // Tries the security-center auto-start screen first, passing this package name in
        // extra_pkgname; FLAG_ACTIVITY_NEW_TASK is set because the launch goes through the
        // application context, not an Activity.
        try {
            Intent intent = new Intent(
                    "miui.intent.action.OP_AUTO_START");
            intent.setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
            intent.putExtra("extra_pkgname", getApplicationContext().getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Runs when the first activity is absent: it builds an explicit launcher-style intent
            // for the other security package's auto-start list, and if that is missing too the
            // second exception is only printed.
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setClassName("com.lbe.security.miui",
                    "com.lbe.security.ui.AutoStartAppList");
            // The app's own launch intent is only logged, not started.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            Log.e("intent", launchIntent.getClass().getName());
            Log.e("intent", launchIntent.toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.lbe.security.miui");
            Log.e("intent", intent.toString());
            Log.e("intent", intent.getClass().getName());

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }
    
    /**
     * For each signing certificate, parses it as X.509, prints its fields and fingerprints, and
     * appends Signature.toCharsString to the result; with two signatures, the returned string is
     * their two char-strings joined without a separator.
     */
    public String getSignature() {
    	StringBuilder sb = new StringBuilder();
    	String pkgname = getPackageName();

    	if (TextUtils.isEmpty(pkgname)) {
    	   Toast.makeText(this, "应用程序的包名不能为空！", Toast.LENGTH_SHORT);
    	} else {
    	  try {
    	      PackageInfo packageInfo = getPackageManager().getPackageInfo(
    	        pkgname, PackageManager.GET_SIGNATURES);
    	      Signature[] signatures = packageInfo.signatures;
    	      //解析Signature需要使用到的对象
    	      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
    	      for (Signature signature : signatures) {
    	      ByteArrayInputStream bais = new ByteArrayInputStream(signature.toByteArray());
    	      //解析获得证书实例
    	      X509Certificate cer = (X509Certificate) certFactory.generateCertificate(bais);
    	      cer.getIssuerX500Principal();
    	      System.out.println("publicKey:" + cer.getPublicKey());
    	      System.out.println("serialNumber:" + cer.getSerialNumber());
    	      System.out.println("subjectDN:" + cer.getSubjectDN());
    	      System.out.println("SigAlgName:" + cer.getSigAlgName());
    	      System.out.println("SigAlgOID:" + cer.getSigAlgOID());
    	      // Both fingerprints hash the certificate's full encoded form from getEncoded, not
    	      // just its public key.
    	      System.out.println("MD5:" + getMD5ThumbPrint(cer.getEncoded()));
    	      System.out.println("SHA1:" + getSHA1ThumbPrint(cer.getEncoded()));
    	      // getExtendedKeyUsage returns null when the extension is absent, so it is checked
    	      // before iterating.
    	      if (cer.getExtendedKeyUsage() != null) {
    	      for (String key : cer.getExtendedKeyUsage()) {
    	      System.out.println(key + ":" + cer.getExtensionValue(key));
    	      }
    	      }

    	      sb.append(signature.toCharsString());
    	      }
    	      // Returned from inside the try; each caught exception falls through to the null
    	      // return at the end.
    	      return sb.toString();
    	   } catch (PackageManager.NameNotFoundException e) {
    	            e.printStackTrace();
    	    } catch (CertificateException e) {
    	              e.printStackTrace();
    	    } catch (NoSuchAlgorithmException e) {
    	        e.printStackTrace();
    	    } 
    	  }
		return null;
    }
    
    /**
     * Hashes the bytes with MD5 and returns lowercase hex, 32 characters for the 16-byte digest.
     */
    public static String getMD5ThumbPrint(byte[] byts) throws NoSuchAlgorithmException, CertificateEncodingException{
        MessageDigest md = MessageDigest.getInstance( "MD5" );
        md.update(byts);
        byte[] digest = md.digest();
        return hexify(digest);
    }

     /**
      * Same as the MD5 helper but uses SHA-1, giving 40 hex characters for the 20-byte digest.
      */
     public static String getSHA1ThumbPrint(byte[] byts) throws NoSuchAlgorithmException, CertificateEncodingException{
         MessageDigest md = MessageDigest.getInstance( "SHA-1" );
         md.update(byts);
         byte[] digest = md.digest();
         return hexify(digest);
     }
     /**
      * Turns each byte into two lowercase hex digits, high nibble first; an empty array gives an
      * empty string.
      */
     public static String hexify(byte[] bytes) {

         char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

         // Capacity is exactly two characters per byte.
         StringBuffer buf = new StringBuffer(bytes.length * 2);

         for (int i = 0; i < bytes.length; ++i) {
             // Masking before shifting keeps negative bytes in range: byte 0xAB (-85) masks to
             // 0xA0, shifts to 10 and gives 'a', then 0x0B gives 'b', so the result is "ab".
             buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
             buf.append(hexDigits[bytes[i] & 0x0f]);
         }

         return buf.toString();
     }
     
     /**
      * Standalone entry point that does not touch the activity; it prints {"abc":"hllo"}.
      */
     public static void main(String[] args) {
    	JSONObject obj = new JSONObject(); 
    	try {
			obj.put("abc", "hllo");
			System.out.println(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
   }
