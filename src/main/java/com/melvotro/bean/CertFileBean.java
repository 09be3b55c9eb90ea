/*
 * Loads an X.509 certificate from a .der file once, in the constructor. It also reads a Base64
 * text copy from the same path with .crt and replaces each '+' in it with '%' plus a hex code. The
 * key path is built by swapping .der for .key, but the key file itself is not read. A failure is
 * printed and leaves whichever of cert and fileBase64 was not yet set as null. toString turns the
 * certificate into two lines for display: the subject name and the expiry date.
 */
package com.melvotro.bean;

import com.melvotro.util.MelvotroUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public class CertFileBean {

	SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
	String fileName;
	String keyName;
	X509Certificate cert;
	String keyStr;
	
	// 인증서 base64로
	String fileBase64;
	
	public CertFileBean(String fileName) {
		this.fileName = fileName;
		// replace swaps every ".der" in the path, not only the suffix; for example "a.der" becomes
		// "a.key".
		this.keyName = fileName.replace(".der", ".key");
		loadCert();
	}

	private void loadCert() 
	{
		FileInputStream fis = null;
        try {
        	CertificateFactory cf = CertificateFactory.getInstance("X.509");
        	fis = new FileInputStream(this.fileName);
        	cert = (X509Certificate)cf.generateCertificate(fis);
        
        	// 인증서 base64 텍스트, '+'는 %xx 형태로 바꿈
        	String Base64FileName = this.fileName.replace(".der", ".crt");
        	
            InputStream in = new FileInputStream(Base64FileName);
            
            int fileLength = in.available();
            byte[] buffer = new byte[fileLength];
            in.read(buffer);
            in.close();
            
            String tmp = new String(buffer);
            
            String plusHex = MelvotroUtil.stringToHex("+");
        	fileBase64 = MelvotroUtil.replaceStr(tmp, "+", "%" + plusHex);
        	fis.close();
	        
        } catch (Exception e) 
        {
            e.printStackTrace();    
        } 
        finally
        {
        	try 
        	{
	        	if( fis != null )
					fis.close();
				
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
	}

	public String getFileName() {
		return fileName;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public String getKeyName() {
		return keyName;
	}
	
	public String getFileBase64() {
		return fileBase64;
	}

	/**
	 * Needs a loaded certificate; if cert is null, this throws a NullPointerException.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Takes the first comma-separated part of the subject DN and drops its first three
		// characters, so "CN=abc,OU=x" gives "abc".
		String[] subjectDN = cert.getSubjectDN().toString().split("\\,");
		
		String name = subjectDN[0].substring(3);
		// 이름이 너무 길면 잘라서 표시
		if(name.length()>23){
			name = name.substring(0,20);
			name = name+"...";
		}
		sb.append(name);
		sb.append("\n");
		// The second line shows the certificate's notAfter date in yyyy-MM-dd form.
		sb.append("만료 : " + formater.format(cert.getNotAfter()) + " (사설)");
		return sb.toString();
	}
	

}
