package kr.co.ixtevio.lib.zonedrm;

import android.content.Context;

/**
 * STAND-IN for the maker's DRM library (kr.co.ixtevio.lib.zonedrm), which can't be had here.
 * As a licence check it always refuses: no file ever has a certificate, so certified downloads
 * end with the certification error and certified lectures do not play. Only the members the app
 * calls are here.
 */
public class LibZoneDRM {

    public LibZoneDRM(Context context) {
    }

    /** The certificate of a downloaded file; the stand-in has none to give (null). */
    public CertificateInfo getLocalCertificate(String filePath) {
        return null;
    }
}
