/*
 * An SSLException that also carries the certificate the trust check refused. DavClient's TLS
 * socket factory throws it, so a caller can show the certificate and hand it to
 * DavClient.setCertificate.
 */
package caldav.sync;

import java.security.cert.Certificate;

import javax.net.ssl.SSLException;


/**
 * A TLS failure that carries the server certificate, so the user can be offered to accept it.
 */
public class CertificateAwareException extends SSLException
{
	private final Certificate certificate;


	public CertificateAwareException(String message, Certificate certificate)
	{
		super(message);
		this.certificate = certificate;
	}


	public Certificate getCertificate()
	{
		return certificate;
	}
}
