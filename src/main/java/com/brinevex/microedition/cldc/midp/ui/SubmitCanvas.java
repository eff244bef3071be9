/*
 * Posts a score to a server as plain text while the busy animation runs, then shows the server's
 * reply in an alert that leads back to the screen given at construction. The post runs on its own
 * thread, which starts the first time the canvas is shown, and its status messages update the
 * animation text as it goes. The reply can arrive while the canvas is hidden, so showResponse
 * keeps it in response and displays it only when hidden is false. A later showNotify then shows
 * the stored reply instead of posting again.
 */
package com.brinevex.microedition.cldc.midp.ui;

import com.brinevex.phallout.ScoreRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class SubmitCanvas
  extends AnimationCanvas
{
     
    protected ScoreRecord score = null;
    protected Displayable returnDisplayable = null;    
    protected String url = null;
    
    protected boolean hidden = false;
    protected String response = null;
    
    public SubmitCanvas( 
        Display display,
        Displayable returnDisplayable,
        ScoreRecord score,
        String url ) 
    {
        super( display, "Initializing..." );
        if ( returnDisplayable == null ||
             score == null ||
             url == null )
        {
            throw new IllegalArgumentException( "PhalloutSubmitCanvas: Illegal Displayable, PhalloutScore or PhalloutServer passed in constructor." );
        }
        this.returnDisplayable = returnDisplayable;
        this.score = score;
        this.url = url;
    }

    /**
     * This is set on first show and never cleared, so each instance posts its score at most once.
     */
    protected Thread submitThread = null;
    protected void showNotify()
    {
        super.showNotify();
        hidden = false;
        // The score is posted once: shown again, the screen shows the answer if it came while hidden.
        if ( submitThread != null )
        {
            if ( response != null )
            {
                showResponse( response );
            }
            return;
        }
        submitThread = new Thread()
        {
            public void run()
            {
                HttpConnection connection = null;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                StringBuffer responseBuffer = new StringBuffer();
                try
                {
                    setMessage( "Connecting..." );
                    connection = (HttpConnection)Connector.open( url );
                    connection.setRequestMethod( "POST" );
                    connection.setRequestProperty( "Content-type", "text/plain" );
                    
                    setMessage( "Sending..." );
                    outputStream = connection.openOutputStream();
                    // The score's text form is the whole request body, encoded with the platform's
                    // default character set.
                    outputStream.write( score.toString().getBytes() );
                    int value;
                    
                    setMessage( "Receiving..." );
                    // Asking for the response code sends the request; a 500 reply becomes an
                    // error, and any other code is read as a normal reply.
                    if ( connection.getResponseCode() == HttpConnection.HTTP_INTERNAL_ERROR )
                    {
                        throw new IOException( "Server is undergoing maintenance" );
                    }
                    inputStream = connection.openInputStream();
                    value = inputStream.read();
                    while ( value != -1 )
                    {
                        // Each byte read becomes one char, so the reply is handled as single-byte
                        // text.
                        responseBuffer.append( (char)value );
                        value = inputStream.read();
                    }
                    
                    setMessage( "Disconnecting..." );
                    
                } 
                catch (Exception e) 
                {
                    // Any failure throws away what was read so far and puts an error text in its
                    // place, so the alert always has something to show.
                    responseBuffer.delete( 0, responseBuffer.length() );
                    responseBuffer.append( "Error while communicating with server (" + e.getMessage() + ")." );
                }
                finally
                {
                    try
                    {
                        if ( outputStream != null )
                        {
                            outputStream.close();
                        }
                        if ( inputStream != null )
                        {
                            inputStream.close();
                        }
                        if ( connection != null )
                        {
                            connection.close();
                        }
                    }
                    catch ( IOException e )
                    {
                        // A failure while closing also replaces the buffer, even when the reply
                        // had been read in full.
                        responseBuffer.delete( 0, responseBuffer.length() );
                        responseBuffer.append( "Error while closing IO streams with server (" + e.getMessage() + ")." );
                    }
                    
                }
                showResponse( responseBuffer.toString() );
                
            }
        };
        submitThread.start();
    }    
    protected void hideNotify()
    {
        super.hideNotify();
        hidden = true;
    }
    
    protected void showResponse( String responseText )
    {
        // The untrimmed text is kept so that a later showNotify can show it again.
        response = responseText;
        responseText = responseText.trim();
        // A reply made only of spaces or line breaks counts as empty here.
        if ( responseText.length() == 0 )
        {
            responseText = "The server accepted your submission, but did not send a response.";
        }
        Alert responseAlert = new Alert(
                "",
                responseText,
                null,
                AlertType.INFO );
        responseAlert.setTimeout( Alert.FOREVER );
        
        if ( !hidden )
        {
            // The answer replaces this screen, and the busy animation ends with it.
            running = false;
            // The two-argument setCurrent shows the return screen once the alert, which never
            // times out, is dismissed.
            display.setCurrent( responseAlert, returnDisplayable );
        }
    }
    
}
