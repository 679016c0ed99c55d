/*
 * Runs an HTTP handshake for an audio-input stream on a background thread, then lets the caller
 * push audio buffers as separate requests. doInBackground builds a connection from the shared
 * NetRequest, adds an Authorization header when one is needed, reads the status, headers and body
 * into a new HTTPResponse, and loops on 401 challenges. onPostExecute then hands the request to
 * the listener. A final 200 sets the flag that canSendAudio reads, and sendAudioData then reuses
 * the request's URL, method, content type and authentication state for each buffer. Both paths
 * overwrite the shared _objCnct and _objOS fields.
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
import java.util.Locale;

/**
 * Opens an authenticated streaming request for audio input. doInBackground performs the handshake
 * and retries on digest challenges, releasing each connection once its response is read.
 * sendAudioData then sends each buffer as the body of a request of its own.
 */
public class AudioInRequestTask extends AsyncTask<String, Void, NetRequest>
{
    /**
     * Request shared with the caller: doInBackground stores the response and the authentication
     * progress on it, and sendAudioData reads that state back.
     */
    private NetRequest _objReq;
    private HTTPTaskDoneListener _listener;

    /**
     * Current connection and its output stream; each handshake pass and each sendAudioData call
     * replaces them, so they describe only the most recent request.
     */
    HttpURLConnection _objCnct;
    OutputStream _objOS;
    private byte[] _abBuffer;
    /**
     * Set only when the handshake ends with status 200; canSendAudio reports it.
     */
    private boolean _fSendAudioData;

    public AudioInRequestTask(final NetRequest objInput, final HTTPTaskDoneListener listener)
    {
        _objReq = objInput;
        _listener = listener;
        _fSendAudioData = false;
        _abBuffer = new byte[500];
    }

    @Override
    protected NetRequest doInBackground(String... params)
    {
        // Each pass's connection is disconnected once its response is read, as in HTTPRequestTask.
        _objCnct = null;
        _objOS = null;

        HTTPResponse objResp = new HTTPResponse();
        // The body size decides both the output mode and Content-Length; a null body counts as 0,
        // so the request goes out through connect() with no output stream.
        int iOut = _objReq._abBody != null ? _objReq._abBody.length : 0;
        // Decremented on each 401 and when an exception occurs after an Authorization header went
        // out; reaching 0 ends the loop.
        int iRetry = 5;

        // Attached before the loop and reused by every pass, so headers stored on an earlier 401
        // stay in the map unless a later pass overwrites them.
        _objReq._objResp = objResp;
        // Cleared so that the loop's stop test and the one-time stale retry start fresh for this
        // run.
        _objReq._fSentAuth = false;
        _objReq._fNonceStale = false;

        do
        {
            objResp._iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;

            try
            {
                _objCnct = (HttpURLConnection)_objReq._URL.openConnection();

                if(iOut > 0)
                {
                    _objCnct.setDoOutput(true);
                    _objCnct.setRequestProperty("Content-Type", _objReq._strContType);
                    // The chunk length is set to the body length, so a body written in one call
                    // fits a single chunk.
                    _objCnct.setChunkedStreamingMode(iOut);
                }

                _objCnct.setDoInput(true);
                _objCnct.setRequestProperty("Content-Length", Integer.toString(iOut));
                _objCnct.setRequestProperty("Connection", "Keep-Alive");
                _objCnct.setRequestMethod(_objReq._strMeth);
                _objCnct.setUseCaches(false);
                _objCnct.setAllowUserInteraction(false);
                _objCnct.setInstanceFollowRedirects(false);
                // A timeout throws into the catch below, which ends the loop with status 500.
                _objCnct.setConnectTimeout(10000);
                _objCnct.setReadTimeout(10000);

                // A header is built when no nonce count is running yet or when parsed challenge
                // options exist; with a running count and no options, the request goes without
                // authorization.
                if(_objReq._fNeedAuth && (_objReq._iNonceCnt == 0 || _objReq._dctAuthOpts != null))
                {
                    // The URL's path plus query is stored before getAuthHeader receives the
                    // request.
                    _objReq._strURI = _objReq._URL.getFile();

                    final String strAuthHdr = NetUtils.getAuthHeader(_objReq);

                    // An empty header means none is sent and _fSentAuth stays false, which keeps
                    // the loop able to retry on a 401.
                    if(strAuthHdr.length() > 0)
                    {
                        _objCnct.setRequestProperty("Authorization", strAuthHdr);
                        _objReq._fSentAuth = true;

                        // Only a count already above 0 advances, e.g. 1 becomes 2 after this
                        // header; a count of 0 stays 0.
                        if(_objReq._iNonceCnt > 0)
                            _objReq._iNonceCnt++;
                    }
                }

                if (iOut > 0)
                {
                    _objOS = _objCnct.getOutputStream();

                    if(_objOS != null)
                        _objOS.write(_objReq._abBody);
                }
                else
                {
                    // With no body, connect() opens the request whose status getResponseCode then
                    // reads.
                    _objCnct.connect();
                }

                objResp._iResult = _objCnct.getResponseCode();

                int iLength = 0;
                int iHdr = 0;

                // Walks the headers by index until the first null key. Keys are lowercased, so
                // later lookups must use lowercase names, and a repeated name keeps only its last
                // non-empty value.
                for (; ; iHdr++)
                {
                    String strKey = _objCnct.getHeaderFieldKey(iHdr);
                    if(strKey == null)
                        break;

                    String strVal = _objCnct.getHeaderField(iHdr);

                    if(strVal != null && strVal.isEmpty() == false)
                    {
                        objResp._mapHeaders.put(strKey.toLowerCase(), strVal);

                        // check the length of the response message if it exists
                        if(strKey.equalsIgnoreCase("Content-Length"))
                        {
                            try
                            {
                                // A non-numeric value is logged and leaves iLength at 0, which
                                // skips reading the body below.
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
                if (objResp._iResult < HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    try
                    {
                        inputStream = _objCnct.getInputStream();
                    }
                    catch (Throwable e)
                    {
                        Log.e("HTTP", e.getLocalizedMessage());
                    }
                }

                // if no response stream is found from the input stream
                // read response from error stream
                if (inputStream == null)
                {
                    try
                    {
                        inputStream = _objCnct.getErrorStream();
                    }
                    catch (Throwable e)
                    {
                        Log.e("HTTP", e.getLocalizedMessage());
                    }
                }

                if(inputStream != null)
                {
                    // process response message
                    if (iLength > 0) {
                        // The body is read only when Content-Length was positive; without that
                        // header _strBody keeps its previous value, initially empty.
                        final InputStreamReader streamReader = new InputStreamReader(inputStream);
                        final BufferedReader bufReader = new BufferedReader(streamReader);
                        final StringBuilder strBuilder = new StringBuilder();

                        try {
                            String strLine;
                            while ((strLine = bufReader.readLine()) != null) {
                                // Lines are rejoined with CRLF whatever their original endings, so
                                // a body "a\nb" becomes "a\r\nb\r\n".
                                strBuilder.append(strLine).append("\r\n");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        bufReader.close();

                        objResp._strBody = strBuilder.toString();
                    }
                }

                // Releases the response stream and the connection; sendAudioData opens its own
                _objCnct.disconnect();

                // A 401 costs one retry. When both user and password are non-empty the challenge
                // decides the next step; otherwise the loop breaks and the 401 stands.
                if (objResp._iResult == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    iRetry--;
                    if(_objReq._strUser != null && _objReq._strPass != null && _objReq._strUser.length() >= 1 && _objReq._strPass.length() >= 1)
                    {
                        final String strChallenge = objResp._mapHeaders.get("WWW-Authenticate".toLowerCase());

                        if(strChallenge == null)
                        {
                            // With no WWW-Authenticate header the nonce count drops to 0 and the
                            // loop test decides, retrying only if no Authorization header went
                            // out.
                            _objReq._iNonceCnt = 0;
                            continue;
                        }
                        else
                        {
                            // A new map each time, so options from an earlier challenge never mix
                            // with the new ones.
                            _objReq._dctAuthOpts = new HashMap<>();

                            if(NetUtils.parseAuthChallenge(_objReq._dctAuthOpts, NetUtils.getBytes(strChallenge)))
                            {
                                // After a header was sent, only one more pass is allowed per run.
                                // A challenge with stale=true, or a count above 2, clears
                                // _fSentAuth so the loop test passes, and _fNonceStale then blocks
                                // any second such retry.
                                if(_objReq._fSentAuth && _objReq._fNonceStale == false)
                                {
                                    String strValue = "false";

                                    if(_objReq._iNonceCnt > 2)
                                        strValue = "true";
                                    else
                                    {
                                        final byte[] abStale = _objReq._dctAuthOpts.get("stale");
                                        if(abStale != null)
                                            strValue = new String(abStale);
                                    }

                                    if(strValue.compareToIgnoreCase("true") == 0)
                                    {
                                        _objReq._fSentAuth = false;
                                        _objReq._fNonceStale = true;
                                    }
                                }

                                // continue jumps to the while test. If an Authorization header was
                                // sent and not marked stale, the loop ends with the 401; otherwise
                                // the next pass sends a header built from the new options.
                                continue;
                            }
                            else
                            {
                                // An unparseable challenge also resets the nonce count to 0; the
                                // loop test then decides as above.
                                _objReq._iNonceCnt = 0;
                                continue;
                            }
                        }
                    }
                    else
                        break;
                }

                // Any status other than 401 ends the handshake here.
                break;
            }
            catch (Throwable e)
            {
                e.printStackTrace();

                if(_objReq._fSentAuth)
                    iRetry--;

                // Status 500 fails the loop test, so any exception ends the handshake after this
                // pass.
                objResp._iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }
        while(iRetry != 0 && objResp._iResult == HttpURLConnection.HTTP_UNAUTHORIZED && _objReq._fSentAuth == false);

        // Only a final 200 enables streaming; other 2xx codes do not.
        if(objResp._iResult == HttpURLConnection.HTTP_OK)
        {
            _fSendAudioData = true;
        }

        // Returns the same request object, now carrying _objResp and the updated authentication
        // state that sendAudioData reuses.
        return _objReq;
    }

    @Override
    protected void onPostExecute(NetRequest objReq)
    {
        super.onPostExecute(objReq);

        // notify the listener about the http task completion
        if (_listener != null)
        {
            // Runs on the main thread. doInBackground's only return is _objReq, so a failed
            // handshake still reaches onHTTPTaskDone and the listener must check
            // _objResp._iResult.
            if(objReq != null)
                _listener.onHTTPTaskDone(objReq);
            else
                _listener.onHTTPTaskError(R.string.err_internal_error);
        }
    }

    /**
     * Repeats the handshake's headers and authorization on a new connection, writes pabInBuf as
     * its body and completes the request by reading its status, then disconnects. Failures are
     * only logged, not reported to the caller. A null buffer throws before the try.
     */
    public void sendAudioData(final byte[] pabInBuf)
    {
        final int iLength = pabInBuf.length;

        try
        {
            // A failed open leaves no stream, so nothing goes to an earlier buffer's connection
            _objOS = null;
            _objCnct = (HttpURLConnection)_objReq._URL.openConnection();

            // An empty buffer leaves doOutput off, so getOutputStream below throws, the catch logs
            // it and nothing is sent.
            if(iLength > 0)
            {
                _objCnct.setDoOutput(true);
                _objCnct.setRequestProperty("Content-Type", _objReq._strContType);
                _objCnct.setChunkedStreamingMode(iLength);
            }

            _objCnct.setDoInput(true);
            _objCnct.setRequestProperty("Content-Length", Integer.toString(iLength));
            _objCnct.setRequestProperty("Connection", "Keep-Alive");
            _objCnct.setRequestMethod(_objReq._strMeth);
            _objCnct.setUseCaches(false);
            _objCnct.setAllowUserInteraction(false);
            _objCnct.setInstanceFollowRedirects(false);
            _objCnct.setConnectTimeout(10000);
            _objCnct.setReadTimeout(10000);

            // Same rule as in the handshake: a header is built from the stored challenge options
            // or when no count is running, and a running nonce count advances once per buffer,
            // e.g. 3, then 4, then 5.
            if(_objReq._fNeedAuth && (_objReq._iNonceCnt == 0 || _objReq._dctAuthOpts != null))
            {
                _objReq._strURI = _objReq._URL.getFile();

                final String strAuthHdr = NetUtils.getAuthHeader(_objReq);

                if(strAuthHdr.length() > 0)
                {
                    _objCnct.setRequestProperty("Authorization", strAuthHdr);
                    _objReq._fSentAuth = true;

                    if(_objReq._iNonceCnt > 0)
                        _objReq._iNonceCnt++;
                }
            }

            // Getting the stream is the last step in the try, so _objOS is non-null only for a
            // fully configured connection.
            _objOS = _objCnct.getOutputStream();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            Log.d("Send Audio Data", "Connection output stream error");
        }

        if(_objOS != null)
        {
            try
            {
                _objOS.write(pabInBuf);
                // Closing the stream ends the chunked body before getResponseCode waits for the
                // reply; the status itself is discarded.
                _objOS.close();
                _objCnct.getResponseCode();

                Log.d("Input data", String.format(Locale.getDefault(), "Input lengths %d", pabInBuf.length));
            }
            catch (Throwable e)
            {
                e.printStackTrace();

                Log.d("Send Audio Data", "Exception caught writing socket");
            }
            finally
            {
                // Disconnects whether or not the write succeeded, releasing this buffer's
                // connection before the next call.
                _objCnct.disconnect();
            }
        }
    }

    /**
     * True only after a handshake that ended with 200; a failed sendAudioData never clears it.
     */
    public boolean canSendAudio()
    {
        return _fSendAudioData;
    }
}
