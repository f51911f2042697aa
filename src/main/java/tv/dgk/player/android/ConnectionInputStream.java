/*
 * Wraps a response body so that closing it also disconnects its HTTP connection, which lets a
 * stream handed to WebView free the connection. The disconnect sits in finally, so it runs even if
 * closing the stream throws.
 */
package tv.dgk.player.android;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class ConnectionInputStream extends FilterInputStream implements AutoCloseable
{
    public final HttpURLConnection connection;

    public ConnectionInputStream(InputStream stream, HttpURLConnection connection)
    {
        super(stream);
        this.connection = connection;
    }

    @Override
    public final void close() throws IOException
    {
        HttpURLConnection connection = this.connection;
        try {
            super.close();
        } finally {
            connection.disconnect();
        }
    }
}
