/*
 * Shows a list of proxy entries, each tying a local port to a server IP and port, and starts or
 * stops one ProxyThread per entry on request. On create it reads the saved list from a serialized
 * file, merges in entries built from the launching intent's PolicyConnBean server list, and posts
 * a persistent notification. The add, edit, delete, run and stop buttons all act on the shared
 * selection dib and itemPosition; every list change is saved through addFileWrite, which also
 * reselects the first row. Running threads live in hm keyed by local port, at most two at once,
 * and ProxyThread reports back through mHandler. Confirming finish stops every thread, saves the
 * list with run flags cleared, clears the http_proxy setting and closes the connection on a
 * separate thread.
 */
package com.melvotro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotro.R;
import com.melvotro.bean.AppInfoBean;
import com.melvotro.bean.DstInfoBean;
import com.melvotro.bean.PolicyConnBean;
import com.melvotro.conn.proxy.ProxyThread;
import com.melvotro.dlg.WaitDlg;
import com.melvotro.util.MelvotroLog;
import com.melvotro.util.MelvotroUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * MelvoTro 연결 성공 화면 (Proxy 데몬 관리)
 */
public class ConnSuccessActivity extends MelvotroActivity {
	static final int DstAddDialog = 0;
	static final int DstModDialog = 1;
	/**
	 * Wait dialog shared by the stop and run flows and by showProgress and stopProgress, which
	 * test isAlive before starting or stopping it.
	 */
	WaitDlg dlg;
	/**
	 * Backing list of the list view; loadDstData replaces this object, so the adapter must be
	 * rebuilt whenever that happens.
	 */
	ArrayList<DstInfoBean> arItem;
	ArrayAdapter myAdapter;
	ListView listView;
	/**
	 * Currently selected entry, null when nothing is selected; every button handler and mHandler
	 * act on it.
	 */
	DstInfoBean dib = null;
	/**
	 * Index of dib in arItem, -1 when there is no selection; delete removes by this index rather
	 * than by dib.
	 */
	int itemPosition = -1;
	String dstListPath = null;
	String userId = null;
	MelvotroConnActivity tca = null;
	/**
	 * Running ProxyThreads keyed by local port string; entries leave only through the stop button
	 * or mHandler, so a thread that ends by itself still counts toward the limit of two.
	 */
	HashMap hm = new HashMap();
	NotificationManager mNotiManager;
	ProxyThread pt = null;
	/**
	 * Id passed to notify; stopNotification does not use it because it cancels all notifications.
	 */
	final int NAPNOTI = 1;

	/**
	 * Set only by getAppList; runAppList and the launch listeners read it, so getAppList must have
	 * run first.
	 */
	PackageManager packageManager = null;
	/**
	 * Launcher label to ActivityInfo for apps whose label has no "FTP"; ftpHm holds those whose
	 * label does.
	 */
	HashMap genHm = new HashMap();
	HashMap ftpHm = new HashMap();
	/**
	 * Rows of the app picker; a click position indexes this list directly.
	 */
	ArrayList<AppInfoBean> appItem;
	/**
	 * Picker dialog, kept so that an item click can dismiss it.
	 */
	AlertDialog ad = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connsuccess);

		// The parent activity is needed later for its content resolver and for closing the
		// connection.
		tca = (MelvotroConnActivity)getParent();
		System.out.println("############################# tca : " + tca);

		dstListPath = MelvotroUtil.makeMelvotroDir("/dst");
		// Must run before loadDstData and getDstList, which both use listView and myAdapter;
		// getDstList runs last so policy entries replace saved ones that use the same local port.
		initListView();	// 리스트뷰 초기화
		loadDstData();
		getDstList();

		startNotification();
	}

	/*****************************************
	 * 단말에 설치된 APP리스트 정보 수집
	 *****************************************/
	public void getAppList()
	{
		try{
			packageManager = getPackageManager();

			// MAIN plus LAUNCHER matches the activities that appear in the home launcher.
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> appsList = packageManager.queryIntentActivities(mainIntent, 0);

			// The maps are filled anew on each call, so an app removed since the last call is gone.
			ftpHm.clear();
			genHm.clear();
			for (int i = 0; i < appsList.size(); i++) {
				ResolveInfo info = appsList.get(i);
				ActivityInfo activityInfo = info.activityInfo;
				// The label is the map key, so two apps with the same label collide and the later
				// one in the query result wins.
				String appName = info.loadLabel(packageManager).toString();

				// Case-insensitive test: a label such as "Ftp Tool" becomes "FTP TOOL" and goes to
				// ftpHm.
				if(appName.toUpperCase().indexOf("FTP") > -1)
				{
					ftpHm.put(appName, activityInfo);
				}
				else
				{
					genHm.put(appName, activityInfo);
				}
			}

			System.out.println("ftpHm.size() : " + ftpHm.size());
			System.out.println("genHm.size() : " + genHm.size());
		}catch(Exception e){
			// A failure part-way leaves the maps only partly filled.
			e.printStackTrace();
		}
	}


	/*****************************************
	 * Proxy 데몬 리스트 초기화
	 *****************************************/
	private void initListView(){
		// Starts empty; loadDstData may swap in the saved list afterwards.
		arItem = new ArrayList<DstInfoBean>();

		myAdapter = new ArrayAdapter<DstInfoBean>(this, android.R.layout.simple_list_item_single_choice, arItem);

		listView = (ListView)findViewById(R.id.dstlistview);
		listView.setAdapter(myAdapter);
		// Single choice mode with the single-choice row layout shows a radio mark on the selected
		// row.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(mItemClickListener);
	}

	/*****************************************
	 * Proxy 데몬 리스트 클릭 이벤트
	 *****************************************/
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			System.out.println("position : " + position);
			// Besides the automatic selection of row 0, this is the only place that sets dib and
			// itemPosition together.
			itemPosition = position;
			dib = arItem.get(position);
			System.out.println("선택 dib : " + dib);
		}
	};

	/*****************************************
	 * Proxy 데몬 파일 로딩
	 *****************************************/
	@SuppressWarnings("unchecked")
	public void loadDstData(){
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;

		try
		{
			// Same path that addFileWrite writes.
			File file = new File(dstListPath + "/" + "dstlist");

			if(file.exists()) {
				fileIn = new FileInputStream(file);
				objIn = new ObjectInputStream(fileIn);

				// readObject yields a new list, so the adapter created in initListView still
				// points at the old one and is replaced just below.
				arItem = (ArrayList<DstInfoBean>)objIn.readObject();

				myAdapter = new ArrayAdapter<DstInfoBean>(this, android.R.layout.simple_list_item_single_choice, arItem);
				listView.setAdapter(myAdapter);
				myAdapter.notifyDataSetChanged();

				// Selects the first saved entry so the buttons have a target at once.
				if(arItem.size() > 0){
					dib = arItem.get(0);
					listView.setItemChecked(0, true);
					itemPosition = 0;
				}
			}

		} catch (Exception e) {
			// A missing class or a corrupt file lands here and leaves arItem as it was.
			e.printStackTrace();
		} finally {
			try{
				if(objIn != null){
					objIn.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}

			try{
				if(fileIn != null){
					fileIn.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/*****************************************
	 * TableLayout으로 DST리스트 정보 출력
	 *****************************************/
	private void getDstList(){
		// 리스트 정책 보여주기
		TableLayout dstTableLayout = (TableLayout)findViewById(R.id.dsttablelayout); // 보여줄 TableRow를 가져옴

		Intent intent = getIntent();
		if(intent != null){
			PolicyConnBean policyConnBean = (PolicyConnBean)intent.getSerializableExtra("policyConnBean");

			// Kept for building ProxyThreads in the run flow.
			userId = policyConnBean.getUserId();

			String[] serverList = policyConnBean.getServerList();
			if(serverList != null && serverList.length > 0){
				for(int i=0;i<serverList.length;i++){
					System.out.println("str[" + i + "] : " + serverList[i]);

					// The pipe is escaped because split takes a regex. Fields: 0 title, 1 IP, 2
					// compared below, 3 onward port ranges "from:to".
					String[] result = serverList[i].split("\\|");

					if(result.length > 4) {    // 포트가 2개 이상인 경우
						StringBuffer strBuf = new StringBuffer();
						strBuf.append(result[3]);
						strBuf.append("...");

						TableRow tr = new TableRow(this); // TableRow를 생성
						// Columns 1 to 3 only; the title in field 0 is not shown in the table.
						for(int j=1;j<4;j++) {
							TextView textView = new TextView(this);
							textView.setGravity(Gravity.CENTER);		// TextView의 정렬을 지정
							textView.setPadding(1, 1, 20, 1);			// TextView의 패딩을 지정									

							if(j == 3) {		// 포트가 2개 이상인 경우
								textView.setText(strBuf.toString());
							} else {
								textView.setText(result[j]);
							}
							
							tr.addView(textView);
						}
						dstTableLayout.addView(tr);        		// tr을 TableLayout에 붙임
					}
					else if(result.length == 4){		// 포트가 1개인 경우
						TableRow tr = new TableRow(this); // TableRow를 생성
						for(int j=1;j<result.length;j++) {
							TextView textView = new TextView(this);
							textView.setGravity(Gravity.CENTER);		// TextView의 정렬을 지정
							textView.setPadding(1, 1, 20, 1);			// TextView의 패딩을 지정
							textView.setText(result[j]);
							
							tr.addView(textView);
						}
						dstTableLayout.addView(tr);        		// tr을 TableLayout에 붙임
					}
				}

				// Pre-incremented before use, so the first generated local port is 10001.
				int localPort = 10000;
				// Walks the servers from last to first and inserts each at index 0, so the list
				// ends in serverList order while local ports descend. For servers A and B with one
				// port each, B gets 10001, A gets 10002, and the list reads A, B.
				for(int i=serverList.length-1;i>=0;i--){
					String[] result = serverList[i].split("\\|");
					if(result.length >= 4){
						String title = result[0];
						String ip = result[1];

						// Only servers whose third field equals this value become proxy entries;
						// the others appear in the table only.
						if(result[2].equalsIgnoreCase("255.255.255.255")) {

							for(int k=3;k<result.length;k++){
								String port = result[k];

								// ICMP is skipped and uses up no local port.
								if(port.equals("ICMP")){
								}else{
									String type = "GEN";
									// Only the exact single-port ranges qualify: "21:21" is FTP;
									// 80, 8080 and 443 are WEB; anything else, including "20:21",
									// is GEN.
									if(port.equalsIgnoreCase("21:21")){
										type = "FTP";
									}else if(port.equalsIgnoreCase("80:80")||port.equalsIgnoreCase("8080:8080")||port.equalsIgnoreCase("443:443")){
										type = "WEB";
									}

									// A range with equal ends collapses to one port, so
									// "8080:8080" becomes "8080" while "1000:2000" stays as it is.
									// The run flow compares the server port against "80", "8080"
									// and "443", which relies on this collapsing.
									String[] portStr = port.split("\\:");

									if(portStr.length==2){
										if(portStr[0].equalsIgnoreCase(portStr[1])){
											port = portStr[0];
										}
									}

									// Example: title "Web" with port "443" gives the title
									// "Web(443)" and the next local port.
									dib = new DstInfoBean(type, title + "(" + port + ")", String.valueOf(++localPort), ip, port);
									String lport = dib.getLocalPort();

									// A saved entry with the same local port is removed so the
									// policy entry replaces it on each login.
									if(arItem.size() > 0){
										for(int j=0;j<arItem.size();j++){
											if(arItem.get(j).getLocalPort().equalsIgnoreCase(lport)){
												arItem.remove(j);
											}
										}
									}

									// Ports of one server are inserted at the top in ascending k,
									// so a later port in the string is listed above an earlier
									// one.
									arItem.add(0, dib);

									myAdapter.notifyDataSetChanged();

									// Selection moves to the entry just inserted at row 0.
									if(arItem.size() > 0){
										dib = arItem.get(0);
										listView.setItemChecked(0, true);
										itemPosition = 0;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/*****************************************
	 * 버튼 클릭 이벤트
	 *****************************************/
	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.dstadd:		// Proxy 데몬 추가
			System.out.println("추가");

			// Inflated anew for each dialog; the positive button reads the values from this
			// instance.
			LinearLayout linear = (LinearLayout)View.inflate(ConnSuccessActivity.this, R.layout.dstdlginfo, null);
			new AlertDialog.Builder(ConnSuccessActivity.this)
			.setView(linear)
			.setCancelable(false)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					RadioButton genBtn = (RadioButton)linear.findViewById(R.id.btn1);
					RadioButton ftpBtn = (RadioButton)linear.findViewById(R.id.btn2);
					RadioButton webBtn = (RadioButton)linear.findViewById(R.id.btn3);

					// Stays empty if no radio button is checked.
					String type = "";

					if(genBtn.isChecked()){
						type = "GEN";
					}else if(ftpBtn.isChecked()){
						type = "FTP";
					}else if(webBtn.isChecked()){
						type = "WEB";
					}

					EditText servername = (EditText)linear.findViewById(R.id.servername);
					EditText localPort = (EditText)linear.findViewById(R.id.localport);
					EditText serverIp = (EditText)linear.findViewById(R.id.serverip);
					EditText serverPort = (EditText)linear.findViewById(R.id.serverport);

					// A duplicate local port shows a toast and returns; the dialog has already
					// closed, so the typed values are discarded.
					if(arItem.size() > 0){
						for(int i=0;i<arItem.size();i++){
							DstInfoBean dib = arItem.get(i);

							if(dib.getLocalPort().equalsIgnoreCase(localPort.getText().toString())){
								Toast.makeText(ConnSuccessActivity.this, "이미 로컬 포트("+localPort.getText().toString()+") Proxy 데몬이 등록 되어져 있습니다. 다른 로컬 포트로 설정해 주시길 바랍니다.", Toast.LENGTH_LONG).show();
								return;
							}
						}
					}

					System.out.println("######### 추가 진행");
					// Appends "(port)" only if the name does not already contain it anywhere. For
					// example, "Mail" with port 25 becomes "Mail(25)", and "Mail(25)" is kept
					// unchanged.
					if(servername.getText().toString().lastIndexOf("(" + serverPort.getText().toString() + ")") >= 0){
						dib = new DstInfoBean(type, servername.getText().toString(), localPort.getText().toString(), serverIp.getText().toString(), serverPort.getText().toString());
					} else{
						dib = new DstInfoBean(type, servername.getText().toString() + "(" + serverPort.getText().toString() + ")", localPort.getText().toString(), serverIp.getText().toString(), serverPort.getText().toString());
					}

					// Appended at the end, but addFileWrite then selects row 0, not the new entry.
					arItem.add(dib);
					addFileWrite();
				}
			}).setNegativeButton("취소", null).show();
			break;

		case R.id.dstmod:		// Proxy 데몬 수정
			System.out.println("수정");
			if(dib != null){
				// Editing is refused while running because hm is keyed by the local port, and
				// changing it would leave stop unable to find the thread.
				if(dib.isRun()){
					Toast.makeText(ConnSuccessActivity.this, "현재 Proxy 데몬이 실행중 입니다. 먼저 Proxy 데몬을 중지한 후에 수정해 주시길 바랍니다.", Toast.LENGTH_LONG).show();
					return;		// Proxy 데몬이 실행중일 경우 수정이 불가능함
				}

				LinearLayout linear2 = (LinearLayout)View.inflate(ConnSuccessActivity.this, R.layout.dstdlginfo, null);
				
				String type = dib.getType();

				RadioButton genBtn = (RadioButton)linear2.findViewById(R.id.btn1);
				RadioButton ftpBtn = (RadioButton)linear2.findViewById(R.id.btn2);
				RadioButton webBtn = (RadioButton)linear2.findViewById(R.id.btn3);

				// Preselects the radio button that matches the stored type.
				if(type.equalsIgnoreCase("GEN"))
					genBtn.setChecked(true);
				else if(type.equalsIgnoreCase("FTP"))
					ftpBtn.setChecked(true);
				else if(type.equalsIgnoreCase("WEB"))
					webBtn.setChecked(true);

				String serverNameStr = dib.getTitle();
				EditText servername = (EditText)linear2.findViewById(R.id.servername);				
				servername.setText(serverNameStr);
				
				String localPortStr = dib.getLocalPort();
				EditText localPort = (EditText)linear2.findViewById(R.id.localport);
				localPort.setText(localPortStr);

				String serverIpStr = dib.getServerIp();
				EditText serverIp = (EditText)linear2.findViewById(R.id.serverip);
				serverIp.setText(serverIpStr);
				
				String serverPortStr = dib.getServerPort();
				EditText serverPort = (EditText)linear2.findViewById(R.id.serverport);
				serverPort.setText(serverPortStr);
				
				new AlertDialog.Builder(ConnSuccessActivity.this)
				.setView(linear2)
				.setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Looked up again from linear2 because the outer variables are shadowed by
						// these names.
						RadioButton genBtn = (RadioButton)linear2.findViewById(R.id.btn1);
						RadioButton ftpBtn = (RadioButton)linear2.findViewById(R.id.btn2);
						RadioButton webBtn = (RadioButton)linear2.findViewById(R.id.btn3);

						String type = "";

						if(genBtn.isChecked()){
							type = "GEN";
						}else if(ftpBtn.isChecked()){
							type = "FTP";
						}else if(webBtn.isChecked()){
							type = "WEB";
						}
						
						EditText serverName = (EditText)linear2.findViewById(R.id.servername);
						EditText localPort = (EditText)linear2.findViewById(R.id.localport);
						EditText serverIp = (EditText)linear2.findViewById(R.id.serverip);
						EditText serverPort = (EditText)linear2.findViewById(R.id.serverport);

						// As when adding, another entry's local port is refused.
						for(DstInfoBean other : arItem){
							// Identity comparison skips the entry being edited, so keeping its own
							// local port passes.
							if(other != dib && other.getLocalPort().equalsIgnoreCase(localPort.getText().toString())){
								Toast.makeText(ConnSuccessActivity.this, "이미 로컬 포트("+localPort.getText().toString()+") Proxy 데몬이 등록 되어져 있습니다. 다른 로컬 포트로 설정해 주시길 바랍니다.", Toast.LENGTH_LONG).show();
								return;
							}
						}

						// Edits change dib in place; arItem holds the same object, so addFileWrite
						// saves the change.
						dib.setType(type);

						if(serverName.getText().toString().lastIndexOf("(" + serverPort.getText().toString() + ")") >= 0){
							dib.setTitle(serverName.getText().toString());
						}else{
							dib.setTitle(serverName.getText().toString() + "(" + serverPort.getText().toString() + ")");	
						}
						
						dib.setLocalPort(localPort.getText().toString());
						dib.setServerIp(serverIp.getText().toString());
						dib.setServerPort(serverPort.getText().toString());

						addFileWrite();
					}
				}).setNegativeButton("취소", null).show();
			}
			break;

		case R.id.dstdel:		// Proxy 데몬 삭제
			System.out.println("삭제");
			// Nothing is selected, so there is nothing to delete.
			if(dib == null) break;		// 선택된 항목이 없음

			if(dib.isRun()){
				Toast.makeText(ConnSuccessActivity.this, "현재 Proxy 데몬이 실행중 입니다. 먼저 Proxy 데몬을 중지한 후에 삭제해 주시길 바랍니다.", Toast.LENGTH_LONG).show();
				return;
			}

			new AlertDialog.Builder(ConnSuccessActivity.this)
			.setTitle("삭제")
			.setMessage("정말로 삭제하시겠습니까?\n(정책을 통해 자동으로 추가된 항목은 재로그인 하면 다시 자동으로 추가됩니다.)")
			.setCancelable(false)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes by index; itemPosition and dib are always set together in the shown
					// code.
					if(itemPosition != -1){
						arItem.remove(itemPosition);
						listView.clearChoices();

						addFileWrite();			// DST 파일에 데이타 쓰기, 리스트뷰 적용

						// addFileWrite leaves dib alone when the list is empty, so the selection
						// is cleared here to avoid pointing at the removed entry.
						if(arItem.size() == 0){
							dib = null;
							itemPosition = -1;
						}
					}
				}
			}).setNegativeButton("취소", null).show();
			break;

		case R.id.stopBtn:		// Proxy 데몬 중지
			System.out.println("중지");
			if(dib == null) break;		// 선택된 항목이 없음

			// Shows the wait dialog, then pauses for one second before stopping.
			dlg = new WaitDlg(this, R.style.WaitCustomDialog);
			dlg.start();
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}

			try{
				// Clears the device-wide http_proxy setting whatever the entry's type; a failure
				// is only logged.
				Settings.System.putString(tca.getContentResolver(), "http_proxy", "");
				MelvotroLog.write("N : disable proxy : HTTP_PROXY : 127.0.0.1:" + dib.getLocalPort());
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				if(hm.size() > 0){
					// Looks up the thread by the selected local port. The key is removed even when
					// the thread has already ended, which frees its slot.
					pt = (ProxyThread)hm.get(dib.getLocalPort());
					
					if(pt != null && pt.isAlive()){
						pt.stopProxyThread(true);	// Proxy 데몬 중지
                        	
                    	MelvotroLog.write("----- STOP ProxyThread ("+dib.getLocalPort()+") -----");
					}
					
					hm.remove(dib.getLocalPort());	// hm에서 Proxy 데몬 삭제

					System.out.println("stop hm.size() : " + hm.size());
                    MelvotroLog.write("RUNNING ProxyThread count : " + hm.size());
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			// Marked as not running even when no thread was found.
			dib.setRun(false);

			myAdapter.notifyDataSetChanged();
			WaitDlg.stop(dlg);

			break;

		case R.id.runBtn:		// Proxy 데몬 실행

			System.out.println("실행");
			if(dib == null) break;		// 선택된 항목이 없음

			// Refuses to start a second thread on a port whose thread is still alive.
			if(hm.size() > 0){
				pt = (ProxyThread)hm.get(dib.getLocalPort());

				if(pt != null && pt.isAlive()){
					Toast.makeText(ConnSuccessActivity.this, "현재 로컬포트 "+dib.getLocalPort()+"로 Proxy 데몬이 실행 중 입니다.\n실쟁중인 로컬포트 "+dib.getLocalPort()+" Proxy 데몬을 중지하신 후에 실행시켜 주십시오.", Toast.LENGTH_LONG).show();
					return;
				}
			}

			// The count includes ended threads not yet removed, so two dead entries still block a
			// new start.
			if(hm.size() == 2){	// Proxy 데몬은 동시에 2개까지만 실행 가능
				Toast.makeText(ConnSuccessActivity.this, "현재 2개의 Proxy 데몬이 실행중 입니다.(Proxy 데몬은 동시에 2개까지만 실행 가능합니다)", Toast.LENGTH_LONG).show();
				return;
			}

			try{

				pt = (ProxyThread)hm.get(dib.getLocalPort());

				// A dead thread under the same key is replaced by the new one through put.
				if(pt == null || !pt.isAlive()){
					pt = new ProxyThread(userId, dib, mHandler);
					// Resets the stop flag before start so that the thread does not stop at once.
					pt.stopProxyThread(false);				// 데몬 중지 플래그 false로 초기화
					pt.setMelvotroConnActivity(tca);
					// A daemon thread does not keep the JVM alive on its own.
					pt.setDaemon(true);
					pt.start();
					hm.put(dib.getLocalPort(), pt);

					System.out.println("run hm.size() : " + hm.size());

                    MelvotroLog.write("----- RUN ProxyThread ("+dib.getLocalPort()+") -----");
                    MelvotroLog.write("RUNNING ProxyThread count : " + hm.size());
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			dib.setRun(true);

			myAdapter.notifyDataSetChanged();

			// After starting, offers to open a browser or an app that uses the proxy.
			new AlertDialog.Builder(ConnSuccessActivity.this)
			.setTitle("앱(리스트)실행")
			.setMessage("자동으로 앱을 실행하거나 실행 가능한 앱 리스트를 보시겠습니까?")
			.setCancelable(false)
			.setPositiveButton("예", new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {

					dlg = new WaitDlg(ConnSuccessActivity.this, R.style.WaitCustomDialog);
					dlg.start();
					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					if(dib.getType().equalsIgnoreCase("WEB")){

						try{
							Settings.System.putString(tca.getContentResolver(), "http_proxy", "127.0.0.1:" + dib.getLocalPort());
							MelvotroLog.write("N : enable proxy : HTTP_PROXY : 127.0.0.1:" + dib.getLocalPort());
						}catch(Exception e){
							e.printStackTrace();
						}

						if(dib.getServerPort().equalsIgnoreCase("80") || dib.getServerPort().equalsIgnoreCase("8080")){
							Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:" + dib.getLocalPort()));
							startActivity(httpIntent);
						}else if(dib.getServerPort().equalsIgnoreCase("443")){
								Intent httpsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:" + dib.getLocalPort()));
							startActivity(httpsIntent);
						}
                    } else if(dib.getType().equalsIgnoreCase("FTP")){
						// 단말에 설치된 앱(리스트)실행
						getAppList();

						// Exactly one FTP-labelled app is launched directly; several open the
						// picker; none does nothing.
						if(ftpHm.size() == 1){
							Set ftpSet = ftpHm.keySet();
							Iterator ftpIter = ftpSet.iterator();
							while(ftpIter.hasNext()){
								String key = (String)ftpIter.next();
								ActivityInfo activityInfo = (ActivityInfo)ftpHm.get(key);
								startActivity(packageManager.getLaunchIntentForPackage(activityInfo.packageName));
							}
						}else if(ftpHm.size() > 1){
							runAppList(ftpHm);
						}
					}else{
						// GEN entries always go through the picker of non-FTP apps.
						getAppList();
						
						if(genHm.size() > 0){
							runAppList(genHm);
						}
					}

					WaitDlg.stop(dlg);
				}
			})
			.setNegativeButton("아니오", null)
			.show();
			break;

		case R.id.disconnect:
			finish();		// MelvoTro Client 종료
			break;
		}
	}

	/*****************************************
	 * 단말에 설치된 앱(리스트)실행
	 *****************************************/
	public void runAppList(HashMap hm){
		try{
			// The parameter hm shadows the running-thread field; here it is the label map passed
			// in, either ftpHm or genHm.
			Set set = hm.keySet();
			Iterator iter = set.iterator();
			appItem = new ArrayList<AppInfoBean>();
			while(iter.hasNext()){
				String key = (String)iter.next();
				ActivityInfo activityInfo = (ActivityInfo)hm.get(key);
				
				Drawable drawable = activityInfo.loadIcon(packageManager);
				// Sets the icon bounds to its own intrinsic size before it is handed to the row.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

				appItem.add(new AppInfoBean(key, drawable, activityInfo));
			}
			System.out.println("appItem.size() : " + appItem.size());

			// Rows use the applistdlg layout, which must contain the img and text views read in
			// getView.
			MyListAdapter myListAdapter = new MyListAdapter(this, R.layout.applistdlg, appItem);
			LinearLayout linear2 = (LinearLayout)View.inflate(ConnSuccessActivity.this, R.layout.listview, null);

			ListView myList = (ListView)linear2.findViewById(R.id.list);
			myList.setAdapter(myListAdapter);
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					AppInfoBean appInfoBean = appItem.get(position);
					System.out.println("선택 appInfoBean : " + appInfoBean);

					ActivityInfo activityInfo = appInfoBean.getActivityInfo();
					// Relies on packageManager having been set by getAppList.
					startActivity(packageManager.getLaunchIntentForPackage(activityInfo.packageName));

					// ad is assigned below before the dialog is shown, so it is set by the time a
					// click arrives.
					ad.dismiss();
				}
			});

			ad = new AlertDialog.Builder(ConnSuccessActivity.this)
			.setView(linear2)
			.setCancelable(false)
			.setNegativeButton("취소", null).show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Picker adapter over AppInfoBean rows, showing an icon and a label for each.
	 */
	class MyListAdapter extends BaseAdapter {
		LayoutInflater Inflater;
		ArrayList<AppInfoBean> arSrc;	 //String변수로 할경우 text만 출력이 된다.
		int layout;
		Context maincon;

		public MyListAdapter(Context context, int alayout, ArrayList<AppInfoBean> aarSrc) {
			maincon = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		/**
		 * Returns the app name rather than the bean.
		 */
		public String getItem(int position) {
			return arSrc.get(position).getAppName();
		}
		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list view supplies one and inflates only otherwise.
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}
			
			ImageView img = (ImageView)convertView.findViewById(R.id.img);
			img.setImageDrawable(arSrc.get(position).getDrawable());

			TextView txt = (TextView)convertView.findViewById(R.id.text) ;
			txt.setText(arSrc.get(position).getAppName());

			return convertView;
		}
	}

	/*****************************************
	 * MelvoTro Client 종료
	 *****************************************/
	public void finish(){
		// Overrides finish so that leaving requires confirmation; the steps below run only on the
		// positive button.
		new AlertDialog.Builder(ConnSuccessActivity.this)
		.setTitle("종료")
		.setMessage("TRUiN을 종료하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					onTerminate();

					// Stops every thread but leaves the map entries in place.
					if(hm.size() > 0){
						Collection collection = hm.values();
						Iterator iter = collection.iterator();
						while(iter.hasNext()){
							((ProxyThread)iter.next()).stopProxyThread(true);
						}
                        
                        MelvotroLog.write("----- ALL STOP ProxyThread -----");
					}

					// Clears all run flags before saving so the next load shows nothing running.
					if(arItem.size() > 0){
						for(DstInfoBean dib : arItem){
							dib.setRun(false);
						}

						addFileWrite();
					}

					try{
						Settings.System.putString(tca.getContentResolver(), "http_proxy", "");
						MelvotroLog.write("N : disable proxy : HTTP_PROXY : 127.0.0.1:" + dib.getLocalPort());
					}catch(Exception e){
						e.printStackTrace();
					}
				} catch(Exception e){
					e.printStackTrace();
				}

				// The connection is closed on its own thread, which keeps melvotroConnClose off the
				// UI thread.
				Thread connClose = new Thread(){
					public void run(){
					((MelvotroConnActivity)getParent()).melvotroConnClose();
					}
				};
				connClose.start();

				// Removes the persistent notification posted in onCreate.
				stopNotification();
			}
		}).setNegativeButton("취소", null).show();
	}

	/*****************************************
	 * DST 파일에 데이타 쓰기
	 *****************************************/
	private void addFileWrite(){
		FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;

		try{
			File file = new File(dstListPath + "/" + "dstlist");

			// Overwrites the whole file with the current list each time.
			fileOut = new FileOutputStream(file);
			objOut = new ObjectOutputStream(fileOut);

			objOut.writeObject(arItem);
			// reset discards the stream's record of already written objects.
			objOut.reset();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(objOut != null){
				try {
					objOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fileOut != null){
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Callers depend on this tail: add, edit and delete all get their list refresh and row-0
		// selection from here.
		myAdapter.notifyDataSetChanged();		// 리스트뷰 적용

		if(arItem.size() > 0){
			dib = arItem.get(0);
			listView.setItemChecked(0, true);
			itemPosition = 0;
		}
	}

	private Dialog setNegitiveButton(String string, Object object){
		return null;
	}

	/*****************************************
	 * 대기 다이얼로그 화면
	 *****************************************/
	public void showProgress(){
		// Starts a "Closing..." wait dialog only if none is alive, so repeated calls do not stack
		// dialogs.
		if(dlg==null || !dlg.isAlive())
		{
			dlg = new WaitDlg(this, "", "Closing...");
			dlg.start();
		}
	}
	
	/*****************************************
	 * 대기 다이얼로그 중지
	 *****************************************/
	public void stopProgress(){
		if(dlg!=null && dlg.isAlive())
		{
			WaitDlg.stop(dlg);
		}
	}

	/*****************************************
	 * 메시지 보여주기
	 *****************************************/
	public void showMessage(){
		// Reports the selected entry's local port as taken by the system and asks for a port from
		// 1024 to 65535.
		Toast.makeText(this, "현재 로컬포트 "+dib.getLocalPort()+"는 시스템에서 사용 중인 포트입니다.\n1024에서 65535사이에 설정해 주시길 바랍니다.", Toast.LENGTH_LONG).show();
	}

	/*****************************************
	 * DST 리스트 갯수 반환
	 *****************************************/
	public int getDataCount(){
		System.out.println("arItem.size() : " + arItem.size());
		return arItem.size();
	}

	/*****************************************
	 * ProxyThread 메시지를 수신해 Proxy 데몬 중지
	 *****************************************/
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				stopProgress();

				try{
					if(hm.size() > 0){
						/** 로컬포트 변경에 따른 처리 START */
						pt = (ProxyThread)hm.get(dib.getLocalPort());
						if(pt != null && pt.isAlive()){
							pt.stopProxyThread(true);	// Proxy 데몬 중지

							MelvotroLog.write("----- STOP ProxyThread ("+dib.getLocalPort()+") -----");
							MelvotroLog.write("현재 로컬포트 " + dib.getLocalPort() +"는 시스템에서 사용 중인 포트입니다.\n1024에서 65535사이에 설정해 주시길 바랍니다.");
						}
						// The port-in-use toast appears only when at least one thread is
						// registered.
						showMessage();

						// Removed from hm whether or not the thread was still alive.
						hm.remove(dib.getLocalPort());	// hm에서 Proxy 데몬 삭제

                        System.out.println("stop hm.size() : " + hm.size());
                        MelvotroLog.write("RUNNING ProxyThread count : " + hm.size());
					}
					/** 로컬포트 변경에 따른 처리 END */
				}catch(Exception e){
					e.printStackTrace();
				}

				// Cleared even when hm was empty.
				dib.setRun(false);

				myAdapter.notifyDataSetChanged();
			}
		}
	};

	/*****************************************
	 * MelvoTro Client 실행 알림 설정
	 *****************************************/
	public void startNotification(){
		// The manager is kept in a field so stopNotification can reuse it.
		mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification noti = new Notification(R.drawable.melvotro_ico, "MelvoTro", System.currentTimeMillis());
		// FLAG_NO_CLEAR keeps the notification in place until stopNotification cancels it.
		// SINGLE_TOP brings the existing MelvotroConnActivity back instead of stacking a new one.
		noti.flags = Notification.FLAG_NO_CLEAR;

		Intent intent = new Intent(this, MelvotroConnActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with no flags, so an earlier PendingIntent matching this intent is
		// reused.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		noti.setLatestEventInfo(this, "MelvoTro", "MelvoTro", contentIntent);

		// Posts under NAPNOTI; a later notify with the same id would replace this notification.
		mNotiManager.notify(NAPNOTI, noti);
	}
	
	/*****************************************
     * Notification 중지
     *****************************************/
     public void stopNotification(){
       mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  
       if(mNotiManager != null){
         // cancelAll removes every notification this app has posted, not only NAPNOTI.
         mNotiManager.cancelAll();
       }
     }
}
