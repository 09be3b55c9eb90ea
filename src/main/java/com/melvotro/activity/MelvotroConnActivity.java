/*
 * Drives a client's login to a remote gateway as a chain of short-lived SSL connections, and hosts
 * the connecting and connected screens inside one activity group. A tap on connect runs two web
 * exchanges: a version check, then a login-mode query. The returned login_flag picks which login
 * activity opens, with that flag as its request code. onActivityResult turns the returned
 * credentials into a form body in contype and hands it to a worker thread running loginProcess,
 * which logs in, fetches policy, reports device info, logs into the proxy, starts the alive
 * service and posts to mHandler so connectSuccess swaps views on the UI thread. The beans fcb,
 * scb, tcb and pcb carry each step's reply into the next, so the steps must run in this order.
 */
package com.melvotro.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.melvotro.R;
import com.melvotro.activity.view.CertCreateView;
import com.melvotro.bean.FirstConnBean;
import com.melvotro.bean.PolicyConnBean;
import com.melvotro.bean.ProxyConnBean;
import com.melvotro.bean.SecondConnBean;
import com.melvotro.bean.ThirdConnBean;
import com.melvotro.conn.ConnectPolicy;
import com.melvotro.conn.ConnectProxy;
import com.melvotro.conn.ConnectWeb;
import com.melvotro.conn.MelvotroSSLSocket;
import com.melvotro.dlg.WaitDlg;
import com.melvotro.util.BASE64Encoder;
import com.melvotro.util.MelvotroLog;
import com.melvotro.util.MelvotroUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.SSLSocket;

/**
 * Activity group whose FrameLayout holds embedded activity views: HostConnActivity at start and
 * ConnSuccessActivity after a login. The socket, connector and bean fields are reused and
 * overwritten by every step, whichever thread runs it.
 */
public class MelvotroConnActivity extends ActivityGroup {
	
	/**
	 * Device details gathered in loginProcess and sent as the system-info record; each becomes
	 * "Unknown" when its source yields null.
	 */
	String cpu = null, mem = null, sdk_version = null, mac = null;
	
	/**
	 * Host for every connection, set through setHost. The fixed port 443 below is used only for
	 * web exchanges; policy and proxy ports come from tcb and pcb.
	 */
	public String host = null;
	int port = 443;

	/**
	 * Current SSL socket; each step replaces it and closes it in a finally block, so no socket is
	 * kept open between steps.
	 */
	SSLSocket socket = null;
	ConnectWeb cw = null;
	ConnectPolicy cp =  null;
	ConnectProxy cpx = null;
	
	/**
	 * Replies in step order: fcb holds the version, scb the login mode and keysid, tcb the login
	 * or cert-center result with policy port and imsisid, pcb the policy with proxy start field
	 * and user id, and pxcb the proxy login or logout. Later steps read earlier beans, so a step
	 * run before its predecessor reads null.
	 */
	FirstConnBean fcb = null;
	SecondConnBean scb = null;
	ThirdConnBean tcb = null;
	PolicyConnBean pcb = null;
	ProxyConnBean pxcb = null;
	
	/**
	 * Certificate directory resolved in onCreate; target of getCert and of deleteCertFile.
	 */
	String melvotroCertPath = null;
	
	WaitDlg dlg;
	/**
	 * Form body of the current login, written on the UI thread by the login helpers and read by
	 * the worker thread they start. createCert extends it, so it must still hold the cert-center
	 * body at that point.
	 */
	String contype = null;
	
	String mSdPath;
	
	/**
	 * User id from the cert-center form; deleteCertFile matches file names against it, so
	 * loginCertCenter must have set it before a certificate is created.
	 */
	String certUserid = null;
	/**
	 * imsisid from the latest third connection, stored even when that reply carries an error;
	 * exposed through getImsisid.
	 */
	String imsisid = null;
	public String connStr = null;
	
	MelvotroSSLSocket ts;
	/**
	 * Manager of the embedded activities. hca is HostConnActivity's decor view, which
	 * connectSuccess hides when the success view is added.
	 */
	LocalActivityManager LAM;
	Intent intent;
	FrameLayout frame;
	
	View hca;
	View csa;
	
	/**
	 * Request codes. The first four equal the numeric login_flag values from the second
	 * connection, so the parsed flag serves as both switch key and request code. 9 and 10 lie
	 * outside that range, so they never collide with a flag.
	 */
	static final int LOGINIDPASS = 0;
	static final int LOGINCERT = 1;
	static final int LOGINIDPASSORCERT = 2;
	static final int LOGINIDPASSANDCERT = 3;
	static final int CONNSUCCESS_ACTIVITY = 9;
	static final int CERTCREATE = 10;
	/**
	 * login_flag parsed in connectMelvotro. callLoginCertActivity reads it later to reopen the
	 * matching login screen after a certificate is issued. Starts at 0, the ID/password mode.
	 */
	int loginFlag = 0;
	
	/**
	 * Bound to the thread that creates the activity, the main thread. loginProcess, running on a
	 * worker thread, sends message 1 here so that connectSuccess runs where views may be touched.
	 * Other message codes are ignored.
	 */
	public Handler mHandler = new Handler() {
	    public void handleMessage(Message m) {
	        if(m.what==1) {  
                connectSuccess();
            }
	    	}
	    };

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Appends the version name to the window title; for example, title "Connect" with version
        // name 2.1 becomes "Connect(V2.1)".
        String title = this.getTitle().toString();
    	title += "(V" + MelvotroUtil.getVersionName(this) + ")";
    	System.out.println("title : " + title);
    	
        super.setTitle(title);
        
        // Initialised before anything writes to MelvotroLog.
        MelvotroLog.initialize(this);
        
		frame = (FrameLayout)this.findViewById(R.id.framelayout);
        LAM = this.getLocalActivityManager();
        
        // Starts HostConnActivity inside this group under the id "HostConnActivity" and shows its
        // decor view in the frame; connectSuccess later hides this same view.
        this.intent = new Intent();
        this.intent.setClass(MelvotroConnActivity.this, HostConnActivity.class);
        hca = LAM.startActivity("HostConnActivity", this.intent).getDecorView();
        hca.setVisibility(View.VISIBLE);
        frame.addView(hca);
        
        melvotroCertPath = MelvotroUtil.makeMelvotroDir("/Certs");
    }

	/**
	 * Click handler wired from the layout. Close cancels this app's notifications before
	 * finishing. Connect starts the connection chain on the calling UI thread. Other ids do
	 * nothing.
	 */
	public void mOnClick(View v) {
		switch (v.getId()) {
			case R.id.close : {
				System.out.println("MelvotroConnActivity close");
				
				// NOTIFICATION CANCLE
				NotificationManager mNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    	if (mNotiManager != null)
		    		mNotiManager.cancelAll();
				
				finish();
		    	
		    	break;
			}
			case R.id.connect: {
				System.out.println("connect");
				
				connectMelvotro();
				
				break;
			}
		}
	}

	/**
	 * Must be called before connect; connectMelvotro and every later step use this host.
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * Runs the first two web exchanges on the caller's thread, then opens a login screen. bol
	 * stays true only when the first reply has err "0", the server version equals the app's
	 * version code, and the second reply has err "0". Every other path closes the wait dialog and
	 * shows a message, without a login screen. Each exchange opens its own socket and closes it in
	 * its own finally block.
	 */
	public void connectMelvotro() {
		MelvotroLog.write("----- Connecting Start -----");
		
		boolean bol = true;
		
		// The wait dialog stays up through both exchanges; each failure branch and the call after
		// the second exchange close it.
		showProgress();
		
		try {
			System.out.println("-----------------------------------------------------");
			
			//ssl socket
			try {
				//ssl tunnelling socket
				
				String certificateFilesDir = MelvotroUtil.makeMelvotroDir("/files");
	    		File f = new File(certificateFilesDir + "/webcerts");
					
				// The last argument selects the kind of socket ("web", "policy" or "proxy")
				// matching the step that uses it.
				ts = new MelvotroSSLSocket(this, host, port, "web");
				socket = ts.getSSLSocket();
				cw = new ConnectWeb(socket, host);
				
				//first connect
				fcb = cw.getFirstConn();
				
				// A null reply, or any err other than "0" compared ignoring case, aborts. The
				// return still runs the inner and outer finally blocks, so the socket is closed.
				if ( fcb == null || !fcb.getErr().equalsIgnoreCase("0")) {
					stopProgress();
					
					MelvotroLog.write("W : FirstConn() Fail : " + (fcb == null ? null : fcb.getErr()));
					showAlertDialog("First", fcb == null ? null : fcb.getErr());
					
					return;
				} 
				else {
					String tVersion = fcb.getMversion();
					System.out.println("############### tVersion : " + tVersion);
					
                    // The check compares integers. Server "12" against app version code 10 offers
                    // an update; server "8" against 10 asks the user to reinstall the server's
                    // version. Only equal numbers keep bol true. A non-numeric string throws
                    // NumberFormatException, which the catch below handles as a first-connection
                    // failure.
                    if (tVersion != null) {
                    	int t_version = Integer.parseInt(tVersion);
                    	System.out.println("MelvoTro Version : " + t_version);
                    	
                    	int m_version = MelvotroUtil.getVersionCode(this);
                    	System.out.println("Mobile Version : " + m_version);
                    
                    	if (t_version > m_version) {
                    		MelvotroLog.write("W : FirstConn() Version Check : SSLVPN Mobile Application Verstion(" + t_version 
                    				+ ") than Your Mobile Application Version(" + m_version + "), is the latest. : SSLVPN Version : " 
                    				+ t_version + ", Mobile Version : " + m_version);
                    		
                            bol = false;
                    		
                    		stopProgress();
                    		
                    		// Non-cancelable dialog. Its positive button starts a wait dialog and
                    		// a download thread, so the file transfer never runs on the UI thread;
                    		// its negative button only closes the dialog.
                    		new AlertDialog.Builder(this)
                            .setTitle("UPDATE")
                            .setCancelable(false)
                            .setMessage("장비의 모바일 어플리케이션(" + t_version + ")이 " + 
                            		    "현재 모바일에 설치된 어플리케이션(" + m_version + ")보다 최신 버젼입니다.\n" +
                            		    "장비에 설치된 최신 버젼으로 업데이트 하시겠습니까?")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                	// dlg is replaced here, and melvotroApkFileDownload stops this
                                	// same instance when it finishes.
                                	dlg = new WaitDlg(MelvotroConnActivity.this, R.style.WaitCustomDialog);
		                			dlg.start();
		                			
		                			Thread fileDownLoadThread = new Thread() { //쓰레드 사용
		                                public void run() {
		                                    melvotroApkFileDownload(host);   
		                                }
		                            };
		                            fileDownLoadThread.start();
                                }
                            })
                            .setNegativeButton("취소", null).show();
                    	}
                    	else if (t_version < m_version) {
                    		MelvotroLog.write("W : FirstConn() Version Check : Your Mobile Application Verstion(" + m_version 
                    				+ ") than SSLVPN Mobile Application Version(" + t_version + "), is the latest. : Mobile Version : " + m_version 
                    				+ ", SSLVPN Version : " + t_version);
                    		
                    		bol = false;
                    		
                    		stopProgress();
                    		
                    		new AlertDialog.Builder(this)
                            .setTitle("UPDATE")
                            .setCancelable(false)
                            .setMessage("현재 모바일 어플리케이션(" + m_version + ")이 " + 
            		                    "장비의 모바일 어플리케이션(" + t_version + ")보다 최신 버젼입니다.\n" +
            		                    "장비에 접속하시려면 기존의 모바일에 설치된 어플리케이션을 삭제하신 후 장비의 모바일 버젼으로 재설치 해주시길 바랍니다.")
                            .setPositiveButton("확인", null).show();
                    	}
                    } 
                    else {
                    	// A missing version is treated like a mismatch: no second connection and
                    	// no login screen.
                    	MelvotroLog.write("W : FirstConn() Version Check : There is no version for SSLVPN.");
                    	
                    	bol = false;
                    	
                    	stopProgress();
                    	
                    	new AlertDialog.Builder(this)
                        .setTitle("UPDATE")
                        .setCancelable(false)
                        .setMessage("장비의 모바일 어플리케이션 버젼 정보가 없습니다. 모바일용 패치를 적용시켜 주시길 바랍니다.\n" +
                        		    "자세한 사항은 관리자에게 문의하세요")
                        .setPositiveButton("확인", null).show();
                    }
				}
			} 
			catch (Exception e) {
				// Any exception from the socket, the parse or the reply sets bol false, so the
				// second exchange is skipped.
				MelvotroLog.write("E : FirstConn() Exception : " + e);
				
				bol = false;
				
				System.out.println("First Exception !!!");
				
				e.printStackTrace();
				
				stopProgress();
    			
    			showAlertDialog("First", e.getMessage());
			}
			finally {
				if (socket != null) {
					try { 
						socket.close(); 
					}
					catch(Exception e) {
						e.printStackTrace();
					}
		    	}
			}
			
			// fcb is non-null here, because every null case either returned or set bol false.
			if (bol) {
				MelvotroLog.write("N : FirstConn() Success" +
						": err="+fcb.getErr() +
						", lang="+fcb.getLang() + 
						", m_version="+fcb.getMversion() +
						", file_path="+fcb.getFile_path());
						
				System.out.println("-----------------------------------------------------");
				
				// second connect
				try {
					// Fresh socket for the second exchange; the first one was closed in its
					// finally block.
					ts = new MelvotroSSLSocket(this, host, port, "web");
					socket = ts.getSSLSocket();
					
					cw = new ConnectWeb(socket, host);
					scb = cw.getSecondConn();
					
					// On failure the method returns here. bol stays true, but the return skips
					// everything after it.
					if( scb == null || !scb.getErr().equalsIgnoreCase("0")) {
						MelvotroLog.write("W : SecondConn() Fail : " + (scb == null ? null : scb.getErr()));
						
						stopProgress();
						
						showAlertDialog("Second", scb == null ? null : scb.getErr());
						
						return;
					}
				} 
				catch(Exception e) {
					MelvotroLog.write("E : SecondConn() Exception : " + e);
					
					bol = false;
					
					System.out.println("Second Exception !!!");
					
					e.printStackTrace();
					
					stopProgress();
					
					showAlertDialog("Second", e.getMessage());
				}
				finally {
					if (socket != null) {
						try { 
							socket.close(); 
						}
						catch(Exception e) {
							e.printStackTrace();
						}
			    	}
				}
			}
				
			// Closes the dialog on every path that reaches here, including one where the catch
			// already did; stopProgress does nothing when no dialog is alive.
			stopProgress();
		
			if (bol) {
				MelvotroLog.write("N : SecondConn() Success" +
						": err="+scb.getErr() +
						", keysid="+scb.getKeysid() + 
						", cert_auth="+scb.getCert_auth() +
						", login_flag="+scb.getLogin_flag());
						
				System.out.println("-----------------------------------------------------");
					
				// Integer parse of login_flag. Non-numeric text throws into the outer catch, which
				// logs and opens no screen.
				loginFlag = Integer.parseInt(scb.getLogin_flag());
				System.out.println("loginFlag : " + loginFlag);
				
				// Each case opens the login activity whose request code equals the flag, so
				// onActivityResult can route its result. Any unknown number falls back to
				// ID/password with request code 0.
				switch (loginFlag) {
					case LOGINIDPASS : {
						MelvotroLog.write("N : ID_PASS");
						
						System.out.println("ID PASS");
						
						Intent intent = new Intent(this, LoginIdPassActivity.class);
		                startActivityForResult(intent, LOGINIDPASS);
			            	
						break;
	        		}
	            	case LOGINCERT : {
	            		MelvotroLog.write("N : CERT");
						
	            		System.out.println("CERT");
	            		
	            		// Parsing cert_auth makes a non-numeric value abort through the outer
	            		// catch, but the number itself is not passed on.
	            		int certAuth = Integer.parseInt(scb.getCert_auth());
	            		System.out.println("certAuth : " + certAuth);            		
	            		
	        			Intent intent = new Intent(this, LoginCertActivity.class);
		                startActivityForResult(intent, LOGINCERT);
	            
	                    break;
	            	}
	            	case LOGINIDPASSORCERT : {
	            		MelvotroLog.write("N : ID_PASS OR CERT");
						
	            		System.out.println("ID_PASS OR CERT");
	            		
	            		int certAuth = Integer.parseInt(scb.getCert_auth());

	            		Intent intent = new Intent(this, LoginIdPassOrCertActivity.class);
		                startActivityForResult(intent, LOGINIDPASSORCERT);
		            
	            		break;
	            	}
	            	case LOGINIDPASSANDCERT : {		
	            		MelvotroLog.write("N : ID_PASS AND CERT");
						
	            		System.out.println("ID_PASS AND CERT");
	            		
	            		int certAuth = Integer.parseInt(scb.getCert_auth());
	            		
	            		Intent intent = new Intent(this, LoginIdPassAndCertActivity.class);
		                startActivityForResult(intent, LOGINIDPASSANDCERT);
		                
	            		break;
	            	}
	            	default: {
	            		MelvotroLog.write("N : DEFAULT : ID_PASS");
						
	            		System.out.println("Default");
	            		
						Intent intent = new Intent(this, LoginIdPassActivity.class);
		                startActivityForResult(intent, LOGINIDPASS);	
		                
		                break;
	            	}
            	}
			}
			
			MelvotroLog.write("----- Connecting End -----");
		}
		catch(Exception e) {
			MelvotroLog.write("E : connectMelvotro() Exception : " + e);
			
			System.out.println("connectMelvotro() Exception !!!");
			
			e.printStackTrace();
		}
		finally {
			if (socket != null) {
				try { 
					socket.close(); 
				}
				catch(Exception e) {
					e.printStackTrace();
				}
	    	}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arrive on the UI thread. Every login case acts only on RESULT_OK, so a cancelled
		// login screen leaves the activity idle on the host view.
		switch (requestCode) {
			case LOGINIDPASS : {
				if (resultCode == RESULT_OK) {
					System.out.println("LOGINIDPASS !!!");

					loginIdPass(data);
				}
				
				break;
			}
			
			case LOGINCERT : {
				System.out.println("LOGINCERT !!!");
				System.out.println("resultCode : " + resultCode);
				
				if (resultCode == RESULT_OK) {
					// The "type" extra picks the login variant; a value matching no branch is
					// ignored. On RESULT_OK the data intent and its type are dereferenced
					// directly, so the login screens must supply both.
					String type = data.getStringExtra("type");
					System.out.println("type : " + type);
					
					if (type.equalsIgnoreCase("cert")) {
						loginCert(data);
					}
					else if (type.equalsIgnoreCase("certcenter")) {
						loginCertCenter(data);
					}
				}
				
				break;
				
			}
			
			case LOGINIDPASSORCERT : {
				if (resultCode == RESULT_OK) {
					System.out.println("LOGINIDPASSORCERT !!!");

					String type = data.getStringExtra("type");
					System.out.println("type : " + type);
					
					if (type.equalsIgnoreCase("idpass")) {
						loginIdPass(data);
					}
					else if (type.equalsIgnoreCase("cert")) {
						loginCert(data);
					}
					else if (type.equalsIgnoreCase("certcenter")) {
						loginCertCenter(data);
					}
				}
				
				break;
			}
			
			case LOGINIDPASSANDCERT : {
				if (resultCode == RESULT_OK) {
					System.out.println("LOGINIDPASSANDCERT !!!");
					
					String type = data.getStringExtra("type");
					System.out.println("type : " + type);
					
					if (type.equalsIgnoreCase("idpassandcert")) {
						loginIdPassAndCert(data);
					}
					else if (type.equalsIgnoreCase("certcenter")) {
						loginCertCenter(data);
					}
				}
				
				break;
			}
			
			// Nothing follows a result from the success screen.
			case CONNSUCCESS_ACTIVITY : {
            	break;
            }
			
			// Result of CertCreateView. createCert expects contype to still hold the cert-center
			// body built by loginCertCenter.
			case CERTCREATE : {
				if (resultCode == RESULT_OK) {
					createCert(data);
				}
        
            	break;
            }
            
			// Other request codes go to the ActivityGroup handling.
			default : {
            	super.onActivityResult(requestCode, resultCode, data);
            	
            	break;
            }
		}
	}
	
	/**
	 * Logs out of the proxy and finishes. It reads pcb for the proxy port and user id, so it
	 * depends on a completed loginProcess. With pcb null, the NullPointerException is caught, the
	 * dialog stopped, and the activity still finishes. A reply with an error shows a dialog and
	 * returns without finishing.
	 */
	public void melvotroConnClose() {
		showCloseProgress();
		
		// Alive Check Service Stop
		Intent aliveIntent = new Intent(".service.Alive");
		// Stops the alive service that loginProcess started with the same action string.
		stopService(aliveIntent);
		
		System.out.println("################### MelvotroConnActivity ::  Alive Check Service Stop !!!");
		
		MelvotroLog.write("----- All Alive Service Stop -----");
		MelvotroLog.write("----- Proxy Logout -----");
		
		System.out.println("-----------------------------------------------------");
		
		try {
			// The proxy port is element 1 of pcb's start field split on "#", the same port
			// loginProcess used for the proxy login and the alive service.
			int proxyLogoutPort = Integer.parseInt(MelvotroUtil.getData(pcb.getStart(), "#")[1]);
			ts = new MelvotroSSLSocket(this, host, proxyLogoutPort, "proxy");
			socket = ts.getSSLSocket();
			
			cpx = new ConnectProxy(socket);
			pxcb = cpx.getProxyLogout(pcb.getUserId());
			
			if ( pxcb == null || !pxcb.getErr().equalsIgnoreCase("0")) {
				stopProgress();
				
				MelvotroLog.write("W : getProxyLogout() Fail : " + (pxcb == null ? null : pxcb.getErr()));
				showAlertDialog("PROXY", pxcb == null ? null : pxcb.getErr());
				
				return;
			} 
		}
		catch (Exception e) {
			stopProgress();
			
			MelvotroLog.write("E : getProxyLogout() Exception : " + e);
			
			e.printStackTrace();
		}
		finally {
			if (socket != null) {
				try {
					socket.close();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
	    	}
		}
		
		stopProgress();
		
		finish();
	}
		
	/**
	 * Builds the ID/password form body and runs loginProcess on a new thread, so network work
	 * stays off the UI thread. loginselect "0" marks this mode, and cert stays empty.
	 */
	private void loginIdPass(Intent data)	{
		MelvotroLog.write("----- ID_PASS Login -----");
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The device id from TelephonyManager is Base64 encoded and sent as pcid; all three
		// credential helpers derive it the same way.
		String imeiStr = tm.getDeviceId();
		
		// PC ID
		String pcId = new BASE64Encoder().encode(imeiStr.getBytes());
		String userId = data.getStringExtra("userid");
		String userPass = data.getStringExtra("userpass");
		String loginSelect = "0";
		// User id and password pass through formValue for EUC-KR URL encoding; for example, "a
		// b&c" becomes "a+b%26c", so reserved characters cannot split the body. keysid comes from
		// the second connection.
		contype = "contype=TP&keysid="+scb.getKeysid()+"&userid="+formValue(userId)+"&passwd="+formValue(userPass)+"&pcid="+pcId+"&loginselect="+loginSelect+"&cert=&vid=";
		
		Thread loginThread = new Thread() { //쓰레드 사용
            public void run() {
            	loginProcess(contype);    
            }
        };
        
        loginThread.start();
	}
	
	/**
	 * Certificate login: loginselect "1", an empty password, and the Base64 certificate text from
	 * the login screen inserted as given, without formValue.
	 */
	private void loginCert(Intent data) {
		MelvotroLog.write("----- CERT Login -----");
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String imeiStr = tm.getDeviceId();
		
		// PC ID
		String pcId = new BASE64Encoder().encode(imeiStr.getBytes());
		String userId = data.getStringExtra("userid");
		String base64Cert = data.getStringExtra("base64Cert");
		String loginSelect = "1";
		
		contype = "contype=TP&keysid="+scb.getKeysid()+"&userid="+formValue(userId)+"&passwd=&pcid="+pcId+"&loginselect="+loginSelect+"&cert="+base64Cert+"&vid=";

		System.out.println("contype : " + contype);
		
		Thread loginThread = new Thread() { //쓰레드 사용
            public void run() {
            	loginProcess(contype);    
            }
        };
        
        loginThread.start();
	}
	
	private void loginIdPassAndCert(Intent data)	{
		MelvotroLog.write("----- ID_PASS AND CERT Login -----");
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String imeiStr = tm.getDeviceId();
		
		// PC ID
		String pcId = new BASE64Encoder().encode(imeiStr.getBytes());
		// User Name
		String userId = data.getStringExtra("userid");
		// pw
		String userPass = data.getStringExtra("userpass");
		// cert
		String base64Cert = data.getStringExtra("base64Cert");

		// loginselect "3" sends both the password and the certificate in one body.
		String loginSelect = "3";
		
		contype = "contype=TP&keysid="+scb.getKeysid()+"&userid="+formValue(userId)+"&passwd="+formValue(userPass)+"&pcid="+pcId+"&loginselect="+loginSelect+"&cert="+base64Cert+"&vid=";

		Thread loginThread = new Thread() { //쓰레드 사용
            public void run() {
            	loginProcess(contype);    
            }
        };
        
        loginThread.start();
	}
	
	/**
	 * Cert-center check. It sends the cert-center id and password with retype=CL to
	 * cpcertlogincheck.jsp and, on success, opens CertCreateView with request code CERTCREATE.
	 * Unlike the other helpers, this exchange runs directly in the caller before the next screen
	 * opens. certUserid is kept for deleteCertFile.
	 */
	private void loginCertCenter(Intent data) {
		MelvotroLog.write("----- CERT CENTER Login -----");
		
		certUserid = data.getStringExtra("userid");
		String passwd = data.getStringExtra("passwd");
		
		// Body shape, for example "certuserid=u1&certpwd=p&contype=TP&retype=CL&keysid=K".
		// createCert relies on the "&retype=CL&" segment inside it.
		contype = "certuserid="+formValue(certUserid)+"&certpwd="+formValue(passwd)+"&contype=TP&retype=CL&keysid="+scb.getKeysid();
		
		MelvotroLog.write("----- Cert Center ID_PASS Login -----");
		
		boolean bol = true;
		System.out.println("-----------------------------------------------------");
		
		try {
			ts = new MelvotroSSLSocket(this, host, port, "web");
			socket = ts.getSSLSocket();
			cw = new ConnectWeb(socket, host);
			tcb = cw.getCertCenterConn("cpcertlogincheck.jsp", contype);
			
			if ( tcb == null || !tcb.getErr().equalsIgnoreCase("0")) {
				stopProgress();
				
				MelvotroLog.write("W : getCertCenterConn() Fail : " + (tcb == null ? null : tcb.getErr()));
				showAlertDialog("LoginCertCenterProcess :: getCertCenterConn", tcb == null ? null : tcb.getErr());
				
				return;
			} 
		}
		catch(Exception e) {
			MelvotroLog.write("E : getCertCenterConn() Exception : " + e);
			
			bol = false;
			
			e.printStackTrace();
		}
		finally {
			if (socket != null) {
				try { 
					socket.close(); 
				}
				catch(Exception e) {
					e.printStackTrace();
				}
	    	}
		}
		
		// Only an exception clears bol; an error reply has already returned above after showing a
		// dialog.
		if (bol) {
			MelvotroLog.write("N : getCertCenterConn() Success" +
					": err="+tcb.getErr() +
					", ip="+tcb.getIp() + 
					", port="+tcb.getPort() +
					", imsisid="+tcb.getImsisid() +
					", state="+tcb.getState() +
					", uidsid="+tcb.getUidsid());
			
			MelvotroLog.write("----- Create Cert Activity(CertCreateView) Start  -----");
			Intent intent = new Intent(this, CertCreateView.class);
            startActivityForResult(intent, CERTCREATE);
		}
	}
	
	/**
	 * Appends the password from CertCreateView and switches retype from CL to CI, then runs
	 * loginCertCreateProcess on a new thread. For example, "...&retype=CL&keysid=K" becomes
	 * "...&retype=CI&keysid=K&userpw=p". The replace matches only with ampersands on both sides,
	 * which holds because keysid always follows retype in loginCertCenter's body.
	 */
	private void createCert(Intent data) {
		MelvotroLog.write("----- CREATE CERT -----");
		
		String userpw = data.getStringExtra("userpw");
		contype = contype + "&userpw="+formValue(userpw);
		
		contype = contype.replace("&retype=CL&", "&retype=CI&");
		
		Thread loginCertCreateThread = new Thread() { //쓰레드 사용
            public void run() {
            	loginCertCreateProcess(contype);    
            }
        };
        
        loginCertCreateThread.start();
	}
	
	/**
	 * Worker-thread login chain: third connection, policy fetch, system-info upload, proxy login,
	 * then the alive service and the success screen. Each stage runs only while bol is true. An
	 * error reply shows a dialog and returns; an exception sets bol false and skips later stages
	 * without a dialog. Every stage opens and closes its own socket.
	 */
	public void loginProcess(String contype) {
		MelvotroLog.write("----- Login Process Start -----");
		
		boolean bol = true;
		
		showProgress();
		
		//third connect
		System.out.println("-----------------------------------------------------");
		
		try {
			ts = new MelvotroSSLSocket(this, host, port, "web");
			socket = ts.getSSLSocket();
			cw = new ConnectWeb(socket, host);
			// The reply carries the policy port and the imsisid used as the session token in later
			// steps. imsisid is stored before the error check, so getImsisid reflects the latest
			// reply even when it failed.
			tcb = cw.getThirdConn("cplogin.jsp", contype);
			
			// imsisid
			imsisid = tcb == null ? null : tcb.getImsisid();
			
			if ( tcb == null || !tcb.getErr().equalsIgnoreCase("0")) {
				stopProgress();
				
				MelvotroLog.write("W : ThirdConn() Fail : " + (tcb == null ? null : tcb.getErr()));
				showAlertDialog("LoginProcess :: Third", tcb == null ? null : tcb.getErr());
				
				return;
			} 
		}
		catch(Exception e) {
			MelvotroLog.write("E : ThirdConn() Exception : " + e);
			
			bol = false;
			
			e.printStackTrace();
		}
		finally {
			if (socket != null) {
				try { 
					socket.close(); 
				}
				catch(Exception e) {
					e.printStackTrace();
				}
	    	}
		}
		
		if (bol) {
			MelvotroLog.write("N : ThirdConn() Success" +
						   ": err="+tcb.getErr() +
						   ", ip="+tcb.getIp() + 
						   ", port="+tcb.getPort() +
						   ", imsisid="+tcb.getImsisid() +
						   ", state="+tcb.getState() +
						   ", uidsid="+tcb.getUidsid());
			
			System.out.println("-----------------------------------------------------");
			
			try {
				// The policy port comes from the third reply's port field, not from the fixed web
				// port.
				int policyPort = Integer.parseInt(tcb.getPort());
				String certificateFilesDir = MelvotroUtil.makeMelvotroDir("/files");
	    		File f = new File(certificateFilesDir + "/policycerts");
				// When no regular file named policycerts exists in the files directory, one extra
				// policy socket is constructed and the thread waits one second before constructing
				// the socket actually used.
				if (!f.isFile()) {
					ts = new MelvotroSSLSocket(this, host, policyPort, "policy");
					Thread.sleep(1000);
				}
				ts = new MelvotroSSLSocket(this, host, policyPort, "policy");
				socket = ts.getSSLSocket();
				//policy connect
				cp = new ConnectPolicy(socket, host, policyPort);
				// Policy is requested with the imsisid token. Only select "0" lets the chain
				// continue; any other select, or a null bean, ends it with a dialog.
				pcb = cp.getPolicy(tcb.getImsisid());
				
				if (pcb != null) {
					if ("0".equalsIgnoreCase(pcb.getSelect())) {
						
					}
					else {
						MelvotroLog.write("W : ConnectPolicy() Fail(GATE Policy)");
						
						stopProgress();
						
						showAlertDialog("Policy", "ConnectPolicy() Fail(GATE Policy)");
						
						return;
					}
				}
				else {
					MelvotroLog.write("W : ConnectPolicy() Fail");
					
					stopProgress();
					
					showAlertDialog("Policy", "Policy Data Fail !!!");
					
					return;
				}
			}
			catch(Exception e) {
				MelvotroLog.write("E : ConnectPolicy() Exception : " + e);
				
				bol = false;
				
				e.printStackTrace();
			}
			finally {
				if (socket != null) {
					try { 
						socket.close(); 
					}
					catch(Exception e) {
						e.printStackTrace();
					}
		    	}
			}
			
		}
		
		if (bol) {
			MelvotroLog.write("N : ConnectPolicy() Success" +
						   ": userid="+pcb.getUserId() +
						   ", select="+pcb.getSelect() + 
						   ", serverlist.length="+pcb.getServerList().length +
						   ", start="+pcb.getStart() +
						   ", cache="+pcb.getCache() +
						   ", processId="+pcb.getProcessId() +
						   ", time="+pcb.getTime());
			
			System.out.println("-----------------------------------------------------");
			try {
				// CPU
				cpu = Build.CPU_ABI;
				// A null Build.CPU_ABI becomes "Unknown".
				if (cpu == null) cpu = "Unknown";
				
				// MEMORY
				mem = MelvotroUtil.getTotalMemory();
				// Memory text gets a " MB" suffix, so "512" becomes "512 MB".
				if (mem == null)  mem = "Unknown";
				else mem = mem + " MB";
				
				// OS
				int version_code = Build.VERSION.SDK_INT;
				// Maps the API level to a display string; any level not listed, such as one above
				// ICE_CREAM_SANDWICH_MR1, gives "Unknown".
				switch (version_code) { 
					case Build.VERSION_CODES.BASE : 
						sdk_version = "Android 1.0"; 
						break;  
					case Build.VERSION_CODES.BASE_1_1 : 
						sdk_version = "Android 1.1."; 
						break;  
					case Build.VERSION_CODES.CUPCAKE : 
						sdk_version = "Android 1.5."; 
						break; 
					case Build.VERSION_CODES.DONUT : 
						sdk_version = "Android 1.6."; 
						break; 
					case Build.VERSION_CODES.ECLAIR : 
						sdk_version = "Android 2.0"; 
						break; 
					case Build.VERSION_CODES.ECLAIR_0_1 :
						sdk_version = "Android 2.0.1"; 
						break; 
					case Build.VERSION_CODES.ECLAIR_MR1 :
						sdk_version = "Android 2.1"; 
						break; 
					case Build.VERSION_CODES.FROYO : 
						sdk_version = "Android 2.2"; 
						break; 
					case Build.VERSION_CODES.GINGERBREAD : 
						sdk_version = "Android 2.3"; 
						break; 
					case Build.VERSION_CODES.GINGERBREAD_MR1 : 
						sdk_version = "Android 2.3.3."; 
						break; 
					case Build.VERSION_CODES.HONEYCOMB : 
						sdk_version = "Android 3.0."; 
						break;
					case Build.VERSION_CODES.HONEYCOMB_MR1 : 
						sdk_version = "Android 3.1."; 
						break;
					case Build.VERSION_CODES.HONEYCOMB_MR2 : 
						sdk_version = "Android 3.2."; 
						break;
					case Build.VERSION_CODES.ICE_CREAM_SANDWICH : 
						sdk_version = "Android 4.0."; 
						break; 
					case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 : 
						sdk_version = "Android 4.0.3."; 
						break; 
					case Build.VERSION_CODES.CUR_DEVELOPMENT : 
						sdk_version = "Android 1.5.(DEVELOPMENT)"; 
						break; 
					default: 
						sdk_version = "Unknown"; 
						break; 
				}
				
				// Network MAC
				mac = getCurrentWIFIMacAddress();
		        
		        // A MAC that is still null after the retry in getCurrentWIFIMacAddress is sent as
		        // "Unknown".
		        if (mac == null) {
		        	mac = "Unknown";
		        }
			
				String divStr = "|";
				// The record starts and ends with "|" and holds seven fields: cpu, memory, OS,
				// MAC, two "Unknown" and "0". For example: "|armeabi|512 MB|Android
				// 2.3|mac|Unknown|Unknown|0|".
				StringBuffer buf = new StringBuffer(divStr);
				buf.append(cpu+divStr);
				buf.append(mem+divStr);
				buf.append(sdk_version+divStr);
				buf.append(mac+divStr);
				buf.append("Unknown"+divStr);
				buf.append("Unknown"+divStr);
				buf.append("0"+divStr);
				
				// Same port and one-second wait rule as the policy fetch; this is a fresh
				// connection because the previous socket was closed.
				int policyPort = Integer.parseInt(tcb.getPort());
				String certificateFilesDir = MelvotroUtil.makeMelvotroDir("/files");
	    		File f = new File(certificateFilesDir + "/policycerts");
				if (!f.isFile()) {
					ts = new MelvotroSSLSocket(this, host, policyPort, "policy");
					Thread.sleep(1000);
				}
				ts = new MelvotroSSLSocket(this, host, policyPort, "policy");
				socket = ts.getSSLSocket();
				//policy connect
				cp = new ConnectPolicy(socket, host, policyPort);
				String result = cp.putSystemInfo(pcb.getUserId(), buf.toString());
				
				System.out.println("result : " + result);
				
				// Only the exact reply "0|", ignoring case, counts as accepted; null or anything
				// else ends the chain with a dialog.
				if ( result != null && result.equalsIgnoreCase("0"+divStr)) {
					
				} 
				else{
					MelvotroLog.write("W : ConnectPolicy_putSystemInfo() Fail");
					
					stopProgress();
					
					showAlertDialog("Policy_putSystemInfo", "SystemInfo Data Fail !!!");
					
					return;
				}
			}
			catch(Exception e) {
				MelvotroLog.write("E : ConnectPolicy_putSystemInfo() Exception : " + e);
				
				bol = false;
				
				e.printStackTrace();
			}
			finally {
				if (socket != null) {
					try { 
						socket.close(); 
					}
					catch(Exception e) {
						e.printStackTrace();
					}
		    	}
			}
		}
		
		if (bol) {
			MelvotroLog.write("N : ConnectPolicy_putSystemInfo() Success" +
						   ": userid="+pcb.getUserId() +
						   ", cpu="+cpu + 
						   ", mem="+mem +
						   ", sdk_version="+sdk_version +
						   ", mac="+mac);
			
			System.out.println("-----------------------------------------------------");
			
			try {
				// The proxy port is element 1 of pcb's start field split on "#"; the proxycerts
				// file follows the same one-second wait rule.
				int proxyPort = Integer.parseInt(MelvotroUtil.getData(pcb.getStart(), "#")[1]);
				String certificateFilesDir = MelvotroUtil.makeMelvotroDir("/files");
	    		File f = new File(certificateFilesDir + "/proxycerts");
				if (!f.isFile()) {
					ts = new MelvotroSSLSocket(this, host, proxyPort, "proxy");
					Thread.sleep(1000);
				}
				ts = new MelvotroSSLSocket(this, host, proxyPort, "proxy");
				socket = ts.getSSLSocket();
				
				//proxy connect
				cpx = new ConnectProxy(socket);
				// Proxy login pairs the policy user id with the imsisid token from the third
				// reply.
				pxcb = cpx.getProxyLogin(pcb.getUserId(), tcb.getImsisid());
				
				if ( pxcb == null || !pxcb.getErr().equalsIgnoreCase("0")) {
					MelvotroLog.write("W : getProxyLogin() Fail : " + (pxcb == null ? null : pxcb.getErr()));
					
					stopProgress();
					
					showAlertDialog("PROXY", pxcb == null ? null : pxcb.getErr());
					
					return;
				}
			}
			catch(Exception e) {
				MelvotroLog.write("E : getProxyLogin() Exception : " + e);
				
				bol = false;
				
				e.printStackTrace();
			}
			finally {
				if (socket != null) {
					try { 
						socket.close(); 
					}
					catch(Exception e) {
						e.printStackTrace();
					}
		    	}
			}
		}
		
		// Reached on every path that did not return, so the dialog closes both on success and
		// after an exception.
		stopProgress();
		
		if (bol) {
			MelvotroLog.write("N : getProxyLogin() Success : err=" + pxcb.getErr());
			MelvotroLog.write("----- ALIVE Check Start -----");
			
			// The alive service receives the token, user id, proxy port and host;
			// melvotroConnClose stops it by the same action.
			int alivePort = Integer.parseInt(MelvotroUtil.getData(pcb.getStart(), "#")[1]);
			
			// Alive Check Service Start
			Intent aliveIntent = new Intent(".service.Alive");
			aliveIntent.putExtra("token", tcb.getImsisid());
			aliveIntent.putExtra("userid", pcb.getUserId());
			aliveIntent.putExtra("port", alivePort);
			aliveIntent.putExtra("host", host);
			
			startService(aliveIntent);
			System.out.println("Alive Check Service Start !!!");
			
			MelvotroLog.write("----- Call Handler :: ConnSuccessActivity -----");
			
			// Message 1 makes mHandler run connectSuccess on the main thread, because this worker
			// thread must not touch the views.
			mHandler.sendEmptyMessage(1);
			
			try {
				Thread.sleep(1000);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		MelvotroLog.write("----- Login Process End -----");
	}
	
	/**
	 * Worker-thread certificate issue. It sends the CI body to cpcertlogincheck.jsp, deletes the
	 * user's old certificate files, downloads new ones into melvotroCertPath over a policy socket,
	 * then reopens the login screen for loginFlag. Error replies show a dialog and return;
	 * exceptions clear bol and skip later steps.
	 */
	public void loginCertCreateProcess(String contype) {
		MelvotroLog.write("----- loginCertCreateProcess Start -----");
		
		boolean bol = true;
			
		showProgress();
		
		MelvotroLog.write("----- Create Cert Process Start -----");
		System.out.println("-----------------------------------------------------");
		
		try {
			ts = new MelvotroSSLSocket(this, host, port, "web");
			socket = ts.getSSLSocket();
			cw = new ConnectWeb(socket, host);
			tcb = cw.getCertCreateConn("cpcertlogincheck.jsp", contype);
			System.out.println("!!!!!! tcb.getUidsid() : " + (tcb == null ? null : tcb.getUidsid()));
			
			if ( tcb == null || !tcb.getErr().equalsIgnoreCase("0")) {
				stopProgress();
				
				MelvotroLog.write("W : getCertCreateConn() Fail : " + (tcb == null ? null : tcb.getErr()));
				showAlertDialog("LoginCertCenterProcess CreatCert :: getCertCreateConn", tcb == null ? null : tcb.getErr());
				
				return;
			} 
		}
		catch(Exception e) {
			MelvotroLog.write("E : getCertCreateConn() Exception : " + e);
			
			bol = false;
			
			e.printStackTrace();
		}
		finally {
			if (socket != null) {
				try {
					socket.close();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
		    }
		}
		
		if (bol) {
			MelvotroLog.write("N : getCertCreateConn() Success" +
					": err="+tcb.getErr() +
					", ip="+tcb.getIp() + 
					", port="+tcb.getPort() +
					", imsisid="+tcb.getImsisid() +
					", state="+tcb.getState() +
					", uidsid="+tcb.getUidsid());
			
			MelvotroLog.write("----- Delete Cert (*.crt, *.der, *.key) -----");
			
			// Old files are removed only after the server accepts the request, so a rejected
			// request leaves existing certificates in place.
			deleteCertFile();
		}
		
		if (bol) {
			System.out.println("-----------------------------------------------------");
			try {
				// The policy port comes from this reply; getCert receives its imsisid and uidsid
				// and writes into melvotroCertPath.
				int policyPort = Integer.parseInt(tcb.getPort());
				ts = new MelvotroSSLSocket(this, host, policyPort, "policy");
				socket = ts.getSSLSocket();
				//policy connect
				cp = new ConnectPolicy(socket, host, policyPort);
				cp.getCert(tcb.getImsisid(), tcb.getUidsid(), melvotroCertPath);
			 }
			catch(Exception e) {
				MelvotroLog.write("E : Receive Cert :: getCert() Exception : " + e);
				bol = false;
			
				e.printStackTrace();
			}
			finally {
				if (socket != null) {
					try {
						socket.close();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		stopProgress();
		
		if (bol) {
			MelvotroLog.write("N : Receive Cert :: getCert() Success");
			
			// Reopened only when every step succeeded.
			callLoginCertActivity();
		}		
	}
	
	/**
	 * Opens the certificate-capable login screen matching loginFlag, so the user can sign in with
	 * the new certificate. For LOGINIDPASS or any other value, nothing opens. The
	 * ID/password-or-certificate screen receives type "cert". Called on the worker thread that ran
	 * loginCertCreateProcess.
	 */
	private void callLoginCertActivity () {
		if (loginFlag == LOGINCERT) {
			MelvotroLog.write("----- LoginCertActivity Start -----");
			
			Intent intent = new Intent(this, LoginCertActivity.class);
            startActivityForResult(intent, LOGINCERT);
		}
		else if (loginFlag == LOGINIDPASSORCERT) {
			MelvotroLog.write("----- LoginIdPassOrCertActivity Start -----");
			
    		Intent intent = new Intent(this, LoginIdPassOrCertActivity.class);
    		intent.putExtra("type", "cert");
    	    startActivityForResult(intent, LOGINIDPASSORCERT);
		}
		else if (loginFlag == LOGINIDPASSANDCERT) {
			MelvotroLog.write("----- LoginIdPassAndCertActivity Start -----");
			
			Intent intent = new Intent(this, LoginIdPassAndCertActivity.class);
            startActivityForResult(intent, LOGINIDPASSANDCERT);
		}
	}

	/**
	 * Deletes files in melvotroCertPath whose names begin with certUserid and whose last
	 * underscore sits right after it. For certUserid "u1", "u1_sign.der" matches (last '_' at
	 * index 2), while "u1_a_b.key" and "u10_x.crt" do not. A null list deletes nothing.
	 */
	private void deleteCertFile() {
		File file = new File(melvotroCertPath);
		String[] list = file.list(new FilenameFilter() {
			@Override
		    public boolean accept(File dir, String name) {
				return name.startsWith(certUserid) && name.lastIndexOf('_') == certUserid.length();
			}
		});
		
		if (list != null) {
			for (int i=0; i<list.length; i++) {
				File certFile = new File(melvotroCertPath+list[i]);
				certFile.delete(); 
				
				MelvotroLog.write("N : " + list[i] + " File is Delete");
				
				System.out.println(list[i] + " File is Delete !!!");
			}
		}
	}
	
	/**
	 * Runs on the download thread started by the update dialog. Fetches the package over HTTP from
	 * the same host, writes it to download/MelvoTro.apk under the storage path, and stops dlg.
	 * Installation starts only when the whole transfer finished without an exception.
	 */
	private void melvotroApkFileDownload(String host) {
		//file download
		boolean bol;
		
		try {
			MelvotroLog.write("----- MelvoTro.apk DownLoad Start -----");
			
			URL url = new URL("http://" + host + "/MelvoTro.apk");
			
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			
			// Gives up connecting after 10000 ms.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			urlConnection.connect();
	            
			String mSdPath = MelvotroUtil.getSdCardPath();
			
			File file = new File(mSdPath + "/download/MelvoTro.apk");
			
			FileOutputStream fileOutput = new FileOutputStream(file);
	            
			// start connection
			InputStream inputStream = urlConnection.getInputStream();
	            
			// get file size
			int totalSize = urlConnection.getContentLength();
	            
			int downloadedSize = 0;
	           
			byte[] buffer = new byte[1024*4];
			int bufferLength = 0;
	            
			// Copies in 4 KB chunks until read reports end of stream.
			while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
				fileOutput.write(buffer, 0, bufferLength);
	            downloadedSize += bufferLength;
			}
			
			fileOutput.close();
			
			urlConnection.disconnect();
			
			bol = true;
			
			System.out.println("$$$$$$$$$$$$$$$$ MelvoTro.apk Download Success !!!");
			
			MelvotroLog.write("N : MelvoTro.apk DownLoad End");
		} 
		catch(Exception e) {
			bol = false;
			
			MelvotroLog.write("E : MelvoTro.apk DownLoad Fail");
			e.printStackTrace();
		}
		
		// Stops the dialog created by the update button, on both outcomes.
		WaitDlg.stop(dlg);
		
		if (bol)
			installAPK();
		
		return;
	}
	 
	/**
	 * Opens the system package installer by viewing the downloaded file with the Android package
	 * MIME type; the path must match the one written in melvotroApkFileDownload.
	 */
	private void installAPK() {
		MelvotroLog.write("----- MelvoTro.apk Install -----");
		
		String mSdPath = MelvotroUtil.getSdCardPath();
		
		File apkFile = new File(mSdPath + "/download/MelvoTro.apk");
		
		Intent webLinkIntent=new Intent(Intent.ACTION_VIEW);
		
		webLinkIntent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
		
		startActivity(webLinkIntent);
	}
	
	/** A user's value in a form body, URL-encoded in the request's charset (EUC-KR). */
	private static String formValue(String value) {
		// Spaces become "+" and each non-ASCII character becomes its EUC-KR bytes as %XX escapes.
		// If the charset is unavailable, the value is returned unencoded.
		try {
			return URLEncoder.encode(value, "EUC-KR");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	public String getConnStr() {
		return connStr;
	}
	
	public void setConnStr(String connStr) {
		this.connStr = connStr;
	}
	
	/**
	 * Token from the latest third connection; null before any login or after a null reply.
	 */
	public String getImsisid(){
		return imsisid;
	}
	
	/**
	 * Posts the dialog through runOnUiThread, so the login threads can call it. num names the
	 * failed step, and err is the server's code or an exception message, which may be null.
	 */
	public void showAlertDialog(final String num, final String err) {
		runOnUiThread(new Runnable() {
			public void run() {
		new AlertDialog.Builder(MelvotroConnActivity.this)
        .setTitle("Error!")
        .setCancelable(false)
        .setMessage(num+" 접속에서 error=" + err + "이 리턴되었습니다.\n다시 시도해 주십시오.")
        .setPositiveButton("종료", null)
        .show();
			}
		});
	}
	
	/**
	 * Starts a wait dialog only when none is running, so the calls from connectMelvotro and
	 * loginProcess share one dialog.
	 */
	public void showProgress() {
		if ( dlg == null || 
			 !dlg.isAlive() ) {
			dlg = new WaitDlg(this, "", "Connecting...");
            dlg.start();            
		}
	}
	
	public void showCloseProgress() {
		if ( dlg == null || 
			 !dlg.isAlive() ) {
			dlg = new WaitDlg(this, "", "Closing...");
            dlg.start();            
		}
	}
	
	/**
	 * Does nothing when no dialog is alive, so the extra calls on failure paths have no effect.
	 */
	public void stopProgress() {
		if ( dlg != null && 
			 dlg.isAlive() ) {
			WaitDlg.stop(dlg);
		}
	}

	/**
	 * Runs on the main thread via mHandler. Starts ConnSuccessActivity inside the group with pcb
	 * as an extra, adds its view to the frame over the host view, and hides the host view.
	 */
	public void connectSuccess() { 
		MelvotroLog.write("----- ConnSuccessActivity Start -----");
        
		Intent intent = new Intent();
        intent.setClass(MelvotroConnActivity.this, ConnSuccessActivity.class);
        intent.putExtra("policyConnBean", pcb);
        
        View csa = LAM.startActivity("ConnSuccessActivity", intent).getDecorView();
        frame.addView(csa);
        
        hca.setVisibility(View.INVISIBLE);
        csa.setVisibility(View.VISIBLE);
     }
	
	/**
	 * Reads the Wi-Fi MAC. When it is null, empty or the text "null" and Wi-Fi is off, the method
	 * switches Wi-Fi on and straight off again, then reads once more. It may still return null.
	 */
	public String getCurrentWIFIMacAddress() { 
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		WifiInfo info = manager.getConnectionInfo(); 
		String localMacAddr = info.getMacAddress(); 
		if ((localMacAddr == null || localMacAddr.equals("") || localMacAddr.equals("null")) && !manager.isWifiEnabled()) { 
			manager.setWifiEnabled(true); 
			manager.setWifiEnabled(false); 
			info = manager.getConnectionInfo(); 
			localMacAddr = info.getMacAddress(); 
		} 
		 
		return localMacAddr; 
	}
	
	/**
	 * Back finishes only an embedded ConnSuccessActivity. On the host view it does nothing, and
	 * since super is not called, back never closes this activity.
	 */
	@Override
    public void onBackPressed() { 
		Activity csa = LAM.getCurrentActivity();
		if (csa != null && csa instanceof ConnSuccessActivity) {
			csa.finish();
		}
    }
	
	/**
	 * The log-view item (id 0) is added only while the success screen is current and its data
	 * count is 0; onOptionsItemSelected repeats the same check before opening LogViewActivity.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		Activity csa = LAM.getCurrentActivity();
		if (csa != null && csa instanceof ConnSuccessActivity) {
			int dataCount = ((ConnSuccessActivity) csa).getDataCount();
			if (dataCount == 0)
				menu.add(0, 0, 0, "로그 뷰").setIcon(R.drawable.logview);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity csa = LAM.getCurrentActivity();
		if (csa != null && csa instanceof ConnSuccessActivity) {
			int dataCount = ((ConnSuccessActivity) csa).getDataCount();
			if (dataCount == 0) {
				switch(item.getItemId()) {
					case 0 : 
						Intent intent = new Intent(this, LogViewActivity.class);
				        startActivity(intent);
				
						break;
				}
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses the same condition as the menu: only while the success screen is current with data
	 * count 0 does it call onTerminate on a new LogViewActivity instance.
	 */
	public void onTerminate() {
		Activity csa = LAM.getCurrentActivity();
		if (csa != null && csa instanceof ConnSuccessActivity) {
			int dataCount = ((ConnSuccessActivity) csa).getDataCount();
			if (dataCount == 0)
				new LogViewActivity().onTerminate();
		}
	}
}
