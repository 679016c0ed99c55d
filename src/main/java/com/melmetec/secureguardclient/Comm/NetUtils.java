/*
 * Builds HTTP Authorization header values and parses WWW-Authenticate challenges.
 * parseAuthChallenge fills a map with lowercase challenge keys and raw byte values, and reports
 * whether the scheme is Digest. getAuthHeader later reads that map from the NetRequest, together
 * with the request's user, password, method, URI, body, cnonce and nonce count. A Digest answer
 * chains getHA1, getDigestResponse and toHex over one shared MessageDigest, which each step resets
 * before use. A nonce count of zero or less falls back to Basic credentials.
 */
package com.melmetec.secureguardclient.Comm;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public final class NetUtils {
    public static final String csProtoRTSP = "RTSP";
    public static final String csProtoHTTP = "HTTP";

    public static final String csDDNSServerName = "dynamic-dns.example";
    public static final String csP2PServerName = "p2p-relay.example";
    public static final String csUpdatesServerName = "software-release.example";
    public static final int ciP2PPort = 80;
    public static final String csDeviceInfoReq = "/device_info.php";

    public static final String csHdrContentType = "Content-Type";
    public static final String csHdrLocation = "Location";
    public static final String csHdrAuthenticate = "WWW-Authenticate";
    public static final String csHdrAuthorization = "Authorization";
    static final String csHdrContentLength = "Content-Length";
    public static final String csHdrConnection = "Connection";
    public static final String csCnctClose = "Close";
    public static final String csCnctKeepAlive = "Keep-Alive";

    public static final String csContTypeXML = "text/xml";
    public static final String csContTypeJSON = "application/json";

    public static final String csVerbGet = "GET";
    public static final String csVerbPost = "POST";

    private static final String csAuthBasic = "Basic";
    private static final String csAuthDigest = "Digest";
    public static final String csAuthStale = "stale";
    private static final String csAuthUserName = "username";
    private static final String csAuthRealm = "realm";
    private static final String csAuthNonce = "nonce";
    private static final String csAuthCNonce = "cnonce";
    private static final String csAuthUri = "uri";
    private static final String csAuthResponse = "response";
    private static final String csAuthOpaque = "opaque";
    private static final String csAuthVersion = "authversion";
    private static final String csAuthAlgorithm = "algorithm";
    private static final String csAuthQop = "qop";
    private static final String csAuthNC = "nc";

    /**
     * Compared byte for byte with the challenge's authversion value; on a match getHA1 hashes the
     * password before mixing it into A1.
     */
    private static final byte[] abPWHashVer = { '1', '.', '1' };

    public static final String csURLChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~";
    private static final String csAlgMD5Sess = "MD5-sess";
    private static final String csQopAuthInt = "auth-int";

    /**
     * Returns the full header value, scheme included. For a Digest answer the caller must already
     * have stored the parsed challenge in _dctAuthOpts and set _abCNonce. Nothing here changes
     * _iNonceCnt, so repeated calls with the same count give the same response.
     */
    public static String getAuthHeader(NetRequest objRqst) {
        HashMap<String,byte[]> dctAuthOpts;

        String strAuth;
        // Any positive nonce count selects Digest; zero or less sends Basic credentials instead.
        if (objRqst._iNonceCnt > 0) {
            dctAuthOpts = objRqst._dctAuthOpts;

            MessageDigest objMD5;
            try {
                objMD5 = MessageDigest.getInstance("MD5");
            } catch (Throwable objErr) {
                // Without an MD5 provider no Digest answer can be built, so an empty header value
                // is returned rather than an exception.
                return "";
            }

            // The count is written as eight lowercase hex digits, so 1 becomes 00000001 and 26
            // becomes 0000001a; the same bytes go into the hash and into the nc field.
            byte[] abNonceCnt = getBytes(String.format(Locale.getDefault(),"%08x", objRqst._iNonceCnt));
            byte[] abUser = getBytes(objRqst._strUser);
            byte[] abPass = getBytes(objRqst._strPass);
            byte[] abMeth = getBytes(objRqst._strMeth);
            byte[] abURI = getBytes(objRqst._strURI);
            byte[] abAlg = dctAuthOpts.get(csAuthAlgorithm);
            byte[] abQop = dctAuthOpts.get(csAuthQop);
            // A challenge may offer several qop values; the answer names one, "auth" where offered
            if (abQop != null && new String(abQop).contains(",")) {
                // If no listed option equals auth, the first one is kept: "auth-int, auth" yields
                // auth, while "auth-int, token" yields auth-int.
                final String[] astrQops = new String(abQop).split(",");
                String strQop = astrQops[0].trim();
                for (String strOpt : astrQops)
                    if (strOpt.trim().equalsIgnoreCase("auth"))
                        strQop = strOpt.trim();
                abQop = getBytes(strQop);
            }
            // These are raw values stored by parseAuthChallenge under lowercase keys; a key the
            // challenge did not carry comes back null.
            byte[] abNonce = dctAuthOpts.get(csAuthNonce);
            byte[] abRealm = dctAuthOpts.get(csAuthRealm);
            byte[] abOpaque = dctAuthOpts.get(csAuthOpaque);
            byte[] abPWVer = dctAuthOpts.get(csAuthVersion);
            // H(entity body), which auth-int puts in A2
            byte[] abEntBod = toHex(objMD5.digest(objRqst._abBody != null ? objRqst._abBody : new byte[0]));

            // Calculate H(A1)
            byte[] abHA1 = getHA1(objMD5, abUser, abPass, abRealm, abPWVer );

            // Compute response
            byte[] abResp = getDigestResponse(objMD5, abHA1, abAlg, abNonce, abNonceCnt, objRqst._abCNonce, abMeth, abURI, abQop, abEntBod );

            // Build up the string for the Authorization request header
            StringBuilder objSB = new StringBuilder();

            // Type and username, realm, nonce, uri, and response
            objSB.append(csAuthDigest);
            objSB.append(' ');
            objSB.append(csAuthUserName);
            objSB.append("=\"").append(new String(abUser)).append("\", ");
            objSB.append(csAuthRealm);
            objSB.append("=\"").append(new String(abRealm)).append("\", ");
            objSB.append(csAuthNonce);
            objSB.append("=\"").append(new String(abNonce)).append("\", ");
            objSB.append(csAuthUri);
            objSB.append("=\"").append(new String(abURI)).append("\", ");

            // opaque is echoed back in quotes, but only when the challenge supplied a non-empty
            // one.
            if (abOpaque != null && abOpaque.length > 0) {
                objSB.append(csAuthOpaque);
                objSB.append("=\"").append(new String(abOpaque)).append("\", ");
            }

            // Add the response field
            objSB.append(csAuthResponse);
            objSB.append("=\"").append(new String(abResp)).append('\"' );

            // algorithm and qop are token values, so unlike the fields above they are written
            // without quotes.
            if (abAlg != null && abAlg.length > 0) {
                objSB.append(", ");
                objSB.append(csAuthAlgorithm);
                objSB.append('=');
                objSB.append(new String(abAlg));
            }

            // nc and cnonce appear only alongside a qop, matching getDigestResponse, which mixes
            // them into the hash only when a qop is present.
            if (abQop != null && abQop.length > 0) {
                objSB.append(", ");
                objSB.append(csAuthQop);
                objSB.append('=');
                objSB.append(new String(abQop));
                objSB.append(", ");
                objSB.append(csAuthNC);
                objSB.append('=');
                objSB.append(new String(abNonceCnt));
                objSB.append(", ");
                objSB.append(csAuthCNonce);
                objSB.append("=\"").append(new String(objRqst._abCNonce)).append('\"');
            }
            strAuth = objSB.toString();
        } else {
            // Basic sends base64 of user:password with no line wrapping; user "u" with password
            // "p" gives "Basic dTpw".
            byte[] abCred = getBytes(String.format(Locale.getDefault(),"%s:%s", objRqst._strUser, objRqst._strPass));
            strAuth = String.format(Locale.getDefault(), "%s %s", csAuthBasic, Base64.encodeToString(abCred, Base64.NO_WRAP));
        }
        return strAuth;
    }

    public static byte[] getBytes(String csData) {
        byte[] abResp;
        try {
            // A null argument throws inside the try and is caught, so the caller gets an empty
            // array and a printed stack trace instead of an exception.
            abResp = csData.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable objErr) {
            objErr.printStackTrace();
            abResp = new byte[0];
        }
        return abResp;
    }

    /**
     * Each intermediate hash is turned into lowercase hex ASCII before it goes into the next one,
     * because the Digest formulas join hex strings with colons.
     */
    private static byte[] getDigestResponse(MessageDigest objMD5, byte[] abHA1, byte[] abAlgo, byte[] abNonce, byte[] abNonceCnt, byte[] abCNonce, byte[] abMeth, byte[] abURI, byte[] abQOP, byte[] abEntBod ) {
        // getHA1 returns the 16 raw digest bytes, which become 32 hex characters here.
        abHA1 = toHex(abHA1);
        // If algorithm is MD5-sess, then compute H(A1) = H(username:realm:password:nonce:cnonce) -> H(previous:nonce:cnonce)
        if (abAlgo != null && arrayEqualIgnoreCase(abAlgo, csAlgMD5Sess)) {
            objMD5.reset();
            objMD5.update(abHA1);
            objMD5.update((byte)':');
            objMD5.update(abNonce);
            objMD5.update((byte)':');
            objMD5.update(abCNonce);
            abHA1 = toHex(objMD5.digest());
        }

        // If qop equals "auth" or is unspecified, then
        //   A2 = Method:URI
        // If qop equals "auth-int" then
        //   A2 = Method:URI:H( entity body )
        objMD5.reset();
        objMD5.update(abMeth);
        objMD5.update((byte)':');
        objMD5.update(abURI);

        // The match ignores case. Only auth-int appends the body hash, which is the hex MD5 of the
        // request body, or of zero bytes when there is no body.
        if (abQOP != null && arrayEqualIgnoreCase(abQOP, csQopAuthInt)) {
            objMD5.update((byte)':');
            objMD5.update(abEntBod);
        }
        byte[] abHA2 = toHex(objMD5.digest());

        // If qop equals "auth" or "auth-int" then
        // response = MD5(H(A1):nonce:nonce-count:cnonce:qop:H(A2))
        // Otherwise (qop not specified, use this for RFC 2069 compatibility)
        // response=  MD5(H(A1):nonce:H(A2))
        objMD5.reset();
        objMD5.update(abHA1);
        objMD5.update((byte)':');
        objMD5.update(abNonce);
        objMD5.update((byte)':');
        // Any non-null qop, even an empty one, switches to the longer form with nonce count,
        // cnonce and qop.
        if (abQOP != null) {
            objMD5.update(abNonceCnt);
            objMD5.update((byte)':');
            objMD5.update(abCNonce);
            objMD5.update((byte)':');
            objMD5.update(abQOP);
            objMD5.update((byte)':');
        }
        objMD5.update(abHA2);
        return toHex(objMD5.digest());
    }

    private static byte[] getHA1(MessageDigest objMD5, byte[] abUser, byte[] abPass, byte[] abRealm, byte[] abPWVer) {
        // For password version 1.1, A1 uses the uppercase hex MD5 of the password instead of the
        // password itself: toHex gives lowercase digits, and toUpperCase turns a to f into A to F.
        if (abPWVer != null && Arrays.equals(abPWVer, abPWHashVer)) {
            objMD5.reset();
            objMD5.update(abPass);
            byte[] abDig = toHex(objMD5.digest());
            abPass = new String(abDig, 0, abDig.length, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
        }

        objMD5.reset();
        objMD5.update(abUser);
        objMD5.update((byte)':');
        objMD5.update(abRealm);
        objMD5.update((byte)':');
        objMD5.update(abPass);
        return objMD5.digest();
    }

    /**
     * Parses a value such as Digest realm="cam", nonce="a\"b", qop=auth into realm → cam, nonce →
     * a"b and qop → auth. Returns true only when the scheme token equals Digest, ignoring case.
     */
    public static boolean parseAuthChallenge(HashMap<String, byte[]> dctAuthOpts, byte[] abResp) {
        ByteArrayOutputStream objVal;

        boolean fDigest = false;
        // The scheme name ends at a space; every following key ends at '='
        int iDelim = ' ';
        int iRespLen = abResp.length;
        // Old entries are dropped first, so keys from an earlier challenge do not carry over into
        // this one.
        dctAuthOpts.clear();
        int iIdx = 0;
        while (iIdx < iRespLen) {
            // Any byte at or below the space character is skipped before each token.
            while (iIdx < iRespLen && abResp[iIdx] <= ' ') {
                iIdx++;
            }
            int iKeyEnd;
            for (iKeyEnd = iIdx; iKeyEnd < iRespLen && abResp[iKeyEnd] != iDelim; iKeyEnd++) {
            }

            String strKey = new String(abResp, iIdx, iKeyEnd - iIdx, StandardCharsets.UTF_8);

            iIdx = iKeyEnd + 1;
            // Only the first token is read up to a space, as the scheme; after it, every key ends
            // at '='.
            if (iDelim == ' ') {
                if (strKey.compareToIgnoreCase(csAuthDigest) == 0) {
                    fDigest = true;
                }
                iDelim = '=';
            } else {
                // A key with nothing after its '=' ends parsing, and that key is not stored.
                if (iIdx >= iRespLen) {
                    break;
                }

                boolean fQuotes = abResp[iIdx] == (byte) '\"';
                if (fQuotes) {
                    iIdx = iIdx + 1;
                }

                if (iIdx >= iRespLen) {
                    break;
                }

                objVal = new ByteArrayOutputStream();
                while (iIdx < iRespLen) {
                    boolean fEscape = false;
                    byte cChar = abResp[iIdx];
                    // A backslash makes the next byte literal, so a quote or comma after it does
                    // not end the value; a backslash as the final byte is kept as itself.
                    if (cChar == '\\' && iIdx < iRespLen - 1) {
                        fEscape = true;
                        iIdx = iIdx + 1;
                        cChar = abResp[iIdx];
                    }

                    if (!fEscape) {
                        if (fQuotes) {
                            if (cChar == (byte) '\"') {
                                break;
                            }
                        } else if (cChar == (byte) ',' || (cChar & 0xFF) < ' ') {
                            break;
                        }
                    }
                    objVal.write(cChar);
                    iIdx = iIdx + 1;
                }

                // Whatever follows the closing quote up to the next comma is discarded, and the
                // comma itself is skipped.
                while (iIdx < iRespLen && abResp[iIdx] != (byte) ',') {
                    iIdx = iIdx + 1;
                }
                iIdx = iIdx + 1;

                // Keys are lowercased, so lookups by the lowercase names above match challenges
                // written in any case; a repeated key keeps its last value.
                dctAuthOpts.put(strKey.toLowerCase(), objVal.toByteArray());
            }
        }
        return fDigest;
    }

    private static boolean arrayEqualIgnoreCase(byte[] bytes, String strVal) {
        String strBytes = new String(bytes);
        return strBytes.compareToIgnoreCase(strVal) == 0;
    }

    private static final byte[] csHexDigits =
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
          'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The byte 0xA5, which Java
     * holds as -91, gives "a5" because both nibbles are masked into the range 0 to 15.
     */
    static byte[] toHex(byte[] abBytes) {
        int iLen = abBytes.length;
        byte[] abHex = new byte[iLen * 2];
        int iOut = 0;
        for (int iIdx = 0; iIdx < iLen; iIdx++) {
            byte bByte = abBytes[iIdx];
            abHex[iOut++] = csHexDigits[(bByte >> 4) & 0x0F];
            abHex[iOut++] = csHexDigits[bByte & 0x0F];
        }
        return abHex;
    }
}
