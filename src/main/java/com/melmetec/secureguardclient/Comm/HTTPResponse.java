/*
 * Holds the result of one request run: a status that defaults to 500, a body text that defaults to
 * empty, and headers under the names the tasks store.
 */
package com.melmetec.secureguardclient.Comm;

import java.net.HttpURLConnection;
import java.util.HashMap;

public final class HTTPResponse
{
    public int _iResult;
    public String _strBody;
    public HashMap<String, String> _mapHeaders;

    HTTPResponse()
    {
        _iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
        _strBody = "";
        _mapHeaders = new HashMap<>();
    }
}
