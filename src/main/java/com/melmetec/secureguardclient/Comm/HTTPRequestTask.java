/*
 * Sends one HTTP request described by a NetRequest on a background thread and reports it to a
 * listener when done. doInBackground opens a new connection on each pass, writes the body at a
 * fixed length, and adds an Authorization header when the request needs one. It collects the
 * status, lowercased headers and body into a new HTTPResponse attached to the request. A 401 with
 * a challenge may lead to another pass, within a budget of five; any other status or an exception
 * ends the loop. onPostExecute then passes the same request object to the listener.
 */
package com.melmetec.secureguardclient.Comm;

import android.os.AsyncTask;
import android.util.Log;

import com.melmetec.secureguardclient.Interfaces.HTTPTaskDoneListener;
import com.melmetec.secureguardclient.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * The request and the listener are fixed at construction; the task writes its results into the
 * request instead of keeping them.
 */
public class HTTPRequestTask extends AsyncTask<String, Void, NetRequest>
{
    private final NetRequest _objReq;
    private final HTTPTaskDoneListener _listener;

    public HTTPRequestTask(final NetRequest objInput, final HTTPTaskDoneListener listener)
    {
        _objReq = objInput;
        _listener = listener;
    }

    @Override
    protected NetRequest doInBackground(String... params)
    {
        // Declared outside the try so that finally can disconnect a connection left open by an
        // exception.
        HttpURLConnection objCnct = null;

        HTTPResponse objResp = new HTTPResponse();
        // A null body counts as 0 and is sent through connect() with Content-Length 0.
        int iOut = _objReq._abBody != null ? _objReq._abBody.length : 0;
        // Decremented on each 401 and when an exception occurs after an Authorization header was
        // sent; reaching 0 ends the loop.
        int iRetry = 5;

        // Attached up front and reused by every pass, so headers from an earlier 401 stay in its
        // map unless overwritten.
        _objReq._objResp = objResp;
        // Cleared so that the loop's stop test and the one-time stale retry start fresh on each
        // run.
        _objReq._fSentAuth = false;
        _objReq._fNonceStale = false;

        do
        {
            objResp._iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;

            try
            {
                objCnct = (HttpURLConnection)_objReq._URL.openConnection();

                if(iOut > 0)
                {
                    objCnct.setDoOutput(true);
                    objCnct.setRequestProperty("Content-Type", _objReq._strContType);
                    // Fixed-length mode sends exactly iOut bytes without buffering the body;
                    // writing a different count throws.
                    objCnct.setFixedLengthStreamingMode(iOut);
                }

                objCnct.setDoInput(true);
                objCnct.setRequestProperty("Content-Length", Integer.toString(iOut));
                // Follows the request's keep-alive flag, which NetRequest's constructor sets to
                // false.
                objCnct.setRequestProperty("Connection", _objReq._fKeepAlive ? "Keep-Alive" : "Close");
                objCnct.setRequestMethod(_objReq._strMeth);
                objCnct.setUseCaches(false);
                objCnct.setAllowUserInteraction(false);
                objCnct.setInstanceFollowRedirects(false);
                objCnct.setConnectTimeout(10000);
                objCnct.setReadTimeout(10000);

                // A header is built only when no nonce count is running or parsed challenge
                // options exist; an empty result sends none and leaves _fSentAuth false.
                if(_objReq._fNeedAuth && (_objReq._iNonceCnt == 0 || _objReq._dctAuthOpts != null))
                {
                    _objReq._strURI = _objReq._URL.getFile();

                    final String strAuthHdr = NetUtils.getAuthHeader(_objReq);

                    if(strAuthHdr.length() > 0)
                    {
                        objCnct.setRequestProperty("Authorization", strAuthHdr);
                        _objReq._fSentAuth = true;

                        // A running count advances after each header, e.g. 1 to 2; a count of 0
                        // stays 0.
                        if(_objReq._iNonceCnt > 0)
                            _objReq._iNonceCnt++;
                    }
                }

                if(iOut > 0)
                {
                    // try-with-resources closes the stream after the write, which completes the
                    // body before the response is read.
                    try(final OutputStream os = objCnct.getOutputStream())
                    {
                        os.write(_objReq._abBody);
                    }
                }
                else
                    objCnct.connect();

                objResp._iResult = objCnct.getResponseCode();

                int iLength = 0;
                int iHdr = 0;

                // Stores headers under lowercase keys until the first null key; empty values are
                // skipped and a repeated name keeps its last value.
                for(; ; iHdr++)
                {
                    final String strKey = objCnct.getHeaderFieldKey(iHdr);
                    if(strKey == null)
                        break;

                    final String strVal = objCnct.getHeaderField(iHdr);

                    if(strVal != null && strVal.isEmpty() == false)
                    {
                        objResp._mapHeaders.put(strKey.toLowerCase(), strVal);

                        // check the length of the response message if it exists
                        if(strKey.equalsIgnoreCase("Content-Length"))
                        {
                            try
                            {
                                // A non-numeric value is logged and leaves iLength at 0, which
                                // still allows the body to be read below.
                                iLength = Integer.parseInt(strVal);
                            }
                            catch (Throwable e)
                            {
                                Log.e("HTTP", e.getLocalizedMessage());
                            }
                        }
                    }
                }


                InputStream inputStream = null;

                // first try to read the response stream from input stream
                if(objResp._iResult < HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    try
                    {
                        inputStream = objCnct.getInputStream();
                    }
                    catch (Throwable e)
                    {
                        Log.e("HTTP", e.getLocalizedMessage());
                    }
                }

                // if no response stream is found from the input stream
                // read response from error stream
                if(inputStream == null)
                {
                    try
                    {
                        inputStream = objCnct.getErrorStream();
                    }
                    catch (Throwable e)
                    {
                        Log.e("HTTP", e.getLocalizedMessage());
                    }
                }

                // The body is read whenever a stream exists, unless Content-Length parsed to a
                // negative number. Lines are rejoined with CRLF, so "a\nb" becomes "a\r\nb\r\n".
                if(inputStream != null && iLength >= 0)
                {
                    // process response message
                    final InputStreamReader streamReader = new InputStreamReader(inputStream);
                    final BufferedReader bufReader = new BufferedReader(streamReader);
                    final StringBuilder strBuilder = new StringBuilder();

                    try
                    {
                        String strLine;
                        while((strLine = bufReader.readLine()) != null)
                            strBuilder.append(strLine).append("\r\n");
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                        // A body cut short is a failed request, not a success
                        objResp._iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    }

                    bufReader.close();

                    objResp._strBody = strBuilder.toString();
                }

                objCnct.disconnect();
                // Nulling the variable keeps the finally block from disconnecting a second time.
                objCnct = null;

                // A 401 costs one retry; without a non-empty user and password the loop breaks and
                // the 401 is returned.
                if(objResp._iResult == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    iRetry--;
                    if(_objReq._strUser != null && _objReq._strPass != null && _objReq._strUser.length() >= 1 && _objReq._strPass.length() >= 1)
                    {
                        final String strChallenge = objResp._mapHeaders.get("WWW-Authenticate".toLowerCase());

                        if(strChallenge == null)
                        {
                            // With no challenge header the nonce count resets to 0 and the loop
                            // test decides, retrying only if no Authorization header went out.
                            _objReq._iNonceCnt = 0;
                            continue;
                        }
                        else
                        {
                            // A new options map, so values from an earlier challenge never carry
                            // over.
                            _objReq._dctAuthOpts = new HashMap<>();

                            if(NetUtils.parseAuthChallenge(_objReq._dctAuthOpts, NetUtils.getBytes(strChallenge)))
                            {
                                // One extra pass after a sent header is allowed per run. A
                                // stale=true challenge, or a count above 2, clears _fSentAuth so
                                // the loop test passes, and _fNonceStale blocks any further such
                                // retry.
                                if(_objReq._fSentAuth && _objReq._fNonceStale == false)
                                {
                                    String strValue = "false";

                                    if (_objReq._iNonceCnt > 2)
                                        strValue = "true";
                                    else
                                    {
                                        final byte[] abStale = _objReq._dctAuthOpts.get("stale");
                                        if (abStale != null)
                                            strValue = new String(abStale);
                                    }

                                    if (strValue.compareToIgnoreCase("true") == 0)
                                    {
                                        _objReq._fSentAuth = false;
                                        _objReq._fNonceStale = true;
                                    }
                                }

                                // continue goes to the while test, which ends the loop with this
                                // 401 if an Authorization header went out and was not marked
                                // stale.
                                continue;
                            }
                            else
                            {
                                _objReq._iNonceCnt = 0;
                                continue;
                            }
                        }
                    }
                    else
                        break;
                }

                // Any status other than 401, successful or not, ends the loop.
                break;
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                if(_objReq._fSentAuth)
                    iRetry--;

                // Status 500 fails the loop test, so an exception always ends the run after this
                // pass.
                objResp._iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            finally
            {
                if(objCnct != null)
                {
                    objCnct.disconnect();
                    objCnct = null;
                }
            }
        }
        while(iRetry != 0 && objResp._iResult == HttpURLConnection.HTTP_UNAUTHORIZED && _objReq._fSentAuth == false);

        return _objReq;
    }

    @Override
    protected void onPostExecute(NetRequest objReq)
    {
        super.onPostExecute(objReq);

        // notify the listener about the http task completion
        if(_listener != null)
        {
            // doInBackground's only return is _objReq, so failures also reach onHTTPTaskDone and
            // the listener must check _objResp._iResult.
            if(objReq != null)
                _listener.onHTTPTaskDone(objReq);
            else
                _listener.onHTTPTaskError(R.string.err_internal_error);
        }
    }
}
