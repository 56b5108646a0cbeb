package kr.co.ixtevio.lib.zonedrm;

/**
 * STAND-IN for the certificate type of the maker's DRM library (see LibZoneDRM): the validity end
 * (epoch seconds) that the app reads.
 */
public class CertificateInfo {

    public long endDate;
}
