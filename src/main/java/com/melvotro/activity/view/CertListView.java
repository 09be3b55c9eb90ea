/*
 * Lists the certificate files stored in the app's Certs directory and lets the user pick one and
 * enter its key password. It proves the password by signing a fixed sample message with the
 * decrypted private key and verifying the result with the certificate's public key. Only a
 * successful verification returns the Base64 certificate to the caller, in the launching intent.
 * onCreate fills items and the adapter, the item listener tracks the current item and its
 * position, and the delete branch removes files and moves the selection. The remembered password
 * sits Base64-encoded under "certpass" in the shared properties.
 */
package com.melvotro.activity.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.melvotro.R;
import com.melvotro.activity.MelvotroActivity;
import com.melvotro.bean.CertFileBean;
import com.melvotro.util.BASE64Decoder;
import com.melvotro.util.BASE64Encoder;
import com.melvotro.util.MelvotroUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.ssl.PKCS8Key;

public class CertListView extends MelvotroActivity {
	ArrayAdapter<CertFileBean> adapter;
	ArrayList<CertFileBean> items;
	ListView listView ;
	String mSdPath ;
	String melvotroCertPath = null;
	/**
	 * The current selection: the first file after loading, replaced by taps, and null when no file
	 * is listed; both connect and delete act on it.
	 */
	CertFileBean item = null;
	/**
	 * Kept in step with item by hand because delete needs the index to choose the neighbouring
	 * entry.
	 */
	int itemPosition = 0;
	Properties properties = null;
	/**
	 * A field rather than a local because the anonymous FilenameFilter in the delete branch reads
	 * it.
	 */
	String	deleteFileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.certlist);

		properties = MelvotroUtil.readMelvotroProperties();

		if(properties != null) {


			String userpassStr = properties.getProperty("certpass");

			BASE64Decoder base64Dec = new BASE64Decoder();
			byte[] userPassByte = base64Dec.decodeBuffer(userpassStr);
			String userpass = new String(userPassByte);

			EditText userPassEdit = (EditText)findViewById(R.id.userpass);

			CheckBox userPassCheckBox = (CheckBox)findViewById(R.id.userpass_check);

			// A non-empty decoded password checks the save box and fills the field; an empty or
			// missing one clears both.
			if(userpass != null && !userpass.equalsIgnoreCase("") && userpass.length() > 0) {
				userPassCheckBox.setChecked(true);
				userPassEdit.setText(userpass);
			}else {
				userPassCheckBox.setChecked(false);
				userPassEdit.setText("");
			}
		}

		melvotroCertPath = MelvotroUtil.makeMelvotroDir("/Certs");

		// With a null path no list is built and item stays null, so connect and delete only show
		// their no-certificate alerts.
		if( melvotroCertPath != null ) {
			getCertList();
		}

	}

	private void getCertList() {
		System.out.println("Files List !!!");
		File file = new File(melvotroCertPath);
		// Only names ending in ".der" are listed, and the test is case-sensitive, so ".DER" files
		// are skipped.
		String[] list = file.list(new FilenameFilter() { public boolean accept(File dir, String name) {
			return name.endsWith(".der");
		}});

		System.out.println("list.length : " + (list != null ? list.length : 0));
		if(list != null) {

			items = new ArrayList<CertFileBean>() ;

			for(int i=0; i < list.length; i++) {
				// The full path is made by plain concatenation, so melvotroCertPath is expected to
				// end with a separator; delete builds paths the same way.
				CertFileBean cfb = new CertFileBean(melvotroCertPath+list[i]);
				items.add( cfb);
				if ( i == 0 ) {
					item = cfb;
				}
			}


			adapter = new ArrayAdapter<CertFileBean>(this, android.R.layout.simple_list_item_single_choice, items);

			listView = (ListView)findViewById(R.id.certlistview) ;
			listView.setAdapter(adapter) ;


			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listView.setOnItemClickListener(mItemClickListener) ;
			// Checks row 0 so the visible selection matches item, which the loop set to the first
			// entry.
			listView.setItemChecked(0, true);

		}
	}
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			System.out.println("position : " + position);
			itemPosition = position;
			item = items.get(position);
		}
	};

	public void mOnClick( View v ) {
		switch(v.getId()){

			case R.id.close:

				System.out.println("CertListView close");
				finish();
				break;

			case R.id.connect:

				System.out.println("CertListView connect");
				if ( item == null ) {
					showAlertDialog("인증서가 없습니다.\n인증서를 발급 받으신후에 다시 시도해 주십시오.");
				}else {




					EditText userPassEdit = (EditText)findViewById(R.id.userpass);
					String userPass = userPassEdit.getText().toString();
					BASE64Encoder base64Enc = new BASE64Encoder();
					String userpassEnc = base64Enc.encode(userPass.getBytes());

					CheckBox userPassCheckBox = (CheckBox)findViewById(R.id.userpass_check);

					// An unchecked box stores "", so the field starts empty next time. The
					// preference is written before any validity or password check below.
					if(userPassCheckBox.isChecked()) {
						properties.put("certpass", userpassEnc);
					}else {
						properties.put("certpass", "");
					}

					MelvotroUtil.writeMelvotroProperties(properties);




					System.out.println("------------------ Select PassWord ---------------\n****");
					X509Certificate cert = item.getCert();
					try {
						// checkValidity throws for a certificate that is expired or not yet valid;
						// break leaves the switch after the alert and returns nothing.
						cert.checkValidity();

					}catch( Exception e) {

						showAlertDialog("인증서가 유효하지 않습니다. \n"+e.getMessage());
						break;
					}

					System.out.println("------------------ Select Cert ---------------\n"+cert);
					String base64Cert = item.getFileBase64();

					System.out.println("------------------ Select Base64Cert ---------------\n"+base64Cert);
					String keyName = item.getKeyName();

					System.out.println("------------------ Select KeyName ---------------\n"+keyName);

					PrivateKey pk = null;
					try {

						// getKeyName supplies the path of the encrypted key file that pairs with
						// the selected certificate.
						FileInputStream in = new FileInputStream(keyName);

						// Decryption uses the typed password, so a wrong password surfaces as a
						// GeneralSecurityException and gets the retry alert. A missing or
						// unreadable key file gets the invalid-certificate alert instead.
						PKCS8Key pkcs8 = new PKCS8Key(in, userPass.toCharArray());
						byte[] decrypted = pkcs8.getDecryptedBytes();
						PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decrypted);
						if (  pkcs8.isDSA() ) {
							pk =  KeyFactory.getInstance("DSA").generatePrivate(spec);
						}else if ( pkcs8.isRSA() ) {
							pk =  KeyFactory.getInstance("RSA").generatePrivate(spec);
						}

						// pk ends up as the key that PKCS8Key builds itself, replacing whatever
						// either KeyFactory branch produced.
						pk = pkcs8.getPrivateKey();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						showAlertDialog("인증서가 유효하지 않습니다. \n"+e1.getMessage());
						break;
					} catch ( GeneralSecurityException e) {
						e.printStackTrace();
						showAlertDialog("패스워드가 맞지 않습니다.\n다시 시도해 주십시오.");
						break;
					}catch (IOException e) {
						e.printStackTrace();
						showAlertDialog("인증서가 유효하지 않습니다. \n"+e.getMessage());
						break;
					}

					System.out.println("------------------ Select Private Key ---------------\n"+pk.getAlgorithm());

					byte[] data = null;

					try {
						// The content of these bytes does not matter; only signing and verifying
						// the same bytes does.
						data = "i love you.".getBytes("UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					Signature sig = null;  							

					try {
						sig = Signature.getInstance("MD5WithRSA");
					} catch (NoSuchAlgorithmException e1) {
						e1.printStackTrace();
					}

					try {
						sig.initSign(pk);
					} catch (InvalidKeyException e1) {
						e1.printStackTrace();
					}
					try {
						sig.update(data);
					} catch (SignatureException e1) {

						e1.printStackTrace();
					}		        

					byte[] signaturedBytes = null;

					try {
						signaturedBytes = sig.sign();
					} catch (SignatureException e1) {

						e1.printStackTrace();
						showAlertDialog("전자서명 검증 실패");
						break;
					}

					BASE64Encoder base64en = new BASE64Encoder();
					System.out.println("전자서명된 데이타 : " + base64en.encode(signaturedBytes));

					try {
						// initVerify resets the same Signature object, so the data must be fed
						// again through update before verify.
						sig.initVerify(cert.getPublicKey());
					} catch (InvalidKeyException e1) {

						e1.printStackTrace();
					}
					try {
						sig.update(data);
					} catch (SignatureException e1) {

						e1.printStackTrace();
					}
					boolean verified=false;

					try {
						// True only when the private key matches the certificate's public key,
						// which is what confirms the password opened the right key.
						verified = sig.verify(signaturedBytes);
					} catch (SignatureException e1) {
						System.out.println("전자서명 형식에 문제가 발생하였습니다.");
						e1.printStackTrace();
					}

					if( verified ) {
						System.out.println("------------------ 전자서명 검증 성공 ---------------\n");
						System.out.println("1");
						// The launching intent is reused as the result, so the caller's own extras
						// come back along with "base64Cert".
						Intent intent = getIntent();
						System.out.println("2");
						intent.putExtra("base64Cert",base64Cert );
						System.out.println("3");
						setResult(RESULT_OK, intent);
						System.out.println("4");
						finish();
						System.out.println("4_5");
					}else {
						System.out.println("------------------ 전자서명 검증 실패 ---------------\n");
						showAlertDialog("전자서명 검증 실패");
					}

				}
				break;

			case R.id.delete:

				System.out.println("CertListView delete");
				if ( item == null ) {
					showAlertDialog("삭제할 인증서가 없습니다.");
				}else {

					String fileName = item.getFileName();

					// Takes the last path segment and cuts at its last dot, so "/sd/Certs/abc.der"
					// gives "abc". Every file starting with "abc." is then deleted, including any
					// key file that shares the base name.
					String tmp[] = fileName.split("\\/");

					int size = tmp.length;

					deleteFileName = tmp[size-1].substring(0, tmp[size-1].lastIndexOf('.'));

					File file = new File(melvotroCertPath);
					String[] list = file.list(new FilenameFilter() { public boolean accept(File dir, String name) {
						return name.startsWith(deleteFileName + ".");
					}});

					if(list != null) {

						for(int i=0; i < list.length; i++) {
							File f = new File( melvotroCertPath+list[i]);
							f.delete();
							System.out.println(list[i]+" File is Delete !!!");
						}
					}

					// After removal, the same index points at the next entry. If the last entry
					// was removed, itemPosition equals the new size and steps back one: deleting
					// index 2 of 3 leaves size 2 and position 1.
					items.remove(item);

					adapter.notifyDataSetChanged();

					if ( items.size() > 0 ) {
						if( itemPosition == items.size() ) {
							itemPosition--;
						}

						item = items.get(itemPosition);
						listView.setItemChecked(itemPosition, true);
					}else {
						item = null;
					}


				}

				break;
		}
	}

	/**
	 * Non-cancelable, so the user must press OK before returning to the list.
	 */
	public void showAlertDialog(String mes) {

		new AlertDialog.Builder(this) //<-- 여기서 this 는 context를 의미합니다.
				.setTitle("Error!")
				.setCancelable(false)
				.setMessage(mes)
				.setPositiveButton("확인", null)
				.show();

	}
}
