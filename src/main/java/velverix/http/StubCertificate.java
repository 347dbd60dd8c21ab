/*
 * An X509Certificate whose methods each return a fixed empty, null or zero-like value and whose
 * validity and signature checks return without throwing, so it passes any check that calls them;
 * it holds no state.
 */
package velverix.http;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import java.security.cert.X509Certificate;

/**
 * The certificate that TrustAllSocketFactory holds. It stands for no real certificate: every
 * answer is empty or null, and its checks pass.
 */
class StubCertificate extends X509Certificate {

    /**
     * These checks signal failure only by throwing, so empty bodies accept every date and every
     * key.
     */
    @Override public void checkValidity() { }
    @Override public void checkValidity(Date date) { }
    @Override public int getVersion() { return 0; }
    @Override public BigInteger getSerialNumber() { return null; }
    @Override public Principal getIssuerDN() { return null; }
    @Override public Principal getSubjectDN() { return null; }
    @Override public Date getNotBefore() { return null; }
    @Override public Date getNotAfter() { return null; }
    @Override public byte[] getTBSCertificate() { return new byte[0]; }
    @Override public byte[] getSignature() { return new byte[0]; }
    @Override public String getSigAlgName() { return null; }
    @Override public String getSigAlgOID() { return null; }
    @Override public byte[] getSigAlgParams() { return null; }
    @Override public boolean[] getIssuerUniqueID() { return null; }
    @Override public boolean[] getSubjectUniqueID() { return null; }
    @Override public boolean[] getKeyUsage() { return null; }
    /**
     * -1 is the X509Certificate value for a certificate that is not a CA.
     */
    @Override public int getBasicConstraints() { return -1; }
    /**
     * This and the two byte arrays above are empty rather than null, so code reading their length
     * does not fail; the other array getters return null.
     */
    @Override public byte[] getEncoded() { return new byte[0]; }
    @Override public void verify(PublicKey key) { }
    @Override public void verify(PublicKey key, String sigProvider) { }
    @Override public String toString() { return ""; }
    @Override public PublicKey getPublicKey() { return null; }
    @Override public boolean hasUnsupportedCriticalExtension() { return false; }
    /**
     * Both extension sets are empty and immutable, matching hasUnsupportedCriticalExtension
     * returning false.
     */
    @Override public Set<String> getCriticalExtensionOIDs() { return Collections.emptySet(); }
    @Override public Set<String> getNonCriticalExtensionOIDs() { return Collections.emptySet(); }
    @Override public byte[] getExtensionValue(String oid) { return null; }
}
