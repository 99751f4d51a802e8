/*
 * Builds one shared Apache HttpClient that speaks HTTPS only and accepts a server only when its
 * leaf certificate matches one of the entries in DALNENOR_CERT_PEM. getInstance lazily runs the
 * constructor, which reads the port and timeouts from app resources and registers a socket factory
 * from createCustomSSLSocketFactory. That factory's hostname verifier first applies the
 * browser-compatible host check, then calls checkPinnedCertificate on the peer certificates. reset
 * shuts the client down and clears the singleton, so the next getInstance builds a fresh one.
 */
package hk.com.dalnenor.imobility.manager;

import android.content.Context;
import android.util.Base64;

import hk.com.dalnenor.imobility.R;
import hk.com.dalnenor.imobility.app.CustomApplication;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * Manager for HTTPS with certificate pinning
 * 
 */
public class CertificatePinnedHttpClient {
	// Pinned server certificates (Base64 encoded DER)
	private static final String[] DALNENOR_CERT_PEM = {
			"MIIEKTCCAxGgAwIBAgIJAOrdRaymVv3uMA0GCSqGSIb3DQEBCwUAMBoxGDAWBgNVBAMTD3NlcnZpY2UuZXhhbXBsZTAeFw0yNjEyMTcyMTM0MTFaFw0zNjEyMTQyMTM0MTFaMBoxGDAWBgNVBAMTD3NlcnZpY2UuZXhhbXBsZTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANQiL4hDDosducdizG9Zr94YeyTbRY1UOSMdxYsipIvo/7N1AsdOPfd5fAFVAnAi4bvG24uryVkO7IRbPDTG3GKtWLIMKmpBvXiU9sEv1DbDSfNxPoLvG9uqibmBwMdmL/44Y+wOoIRzw9ceyUw+CbaXK/ob3pyTfuzMBAdwjHP1LaSc9OjfeM+TO/xw8SHgsAUPUq3ouZSZhHY3pGGyYHTUvAf2N1qgRl2aMSFUmCVKELEeebSMJbjv3hEvoQxomHks7h08jsbBetw+j1xprEyRz5/Nfuns5IG3+rL2kyc4IoxW3Ubz+LxiNg3LUHxpmmFtF/13g+BUO+U2XZbNVz8CAwEAAaOCAXAwggFsMB0GA1UdDgQWBBQDGu/7zDHJtufCqyP9gjz5cBX17DCCAUkGA1UdEQSCAUAwggE8gg9zZXJ2aWNlLmV4YW1wbGWCDXRyYWRlLmV4YW1wbGWCDmhrZmVlZC5leGFtcGxlghVtYWlubGFuZC1mZWVkLmV4YW1wbGWCD3JlZmVyZXIuZXhhbXBsZYIRYnJva2VyYWdlLmV4YW1wbGWCFXd3dy5icm9rZXJhZ2UuZXhhbXBsZYIOYnJva2VyLmV4YW1wbGWCEnd3dy5icm9rZXIuZXhhbXBsZYIPY25xdW90ZS5leGFtcGxlghZjbnF1b3RlLnF1b3Rlcy5leGFtcGxlghZjbnF1b3RlLnZlbmRvci5leGFtcGxlghRxdW90ZS52ZW5kb3IuZXhhbXBsZYISaW52LnZlbmRvci5leGFtcGxlghN3d3cuY29tcGFueS5leGFtcGxlghR3d3cuZm5wb3J0YWwuZXhhbXBsZTANBgkqhkiG9w0BAQsFAAOCAQEACxms5GErVeTS6mTHTIFrTkXJKbNMdHcpEFr/8hyPJAH9F7g9nKjFZyrGJIIUD+gsn0aOtRqtXySsv3a/UeF88AnO8EReFcNOduDpgzMkHWLQJnDtEr/rBhHMGZnDLG0ggKbjRam2gl+/RcPTd2g0ulZQzBzZBq0pEYX6fKxiC93SfJ11x93JjAAKSaqZ36liE33A3bTWpW19HktLSl20PnoXa/NQtMw5KKpA/yPVpaV8A7uye7BaLD4opbQ5PmsUKElXyDHuii1E9C44HumlxoHH3RcOPyrEHzzJeziq5uO/+JKGKxSGxywd/QEA1s7VhKE9NWIBH2Amy05NVoE6/g==",
			"MIIFAjCCA+qgAwIBAgIQAbdWDp3yaGrl8UzZS+bwsjANBgkqhkiG9w0BAQsFADBNMQswCQYDVQQG\nEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMScwJQYDVQQDEx5EaWdpQ2VydCBTSEEyIFNlY3Vy\nZSBTZXJ2ZXIgQ0EwHhcNMTQxMDI3MDAwMDAwWhcNMTgwMTI1MTIwMDAwWjBSMQswCQYDVQQGEwJI\nSzEQMA4GA1UEBxMHSHVuZ2hvbTEZMBcGA1UEChMQSW5mb2Nhc3QgTGltaXRlZDEWMBQGA1UEAwwN\nKi5pbmZvY2FzdC5oazCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAM8D9XvECPd+//EY\nUIG1FA1RZjzAy1Gz5gfzykXVMUpED/FSlVaMsRDOENQC4gwx1uI5IGXwSqNLanCU/B243Tl/VneP\nsaaoZkCaK8B4AdCBvXim8rBfWcwkoB3y/qW3o9lUpTJyGmoffpwylhrRrEcPlrP9o3YMpBlkMCP3\nM7HEuvBIzlTGBg8NDyTT7N9av2e/I6N8JEkAB6uUOC/p02JpNFaXeOb4uqRyLqGzoI3WDLmWnxbZ\nQHf749JRontcc6iyfvORUpcoPmOyEUp8S9dKUzoSWGjNUfYcmEPvFxZy/urzbmQVYM7PnvEi+1MJ\nFtqxVCkPyfffL40fgIIY9I0CAwEAAaOCAdcwggHTMB8GA1UdIwQYMBaAFA+AYRyCMWHVLyjnjUY4\ntCzhxtniMB0GA1UdDgQWBBTirgPLsc72CmawyU6wmIeVu1lrnDAlBgNVHREEHjAcgg0qLmluZm9j\nYXN0LmhrggtpbmZvY2FzdC5oazAOBgNVHQ8BAf8EBAMCBaAwHQYDVR0lBBYwFAYIKwYBBQUHAwEG\nCCsGAQUFBwMCMGsGA1UdHwRkMGIwL6AtoCuGKWh0dHA6Ly9jcmwzLmRpZ2ljZXJ0LmNvbS9zc2Nh\nLXNoYTItZzMuY3JsMC+gLaArhilodHRwOi8vY3JsNC5kaWdpY2VydC5jb20vc3NjYS1zaGEyLWcz\nLmNybDBCBgNVHSAEOzA5MDcGCWCGSAGG/WwBATAqMCgGCCsGAQUFBwIBFhxodHRwczovL3d3dy5k\naWdpY2VydC5jb20vQ1BTMHwGCCsGAQUFBwEBBHAwbjAkBggrBgEFBQcwAYYYaHR0cDovL29jc3Au\nZGlnaWNlcnQuY29tMEYGCCsGAQUFBzAChjpodHRwOi8vY2FjZXJ0cy5kaWdpY2VydC5jb20vRGln\naUNlcnRTSEEyU2VjdXJlU2VydmVyQ0EuY3J0MAwGA1UdEwEB/wQCMAAwDQYJKoZIhvcNAQELBQAD\nggEBADY675dfUgYFBqV/YdNUhR9DVD+AJkkLZRF/TKskJ2of3GeHDgOBx8mmlhdd27tdwmm+FGeI\nPy4S1OYnpD9S9YxuRlNQTSnm3occ0o7WWSSmOmDG+ujFRD5Ym/goIGI3j6piauMVJDIXs0E8aekk\nqlNtxBCE8YIIwfZTg/wMTdaCaLTgNvTNc3ILYGDh96kyBc3we/4SKo3Sn2gMuS6SWORyPsFuUI1w\nxqWOvnDu9U94mxXJhPBhyoXlAd9xZO8vlmMMVh+jQsQbMUVR/eS1sn27HhG0DLEmUaVRbQ6LIarh\n/oGqWkzZZdpWojFikBYaVYam7iPd+dkDQZHYUcgJ1jU=\n",
			"MIIGtjCCBZ6gAwIBAgIQPoTX7aKhcogOBd5rtkTmnzANBgkqhkiG9w0BAQsFADBB\nMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMdGhhd3RlLCBJbmMuMRswGQYDVQQDExJ0\naGF3dGUgU1NMIENBIC0gRzIwHhcNMTcwODA3MDAwMDAwWhcNMjAwODA2MjM1OTU5\nWjBxMQswCQYDVQQGEwJISzESMBAGA1UECAwJSG9uZyBLb25nMRMwEQYDVQQHDApT\naGV1bmcgV2FuMSEwHwYDVQQKDBhJIFdpbiBTZWN1cml0aWVzIExpbWl0ZWQxFjAU\nBgNVBAMMDSouaXdpbnNlYy5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEK\nAoIBAQDVHsR91Hy5Tx+7bHzPQ0tO41N2C67W11qXBwf2FNYIM+cUT6dRVtGSGjkB\nkPf/2l5VFZJIUeAXNWpkIpWoqiPf3QtPIXQxaMhT7frJKZTJID8PqolKZ5bvvew3\nKpVgT3s7i+VlTAQJb3YJ5IIuk1tQgruvCThASTAgD3NSiHSqAnBQIt4hhswx15rV\nKakUBvus95H0aYfIsXio7vCUU5C9NWSP721+CuxymvU0iolv92ve/u5hTnqGYbKl\nwAPGf9RrP4GIG+F/WbbqNYwlj4itspJTQ06Sqi2mD5NtgMJxhgJgMKU6ttlDKntY\nMm+IgceIGtHB8OB1qjNdWf8TzzG9AgMBAAGjggN4MIIDdDAlBgNVHREEHjAcgg0q\nLml3aW5zZWMuY29tggtpd2luc2VjLmNvbTAJBgNVHRMEAjAAMG4GA1UdIARnMGUw\nYwYGZ4EMAQICMFkwJgYIKwYBBQUHAgEWGmh0dHBzOi8vd3d3LnRoYXd0ZS5jb20v\nY3BzMC8GCCsGAQUFBwICMCMMIWh0dHBzOi8vd3d3LnRoYXd0ZS5jb20vcmVwb3Np\ndG9yeTAOBgNVHQ8BAf8EBAMCBaAwHwYDVR0jBBgwFoAUwk9IV/zRT5rAXTh9DgXb\n2S61UmAwKwYDVR0fBCQwIjAgoB6gHIYaaHR0cDovL3RqLnN5bWNiLmNvbS90ai5j\ncmwwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMFcGCCsGAQUFBwEBBEsw\nSTAfBggrBgEFBQcwAYYTaHR0cDovL3RqLnN5bWNkLmNvbTAmBggrBgEFBQcwAoYa\naHR0cDovL3RqLnN5bWNiLmNvbS90ai5jcnQwggH4BgorBgEEAdZ5AgQCBIIB6ASC\nAeQB4gB2AN3rHSt6DU+mIIuBrYFocH4ujp0B1VyIjT0RxM227L7MAAABXbuwoKwA\nAAQDAEcwRQIgWtWjdaHsxcU0KnuXXtCraPb44SdsPaugCBSdzZMqVhgCIQCCuHZU\nJIWY/SSfNTi3LmeGpP1jx1JiqS/eaKzG7gZfggB2AKS5CZC0GFgUh7sTosxncAo8\nNZgE+RvfuON3zQ7IDdwQAAABXbuwoNwAAAQDAEcwRQIhAPIaMj5xiKVAZJJGa415\nQqjLccgbR1rQ9+BVCbZka0fBAiAt4on2meprzCgzxATbMDcbtEsTrd3wG5DJfjs0\nbj24JgB3AO5Lvbd1zmC64UJpH6vhnmajD35fsHLYgwDEe4l6qP3LAAABXbuwoV4A\nAAQDAEgwRgIhAL4m3yeP8duvz2DQ9wX6jo751n00FBC2WvaoBRb5u4+HAiEApQmd\nXkuEWTGX1lgSTG1Q10QJyrW+YAWkvpumAuikmEAAdwC8eOHfxfY8aEZJM02hD6Ff\nCXlpIAnAgbTz9pF/Ptm4pQAAAV27sKFPAAAEAwBIMEYCIQCKwEP9y+Mtc0ioHVlM\nuvrbXfIEiFGDne76BfJlO6d4dQIhAPL6H+0e2UidRQ2OOzrJCQNQWksLsOEBThlm\nBzsomztPMA0GCSqGSIb3DQEBCwUAA4IBAQB6/p3cHq2hfcPGlMHp4IJ9nylT9KAg\ngyE4McwtMbBTKN7f7OqvMXGRwGSEAujtJMCmxOy2ZoxcwXi3eYWxpfizGXy4M6tH\nw81X46CFM3F69J6PVzUbMfh+JPInBmcIClPK21o+Kn8NB1x4bsIgO/mMDfWyrqDN\nMQxGrdifsQUMmiDT/OkhSeYjmARml0I26prj9d4c/sZYR9vSFigCTSWaJkYKFj3X\nfpwp19CfdXpEkVxV89avKIFveQioYshWCXlfqJRuKMQOG3zCl+guu4VWeN9VGeE4\nLUprwQgcUohKtlYzB0I19uP0eMAKbc+nv1K2iEF1uQ1cgMt0Z9rh1DOe\n",
			"MIIGDDCCBPSgAwIBAgIQARgnC5DpQG6A2yB9A5nZGjANBgkqhkiG9w0BAQsFADBN\nMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMScwJQYDVQQDEx5E\naWdpQ2VydCBTSEEyIFNlY3VyZSBTZXJ2ZXIgQ0EwHhcNMTcxMDI3MDAwMDAwWhcN\nMjAwMzA0MTIwMDAwWjBSMQswCQYDVQQGEwJISzEQMA4GA1UEBxMHSHVuZ2hvbTEZ\nMBcGA1UEChMQSW5mb2Nhc3QgTGltaXRlZDEWMBQGA1UEAwwNKi5pbmZvY2FzdC5o\nazCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBALLOE2UUCM9n3VNrUyM2\nEbxlCOAu9i/NE7MrsENqe0wcwVrBJQYThmQg6BeOW/D7o8iGxwtdGs5WVT/ZLRp2\nwIHfdTOHW2MCJhl7ioocPvv27PZX9aYrivXXFFhWI4WK7Y8whLNeWRZHbBAQf/gU\n34QmXnajK9zDnhI3Yln2vuzOrG8YRwOFOcN80wqGKeFSQiCIa1aFCwFIyksrZWYm\nwhdT2D8uvt+NbJCkwQ+T0grpXw2eDFOdTZzB1Hx78RqEMJRNUVEqtFXArMXBnrxE\nI+tq85X1uMl0QermucOLeVSCwNKdofOUPT+clFJtj6l/YGcQck/CX7aEipNFgiih\n4VjT+Bb45IUyZqayekoaLRu6jPI/3zAzPu2CZ2HHZq1QXUmrloSYqJXUWg3cBmCu\nLuYmBMLxuSTfO5qF8ZyyxYzQ8YW6T9vwqO6kUT/+HqGP5GlwgosoiJPurhiE4tFt\nQuuVT2DeJLOBPbWHhQJ7pGmDHYaU3ontZjvjI1yzTdQ9FdlcpOa2NpyDcM8B7LH+\nO4upXDSdKZWrmTM7llM4SOK+2lsvJn0Na1fCO33kWyEOd5qz2BYq7QOaYMyhRDjA\nhlTo8cipPQxlnRbppPGviOhKXl6gy+BdVgxVUJJ3aeDfcyF/9tn05ARrYv8A2SQ+\nk/8CqrC7QovUg1MpnTSBUTuTAgMBAAGjggHhMIIB3TAfBgNVHSMEGDAWgBQPgGEc\ngjFh1S8o541GOLQs4cbZ4jAdBgNVHQ4EFgQUOQ7J1ceUMI51PeWorNnkynvQ5AAw\nJQYDVR0RBB4wHIINKi5pbmZvY2FzdC5oa4ILaW5mb2Nhc3QuaGswDgYDVR0PAQH/\nBAQDAgWgMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjBrBgNVHR8EZDBi\nMC+gLaArhilodHRwOi8vY3JsMy5kaWdpY2VydC5jb20vc3NjYS1zaGEyLWcxLmNy\nbDAvoC2gK4YpaHR0cDovL2NybDQuZGlnaWNlcnQuY29tL3NzY2Etc2hhMi1nMS5j\ncmwwTAYDVR0gBEUwQzA3BglghkgBhv1sAQEwKjAoBggrBgEFBQcCARYcaHR0cHM6\nLy93d3cuZGlnaWNlcnQuY29tL0NQUzAIBgZngQwBAgIwfAYIKwYBBQUHAQEEcDBu\nMCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5kaWdpY2VydC5jb20wRgYIKwYBBQUH\nMAKGOmh0dHA6Ly9jYWNlcnRzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydFNIQTJTZWN1\ncmVTZXJ2ZXJDQS5jcnQwDAYDVR0TAQH/BAIwADANBgkqhkiG9w0BAQsFAAOCAQEA\nXMX2kVZ5cNB1YvDMAIhCR9PidBx0Zt3QV36wQlmdJuui5Y+oKhfsLT2UdeoP+9hf\ntWuC4AXi5BtqYP49MSZmkyllc1KU6ACWEidG3C/T8j9udGzyyMTKLYNTx+zaxIRl\n174liBmvz5ogMN5vas/UWGWLDgVhJjFl0cj6Oy/+P2rGFncCSQ3kwF9/80hCxTMF\nw9vqDmSeVhyNut6ManKZPK9NY9TQMEUbILLj4yRPlawosJnBi/K43hzESCMHO67e\nyywxvsJ/fRLqdwfzJHmQt7oAPRpFuILDFrkviMHxhdBCTz/CHP9u97DkJTkYruAx\nbnU0FroQ49ryFTNqex6QVg==",
			"MIIG5TCCBc2gAwIBAgIQY2WDTVjBXjw8uHyKJfszyjANBgkqhkiG9w0BAQsFADBB\nMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMdGhhd3RlLCBJbmMuMRswGQYDVQQDExJ0\naGF3dGUgU1NMIENBIC0gRzIwHhcNMTcxMTE0MDAwMDAwWhcNMTgxMTE0MjM1OTU5\nWjB6MQswCQYDVQQGEwJISzEQMA4GA1UECAwHS293bG9vbjEWMBQGA1UEBwwNVHNp\nbSBTaGEgVHN1aTEdMBsGA1UECgwUV2FpIEtlZSBIb2xkaW5ncyBMdGQxIjAgBgNV\nBAMMGXRyYWRlLndrc2VjdXJpdGllc2x0ZC5jb20wggIiMA0GCSqGSIb3DQEBAQUA\nA4ICDwAwggIKAoICAQDh8qn0ZesAK3bJBEvmXvAqHkAG1ZW1D6LJPvqv5sGHagsh\n6Xs+8vRwbwCkmKOEFot2dnna4SiIaNvidEJ+IA1qiXn422jbumo1IzbkXJpLhPzI\n/VOWy82TRVhDmkYXZEOvtyRbu45gdr/c0PFbSwIoDr60CLMYDcsgeTUVloKzVzwi\nL85WLWkRBmru2HJEzNOVg1/CR+bHf6uKuX7e1cRkpGiJfRCViXsf+8RY3ypwzzs6\nCpz3d4sMrzcnXJwLmYRHkrap9lcoM75JBfnz7dCIIVI9F9Rg+c5n1Y1yBb/gNcT/\n3dI7PCgiqhUB4cN/+tFC5WSJcnwHwkCDbC7OdJ4o43Q2OKHiIvSAq+oVQ9/6LDvv\nh46jMc9/lJI5rNFKAKkvRmXbpUPbmLHyhvSIpz2BBWl9gtBwZ1M+yUNLsruH1iTY\ndOc12J9LrQkAPluYlFw9ODI36hqQYYm6cz9HbyPXuyJonYUI3GG4guSpkX90tglG\nMRiJILIKOKF8KjuGII7UB39siiEGYgVUlI0LZYs+M2uE7zWAsqD1myacCv5NgymG\nHEDUxkLfEi1ZwuLzRE0XCuwGIVdznThJ5Q7duxW7Gw4H7knmaKPx7PxUz1M9A292\nrB3OFZ1tWNgCxR7taDSBaNJiMKhgzpDGWWOR1HA2rstHpTs5Vz/mqkDoYc+d3wID\nAQABo4ICnjCCApowQAYDVR0RBDkwN4IacG9ydGFsLndrc2VjdXJpdGllc2x0ZC5j\nb22CGXRyYWRlLndrc2VjdXJpdGllc2x0ZC5jb20wCQYDVR0TBAIwADBuBgNVHSAE\nZzBlMGMGBmeBDAECAjBZMCYGCCsGAQUFBwIBFhpodHRwczovL3d3dy50aGF3dGUu\nY29tL2NwczAvBggrBgEFBQcCAjAjDCFodHRwczovL3d3dy50aGF3dGUuY29tL3Jl\ncG9zaXRvcnkwDgYDVR0PAQH/BAQDAgWgMB8GA1UdIwQYMBaAFMJPSFf80U+awF04\nfQ4F29kutVJgMCsGA1UdHwQkMCIwIKAeoByGGmh0dHA6Ly90ai5zeW1jYi5jb20v\ndGouY3JsMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjBXBggrBgEFBQcB\nAQRLMEkwHwYIKwYBBQUHMAGGE2h0dHA6Ly90ai5zeW1jZC5jb20wJgYIKwYBBQUH\nMAKGGmh0dHA6Ly90ai5zeW1jYi5jb20vdGouY3J0MIIBAwYKKwYBBAHWeQIEAgSB\n9ASB8QDvAHYA3esdK3oNT6Ygi4GtgWhwfi6OnQHVXIiNPRHEzbbsvswAAAFfvKdV\nBgAABAMARzBFAiB1pYQgTSh0u+s9hRrL0PZiT8BBz4v1fDUf7kkCjUtBlwIhAKKq\nuyhb0I0IAIWR25GJAFaTyzMjajdElWPMQGQ3kYpRAHUApLkJkLQYWBSHuxOizGdw\nCjw1mAT5G9+443fNDsgN3BAAAAFfvKdVPgAABAMARjBEAiBjmWueMxK0U1a//nwA\nZ+wA/71WKJNRGd8UkVuKw3UqAAIgF3FTPsrORm+5+2DrP1qwgcS/rhsjhs8NBAtw\nIPGoYFswDQYJKoZIhvcNAQELBQADggEBAKG+HvhDXv2k1/Qozy2Dxv6aLgzF13NK\nmxUM0dEHqp7lP1oTCRjPPASG7p9dcDc8aXrrdW/djdyImDofLK3gAIRwAql2wchM\nB5vHeF4rekve9fsh1vj3wTNuaRoH7C05n0BBBVrKCiZT4W2sAu6U+V3fviYQsKAe\nbHRINd/LRA3opkT2AyBMGL41f6cblZFOkh52ENmCP1eHi8n9c+Z2u849bzgJW+s1\n7QSrx4iz946Rekqjyj7cy0FudL6b7wXkmiS4PZg9TFLzd7lPZudUNtaouWHV6bFs\nWDMgHG5FUGIr7T0tGAHE0Vd+Aj3iix9lUNMzw16cz4CmSMYOXuFH+mI="
	};
	private static final String HTTPS_SCHEME = "https";
	private static final String REQUESTED_TRUST_MANAGEMENT_ALGORITHM = "X509";
	private static final String KEY_EXCHANGE_ALGORITHM_NAME = "RSA";
	/**
	 * Lazily created singleton, guarded by the synchronized getInstance and reset; null until the
	 * first successful construction and again after reset.
	 */
	private static CertificatePinnedHttpClient certificatePinnedHttpClient;
	/**
	 * The client that is handed out; it is built once per instance and never replaced, so a new
	 * client is only obtained through reset followed by getInstance.
	 */
	private HttpClient httpClient;

	private CertificatePinnedHttpClient() throws KeyStoreException,
			UnrecoverableKeyException, CertificateException,
			KeyManagementException, NoSuchAlgorithmException, IOException {

		// The port and the two timeouts come from integer resources, so the application context
		// must already be available before the first getInstance call.
		Context context = CustomApplication.getAppContext();

		// Only the "https" scheme is registered, so this client has no socket factory for
		// plain-http URLs.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry
				.register(new Scheme(HTTPS_SCHEME,
						createCustomSSLSocketFactory(), context
								.getResources().getInteger(R.integer.https_port)));

		HttpParams httpParams = new BasicHttpParams();
		// Both timeouts are in milliseconds under HttpConnectionParams; a resource value of 0
		// means wait without limit.
		HttpConnectionParams.setConnectionTimeout(httpParams, context
				.getResources().getInteger(R.integer.connection_timeout));
		HttpConnectionParams.setSoTimeout(httpParams, context.getResources()
				.getInteger(R.integer.socket_timeout));

		// A thread-safe pooled connection manager lets the single shared client serve requests
		// from several threads at once.
		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		httpClient = new DefaultHttpClient(connectionManager, httpParams);
	}

	/**
	 * If the constructor throws, the field stays null and the exception reaches the caller, so the
	 * next call tries construction again instead of returning a half-built instance.
	 */
	public static synchronized CertificatePinnedHttpClient getInstance()
			throws UnrecoverableKeyException, KeyStoreException,
			KeyManagementException, NoSuchAlgorithmException, IOException,
			CertificateException {
		if (certificatePinnedHttpClient == null) {
			certificatePinnedHttpClient = new CertificatePinnedHttpClient();
		}
		return certificatePinnedHttpClient;
	}

	/**
	 * Returns the same client on every call until reset; a reference kept from before a reset
	 * points at a client that has been handed to the close task.
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Synchronized with getInstance, so no caller can receive the instance while it is being shut
	 * down and cleared; on a null field it does nothing, which makes repeated calls harmless.
	 */
	public static synchronized void reset() {
		if (certificatePinnedHttpClient != null) {
			certificatePinnedHttpClient.shutdown();
			certificatePinnedHttpClient = null;
		}
	}

	/**
	 * Passes the client to HttpClientCloseTask and calls execute on it; the singleton field is not
	 * touched here, so calling this directly without reset leaves getInstance returning the closed
	 * instance.
	 */
	public void shutdown() {
		new HttpClientCloseTask(httpClient).execute();
	}

	private Certificate[] getServerCertificateChain(String host)
			throws IOException {

		URL destinationURL = new URL(host);
		HttpsURLConnection conn = (HttpsURLConnection) destinationURL
				.openConnection();
		conn.connect();
		try {
			return conn.getServerCertificates();
		} finally {
			conn.disconnect();
		}
	}

	private SSLSocketFactory createCustomSSLSocketFactory()
			throws UnrecoverableKeyException, KeyStoreException,
			KeyManagementException, NoSuchAlgorithmException {
		// A null KeyStore makes the factory use the platform's default trust store, so the chain
		// still has to pass normal CA validation during the handshake; the pin check below is an
		// extra condition on top of that.
		SSLSocketFactory sslSocketFactory = new SSLSocketFactory(
				(KeyStore) null);

		// Keeps the stock browser-compatible verifier so each override can run the normal
		// host-name rules first and add the pin check after it.
		final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		sslSocketFactory
				.setHostnameVerifier(new X509HostnameVerifier() {
					@Override
					public void verify(String hostName, SSLSocket ssl)
							throws IOException {
						// The host check runs first, and either check throws on failure, which
						// aborts the connection; this socket form is the one the factory uses on a
						// newly connected SSL socket, and it checks the full peer chain from the
						// session.
						hostnameVerifier.verify(hostName, ssl);
						checkPinnedCertificate(ssl.getSession()
								.getPeerCertificates());
					}

					@Override
					public void verify(String hostName, X509Certificate cert)
							throws SSLException {
						hostnameVerifier.verify(hostName, cert);
						// Only one certificate is available in this form, so it is wrapped in a
						// one-element array, which becomes chains[0] in the pin check.
						checkPinnedCertificate(new Certificate[] { cert });
					}

					@Override
					public void verify(String hostName,
							String[] commonNames, String[] subjectAltNames)
							throws SSLException {
						// Only names are passed here and no certificate, so this form performs the
						// host-name comparison alone.
						hostnameVerifier.verify(hostName, commonNames,
								subjectAltNames);
					}

					@Override
					public boolean verify(String hostName, SSLSession session) {
						// This form must return a boolean instead of throwing, so a failed host
						// check or a pin mismatch (an SSLException from the check) both become
						// false.
						if (!hostnameVerifier.verify(hostName, session)) {
							return false;
						}
						try {
							checkPinnedCertificate(session
									.getPeerCertificates());
							return true;
						} catch (SSLException e) {
							return false;
						}
					}
				});

		return sslSocketFactory;
	}

	/**
	 * Compares only the first certificate, which is the server's own leaf certificate, against the
	 * pinned list; any intermediate or root certificates in the chain are not compared.
	 */
	private static void checkPinnedCertificate(Certificate[] chains)
			throws SSLException {
		// A null or empty chain is rejected as an SSLException, so a missing peer certificate is
		// treated the same as a mismatch.
		if (chains == null)
			throw new SSLException(
					"checkServerTrusted: X509Certificate array is null");
		if (!(chains.length > 0))
			throw new SSLException(
					"checkServerTrusted: X509Certificate is empty");

		try {
			Certificate serverCert = chains[0];
			// Despite its name, publicKey holds the whole DER-encoded certificate in Base64, not
			// just the key. Base64.DEFAULT breaks lines every 76 characters, and the regex "\\n"
			// removes those breaks so the text can match a pinned entry without them.
			String publicKey = Base64.encodeToString(serverCert.getEncoded(), Base64.DEFAULT).replaceAll("\\n","");

			boolean match = false;
			// Every entry is checked even after a match, because the loop ORs the results and has
			// no break; with five entries and a hit on the second, match becomes true and stays
			// true through the last three.
			for(String cert : DALNENOR_CERT_PEM) {
				match |= cert.replaceAll("\\n", "").equals(publicKey);
			}
			// A certificate passes only on an exact string match; a leaf certificate that has been
			// reissued, even for the same key, will not match until its encoding is added to the
			// array.
			if(!match){
				throw new SSLException("Not match the pinned certificate!");
			}
		}catch (CertificateException e){
			// getEncoded can throw a CertificateEncodingException, a kind of CertificateException;
			// it is wrapped so that callers receive one exception type for every pin failure.
			throw new SSLException(e);
		}
	}
	
}
