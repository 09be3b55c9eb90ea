/*
 * Drives the certificate login screens under Robolectric: issuing a certificate through the
 * certificate centre, logging in with it, refusing wrong passwords and foreign or broken
 * certificates, deleting certificates, and the two combined screens. Each test connects through
 * ConnectTest.connect with a login_flag, then walks the chain of started-for-result activities. It
 * builds each one from its recorded intent and hands its result back with deliver. The fields
 * group and request carry state between helpers: group is created once per test, and request holds
 * the latest for-result request, so tests copy it before a helper overwrites it.
 */
package com.melvotro.activity;

import static com.melvotro.activity.LoginIdPassTest.connected;
import static com.melvotro.activity.LoginIdPassTest.deliver;
import static com.melvotro.activity.LoginIdPassTest.fill;
import static com.melvotro.activity.LoginIdPassTest.waitFor;
import static org.junit.Assert.*;
import static com.melvotro.activity.LoginIdPassTest.shadow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melvotro.R;
import com.melvotro.bean.CertFileBean;
import com.melvotro.activity.view.CertCreateView;
import com.melvotro.activity.view.CertListView;
import com.melvotro.host.HostEnvironment;
import com.melvotro.util.MelvotroUtil;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

/** Certificate login, the certificate centre, and the two combined login screens. */
@RunWith(RobolectricTestRunner.class)
public class CertTest {
	/**
	 * Indexed by login_flag, so flag 1 expects LoginCertActivity and flag 3
	 * LoginIdPassAndCertActivity.
	 */
	static final Class<?>[] SCREENS = { LoginIdPassActivity.class, LoginCertActivity.class,
			LoginIdPassOrCertActivity.class, LoginIdPassAndCertActivity.class };

	MelvotroConnActivity group;
	/**
	 * The for-result request most recently read by open, issue or certList. Later calls overwrite
	 * it, so a test keeps a copy of any request it still has to answer.
	 */
	IntentForResult request;

	/** Connects with this login_flag and builds the login screen the app opens. */
	ActivityGroup open(int flag) throws Exception {
		// Only the first call connects. Later calls reuse the launcher and just read its next
		// started screen, so the flag passed must match the one the gateway was started with.
		if (group == null) {
			group = ConnectTest.connect("login_flag", String.valueOf(flag));
		}
		request = shadow(group).getNextStartedActivityForResult();
		assertEquals(SCREENS[flag].getName(), request.intent.getComponent().getClassName());
		// The screen is built by hand from the recorded intent, because under Robolectric the
		// launcher's start is only recorded.
		return (ActivityGroup) Robolectric.buildActivity(SCREENS[flag].asSubclass(Activity.class), request.intent).setup().get();
	}

	/**
	 * Returns the child activity an ActivityGroup holds under this id, or null when no child is
	 * registered under it.
	 */
	static Activity embedded(ActivityGroup screen, String id) {
		return screen.getLocalActivityManager().getActivity(id);
	}

	/** The certificate centre tab of this screen: sign in, give the new password twice, issue. */
	ActivityGroup issue(ActivityGroup screen, String user, String password, String certPassword) throws Exception {
		// On the id/password-or-certificate screen, the certificate centre lives inside its
		// embedded LoginCertActivity, so the tabs are looked up there.
		ActivityGroup tabs = screen instanceof LoginIdPassOrCertActivity
				? (ActivityGroup) embedded(screen, "LoginCertActivity") : screen;
		tabs.findViewById(R.id.certcenter).performClick();
		Activity centre = embedded(tabs, "CertCenterView");
		assertEquals(View.VISIBLE, centre.getWindow().getDecorView().getVisibility());
		fill(centre, user, false, password, false);
		centre.findViewById(R.id.connect).performClick();
		// Hands the screen's result back to the launcher, which then starts CertCreateView for
		// result.
		deliver(group, request, screen);

		request = shadow(group).getNextStartedActivityForResult();
		CertCreateView create = Robolectric.buildActivity(CertCreateView.class, request.intent).setup().get();
		((EditText) create.findViewById(R.id.userpass1)).setText(certPassword);
		((EditText) create.findViewById(R.id.userpass2)).setText(certPassword);
		create.findViewById(R.id.certcreat_btn).performClick();
		deliver(group, request, create);
		// Polls until the launcher has a next screen pending, which open then consumes.
		waitFor(() -> shadow(group).peekNextStartedActivityForResult() != null);
		// loginFlag is turned into a string and parsed, so the same flag reopens the same login
		// screen; with flag 1 this is LoginCertActivity again.
		return open(Integer.parseInt(String.valueOf(group.loginFlag)));
	}

	/** CertListView as started by `from`, with the certificate password typed in. */
	CertListView certList(Activity from, String certPassword) {
		// The list is started by `from` itself, so its shadow, not the launcher's, holds the
		// request.
		request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(CertListView.class.getName(), request.intent.getComponent().getClassName());
		CertListView list = Robolectric.buildActivity(CertListView.class, request.intent).setup().get();
		((EditText) list.findViewById(R.id.userpass)).setText(certPassword);
		((CheckBox) list.findViewById(R.id.userpass_check)).setChecked(true);
		return list;
	}

	/** The Login tab of a LoginCertActivity: the user id, then the certificate list. */
	CertListView certLogin(LoginCertActivity login, String user, String certPassword) {
		// The login tab is the child registered as CertLoginView; clicking connect there makes
		// `login` start the certificate list.
		Activity certLogin = embedded(login, "CertLoginView");
		((EditText) certLogin.findViewById(R.id.userid)).setText(user);
		((CheckBox) certLogin.findViewById(R.id.userid_check)).setChecked(true);
		certLogin.findViewById(R.id.connect).performClick();
		return certList(login, certPassword);
	}

	static String[] certFiles() {
		// Returns names only, in whatever order File.list gives, so tests compare counts and
		// prefixes rather than positions.
		return new File(MelvotroUtil.makeMelvotroDir("/Certs")).list();
	}

	@Test
	public void certificateCentreIssuesTheCertificateAndOpensTheLoginScreenAgain() throws Exception {
		// user10_old.crt shares the prefix "user1" but not "user1_", so it checks that issuing
		// removes only user1's earlier files.
		File old = new File(MelvotroUtil.makeMelvotroDir("/Certs"), "user1_old.crt");
		File otherUser = new File(MelvotroUtil.makeMelvotroDir("/Certs"), "user10_old.crt");
		old.createNewFile();
		otherUser.createNewFile();
		String console = LoginIdPassTest.printed(() -> issue(open(1), "user1", "pass1", "certpw"));
		// Issuing must not print the private key to the console.
		assertFalse(console.contains("PRIVATE KEY"));
		assertFalse(old.exists());
		// delete both proves the other user's file survived and removes it, leaving exactly the
		// three new files.
		assertTrue(otherUser.delete());
		String[] files = certFiles();
		assertEquals(3, files.length);
		// All three files share one base name, so the part of the first name before its last dot
		// serves for each extension.
		String base = files[0].substring(0, files[0].lastIndexOf('.'));
		assertTrue(base.startsWith("user1_"));
		for (String ext : new String[] { ".crt", ".der", ".key" }) {
			assertTrue(new File(MelvotroUtil.makeMelvotroDir("/Certs"), base + ext).length() > 0);
		}
	}

	@Test
	public void certificateCentreRefusesDifferentPasswords() {
		CertCreateView create = Robolectric.buildActivity(CertCreateView.class).setup().get();
		((EditText) create.findViewById(R.id.userpass1)).setText("one");
		((EditText) create.findViewById(R.id.userpass2)).setText("two");
		create.findViewById(R.id.certcreat_btn).performClick();
		// The dialog says the two passwords do not match, and the screen stays open for another
		// try.
		assertEquals("패스워드가 서로 맞지 않습니다.", ConnectTest.dialogMessage());
		assertFalse(create.isFinishing());
	}

	@Test
	public void certificateLoginReachesTheConnectedScreen() throws Exception {
		LoginCertActivity login = (LoginCertActivity) issue(open(1), "user1", "pass1", "CLover-6");
		// Saved now because certLogin replaces request with the certificate list's request.
		IntentForResult loginRequest = request;
		CertListView list = certLogin(login, "user1", "CLover-6");
		// The first list entry starts with the certificate's user id, a newline and the expiry
		// label.
		assertTrue(((ListView) list.findViewById(R.id.certlistview)).getAdapter().getItem(0).toString().startsWith("user1\n만료 : "));
		list.findViewById(R.id.connect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The list's result goes to the login screen, whose own result, with type "cert", then
		// goes to the launcher.
		deliver(login, request, list);
		assertEquals("cert", shadow(login).getResultIntent().getStringExtra("type"));
		deliver(group, loginRequest, login);
		waitFor(() -> connected(group) != null);
		// After connecting, the user id and the certificate password value are stored in the app
		// properties.
		assertEquals("user1", MelvotroUtil.readMelvotroProperties().getProperty("userid"));
		assertEquals("Q0xvdmVyLTY=", MelvotroUtil.readMelvotroProperties().getProperty("certpass"));
	}

	@Test
	public void wrongCertificatePasswordIsRefused() throws Exception {
		LoginCertActivity login = (LoginCertActivity) issue(open(1), "user1", "pass1", "certpw");
		CertListView list = certLogin(login, "user1", "wrong");
		list.findViewById(R.id.connect).performClick();
		// The dialog begins by saying the password is not correct, and the list stays open.
		assertTrue(ConnectTest.dialogMessage().startsWith("패스워드가 맞지 않습니다."));
		assertFalse(list.isFinishing());
	}

	@Test
	public void withoutCertificatesConnectSaysSoAndDeleteRemovesTheSelectedOne() throws Exception {
		LoginCertActivity login = (LoginCertActivity) issue(open(1), "user1", "pass1", "certpw");
		// issue returns the reopened login screen, so the second certificate is issued from it;
		// each issue leaves three files.
		login = (LoginCertActivity) issue(login, "user2", "pass2", "certpw");
		assertEquals(6, certFiles().length);
		File dir = new File(MelvotroUtil.makeMelvotroDir("/Certs"));
		String user1 = null;
		// certFiles() returns a fresh array, so copies made in this loop are not revisited.
		// Renaming gives user2's files names that begin with "user1" but not with user1's base
		// name. Copying gives user1's files a twin base ending in "x", for nine files in all.
		for (String name : certFiles()) {
			if (name.startsWith("user2_")) {
				assertTrue(new File(dir, name).renameTo(new File(dir, name.replace("user2_", "user1.b_"))));
			} else {
				user1 = name.substring(0, name.lastIndexOf('.'));
				Files.copy(new File(dir, name).toPath(), new File(dir, name.replace(user1, user1 + "x")).toPath());
			}
		}
		CertListView list = certLogin(login, "user1", "certpw");
		ListView view = (ListView) list.findViewById(R.id.certlistview);
		// Deleting the renamed certificate must remove all three of its files (9 down to 6) and
		// leave both user1 sets.
		select(view, "user1.b_");
		list.findViewById(R.id.delete).performClick();
		assertEquals(6, certFiles().length);
		for (String name : certFiles()) {
			assertTrue(name.startsWith(user1));
		}
		// user1's base name begins the name of its copy, which stays
		select(view, user1 + ".der");
		list.findViewById(R.id.delete).performClick();
		assertEquals(3, certFiles().length);
		for (String name : certFiles()) {
			assertTrue(name.startsWith(user1 + "x."));
		}
		assertEquals(1, view.getAdapter().getCount());
		// With one entry left, delete removes it without a new selection.
		list.findViewById(R.id.delete).performClick();
		assertEquals(0, certFiles().length);
		list.findViewById(R.id.connect).performClick();
		// The dialog begins by saying there are no certificates.
		assertTrue(ConnectTest.dialogMessage().startsWith("인증서가 없습니다."));
	}

	/** Clicks the list's certificate whose file name holds this text. */
	static void select(ListView view, String name) {
		// Clicks every matching entry in order rather than stopping at the first. Entries are
		// matched on getFileName, which holds the .der name, since base plus ".der" selects an
		// entry.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (((CertFileBean) view.getAdapter().getItem(i)).getFileName().contains(name)) {
				view.performItemClick(view, i, i);
			}
		}
	}

	@Test
	public void aCertificateWithoutItsKeyOrWithADsaKeyIsRefused() throws Exception {
		// Builds a self-signed DSA certificate for CN=user1, valid from one day before now to one
		// day after (86400000 ms is one day), and writes only its .der file.
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
		g.initialize(2048);
		KeyPair dsa = g.generateKeyPair();
		long now = System.currentTimeMillis();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=user1"), BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L),
				new X500Name("CN=user1"), dsa.getPublic()).build(new JcaContentSignerBuilder("SHA256withDSA").build(dsa.getPrivate())));
		String base = MelvotroUtil.makeMelvotroDir("/Certs") + "user1_dsa";
		Files.write(new File(base + ".der").toPath(), cert.getEncoded());
		CertListView list = Robolectric.buildActivity(CertListView.class).setup().get();
		list.findViewById(R.id.connect).performClick();
		// With no .key file beside it, connect reports that the certificate is not valid.
		assertTrue(ConnectTest.dialogMessage().startsWith("인증서가 유효하지 않습니다."));

		// getEncoded on the private key gives its PKCS#8 form. With the key in place, the attempt
		// fails at digital signature verification instead, and the list stays open.
		Files.write(new File(base + ".key").toPath(), dsa.getPrivate().getEncoded());
		list.findViewById(R.id.connect).performClick();
		assertEquals("전자서명 검증 실패", ConnectTest.dialogMessage());
		assertFalse(list.isFinishing());
	}

	@Test
	public void withoutAnSdCardTheScreensStillHandOnWhatWasTyped() throws Exception {
		// HostEnvironment.state is static, so the finally block restores MEDIA_MOUNTED for the
		// tests that follow.
		HostEnvironment.state = Environment.MEDIA_REMOVED;
		try {
			// With the card state set to removed, each screen must still pass on what was typed:
			// the host, the password, the certcenter result type, and the password carried to the
			// next screen.
			MelvotroConnActivity launcher = HostConnActivityTest.launch();
			HostConnActivity host = HostConnActivityTest.hostScreen(launcher);
			((EditText) host.findViewById(R.id.hostedit)).setText("127.0.0.2");
			host.findViewById(R.id.connect).performClick();
			assertEquals("127.0.0.2", launcher.host);

			LoginIdPassActivity idPass = Robolectric.buildActivity(LoginIdPassActivity.class).setup().get();
			fill(idPass, "user1", true, "pass1", true);
			idPass.findViewById(R.id.connect).performClick();
			assertEquals("pass1", shadow(idPass).getResultIntent().getStringExtra("userpass"));

			LoginCertActivity cert = Robolectric.buildActivity(LoginCertActivity.class).setup().get();
			embedded(cert, "CertLoginView").findViewById(R.id.connect).performClick();
			// Connect on CertLoginView with no user id still starts the certificate list.
			assertEquals(CertListView.class.getName(), shadow(cert).getNextStartedActivityForResult().intent.getComponent().getClassName());
			Activity centre = embedded(cert, "CertCenterView");
			fill(centre, "user1", true, "pass1", true);
			centre.findViewById(R.id.connect).performClick();
			assertEquals("certcenter", shadow(cert).getResultIntent().getStringExtra("type"));

			LoginIdPassAndCertActivity both = Robolectric.buildActivity(LoginIdPassAndCertActivity.class).setup().get();
			Activity idPassView = embedded(both, "IdPassLoginView");
			fill(idPassView, "user1", true, "pass1", true);
			idPassView.findViewById(R.id.connect).performClick();
			assertEquals("pass1", shadow(both).getNextStartedActivityForResult().intent.getStringExtra("userpass"));
		} finally {
			HostEnvironment.state = Environment.MEDIA_MOUNTED;
		}
	}

	@Test
	public void gatewayRefusesACertificateIssuedToAnotherUser() throws Exception {
		// The certificate is issued to user2 but presented under user1's id, and the gateway's
		// answer carries error=104.
		LoginCertActivity login = (LoginCertActivity) issue(open(1), "user2", "pass2", "certpw");
		IntentForResult loginRequest = request;
		CertListView list = certLogin(login, "user1", "certpw");
		list.findViewById(R.id.connect).performClick();
		deliver(login, request, list);
		deliver(group, loginRequest, login);
		// The refusal arrives as a dialog only after a delay, so the test polls for it; the
		// launcher must not reach the connected screen.
		waitFor(() -> ConnectTest.dialog() != null && ConnectTest.dialogMessage().contains("error=104"));
		assertNull(connected(group));
	}

	@Test
	public void idPassOrCertSwitchesScreensAndLogsInWithACertificate() throws Exception {
		LoginIdPassOrCertActivity screen = (LoginIdPassOrCertActivity) open(2);
		View idPass = embedded(screen, "LoginIdPassActivity").getWindow().getDecorView();
		View cert = embedded(screen, "LoginCertActivity").getWindow().getDecorView();
		// btn2 and btn1 switch which embedded screen is shown by toggling VISIBLE and INVISIBLE on
		// their decor views.
		screen.findViewById(R.id.btn2).performClick();
		assertEquals(View.INVISIBLE, idPass.getVisibility());
		assertEquals(View.VISIBLE, cert.getVisibility());
		screen.findViewById(R.id.btn1).performClick();
		assertEquals(View.VISIBLE, idPass.getVisibility());

		screen = (LoginIdPassOrCertActivity) issue(screen, "user1", "pass1", "certpw");
		// After issuing, the reopened screen starts on the certificate side.
		assertTrue(((RadioButton) screen.findViewById(R.id.btn2)).isChecked());
		IntentForResult loginRequest = request;
		LoginCertActivity login = (LoginCertActivity) embedded(screen, "LoginCertActivity");
		CertListView list = certLogin(login, "user1", "certpw");
		list.findViewById(R.id.connect).performClick();
		// the device hands the result to the embedded screen that asked (ActivityGroup.dispatchActivityResult)
		login.onActivityResult(request.requestCode, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The result type is set on the outer screen, not on the embedded LoginCertActivity.
		assertEquals("cert", shadow(screen).getResultIntent().getStringExtra("type"));
		deliver(group, loginRequest, screen);
		waitFor(() -> connected(group) != null);
	}

	@Test
	public void idPassOrCertLogsInWithIdAndPassword() throws Exception {
		LoginIdPassOrCertActivity screen = (LoginIdPassOrCertActivity) open(2);
		Activity idPass = embedded(screen, "LoginIdPassActivity");
		fill(idPass, "user1", false, "pass1", false);
		idPass.findViewById(R.id.connect).performClick();
		// Logging in through the embedded id/password screen sets type "idpass" on the outer
		// screen's result, which the launcher then connects with.
		assertEquals("idpass", shadow(screen).getResultIntent().getStringExtra("type"));
		deliver(group, request, screen);
		waitFor(() -> connected(group) != null);
	}

	@Test
	public void idPassAndCertLogsInWithBoth() throws Exception {
		LoginIdPassAndCertActivity screen = (LoginIdPassAndCertActivity) issue(open(3), "user1", "pass1", "certpw");
		IntentForResult loginRequest = request;
		// login selects the id/password tab; its connect starts the certificate list from the
		// outer screen, carrying the typed password as userpass.
		screen.findViewById(R.id.login).performClick();
		Activity idPass = embedded(screen, "IdPassLoginView");
		fill(idPass, "user1", false, "pass1", false);
		idPass.findViewById(R.id.connect).performClick();
		CertListView list = certList(screen, "certpw");
		assertEquals("pass1", list.getIntent().getStringExtra("userpass"));
		list.findViewById(R.id.connect).performClick();
		deliver(screen, request, list);
		// Giving both credentials yields the result type "idpassandcert".
		assertEquals("idpassandcert", shadow(screen).getResultIntent().getStringExtra("type"));
		deliver(group, loginRequest, screen);
		waitFor(() -> connected(group) != null);
	}
}
