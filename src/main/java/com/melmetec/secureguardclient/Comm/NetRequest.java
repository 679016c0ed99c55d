/*
 * Describes one HTTP exchange and carries its authentication state between the request tasks and
 * NetUtils: target URL, method, credentials, body, the parsed challenge, the client nonce and the
 * nonce count, plus the response once a task fills it in. The constructors build the URL, setPath
 * retargets it, and createCNonce starts a new nonce count.
 */
package com.melmetec.secureguardclient.Comm;

import com.melmetec.secureguardclient.Database.ItemServer;

import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

public final class NetRequest
{
    public URL _URL;
    public String _strURI;
    public String _strMeth;
    String _strUser;
    String _strPass;
    public String _strContType;
    public HTTPResponse _objResp;
    public Object _objUserData;
    public byte[] _abBody;
    public HashMap<String, byte[]> _dctAuthOpts;
    byte[] _abCNonce;
    public int _iNonceCnt;
    boolean _fKeepAlive;
    boolean _fNeedAuth;
    boolean _fSentAuth;
    boolean _fNonceStale;

    public NetRequest(final String strAddr, final int iPort, final String strURI, final String strMeth, final String strUser, final String strPass, final String strProtocol)
    {
        _strURI = strURI;
        _strMeth = strMeth;
        _strUser = strUser;
        _strPass = strPass;
        _strContType = null;
        _objResp = null;
        _objUserData = null;
        _abBody = null;
        _abCNonce = null;
        _iNonceCnt = 0;
        _fKeepAlive = false;
        // Authentication is wanted whenever both credentials are non-null, even if empty; the
        // tasks answer a 401 only when both are non-empty.
        _fNeedAuth = strUser != null && strPass != null;
        _fSentAuth = false;
        _fNonceStale = false;
        _dctAuthOpts = null;

        try
        {
            // No protocol means http. RTSP in any letter case gives a null URL, as does a
            // malformed address. Any other protocol is lowercased, e.g. "HTTPS" becomes "https".
            if(strProtocol == null)
                _URL = new URL("http", strAddr, iPort, strURI);
            else if(strProtocol.compareToIgnoreCase("RTSP") != 0)
                _URL = new URL(strProtocol.toLowerCase(), strAddr, iPort, strURI);
            else
                _URL = null;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            _URL = null;
        }
    }

    public NetRequest(final ItemServer pitmServer, final String strURI, final String strMeth, final String strProtocol)
    {
        this(pitmServer.strAddr, pitmServer.iAPIPort, strURI, strMeth, pitmServer.strUser, pitmServer.strPW, strProtocol);
    }

    public void createCNonce()
    {
        SecureRandom rng = new SecureRandom();
        byte[] seed = new byte[8];

        // Eight random values, each from 0 to 15, are hashed with MD5 and hex-encoded; if MD5 is
        // unavailable, the raw eight bytes are hex-encoded instead.
        for(int iX = 0; iX < 8; iX++)
            seed[iX] = (byte)rng.nextInt(16);

        try
        {
            final MessageDigest objMD5 = MessageDigest.getInstance("MD5");

            objMD5.update(seed);
            seed = objMD5.digest();
        }
        catch (Throwable e)
        {
            ;
        }

        _abCNonce = NetUtils.toHex(seed);
        // Starting the count at 1 lets the tasks advance it after every Authorization header they
        // send.
        _iNonceCnt = 1;
    }

    public void setPath(final String strPath)
    {
        _strURI = strPath;

        // Protocol, host and port are kept. With a null URL only _strURI changes, and a failed
        // rebuild sets the URL to null.
        if(_URL != null)
        {
            try
            {
                _URL = new URL(_URL.getProtocol(), _URL.getHost(), _URL.getPort(), strPath);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                _URL = null;
            }
        }
    }
}
