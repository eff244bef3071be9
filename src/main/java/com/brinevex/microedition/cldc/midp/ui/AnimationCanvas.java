/*
 * Shows a busy screen: a looping image animation with a one-line message under it, laid out inside
 * a fixed 96 by 54 area centred on the real canvas. The frames are loaded once for the whole
 * class. While the canvas is visible, a background thread advances frameIndex and forces repaints,
 * and paint draws the current frame and the message. showNotify starts that thread and hideNotify
 * stops it, and setMessage can change the text at any time, picking the largest font that fits.
 */
package com.brinevex.microedition.cldc.midp.ui;

import com.brinevex.microedition.cldc.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationCanvas 
    extends Canvas
    implements Runnable
{

    protected static byte canvasWidth = 96;
    protected static byte canvasHeight = 54;
    protected static String defaultMessage = "Please Wait...";
    
    protected static String defaultImagePath = "/resources/default_image.png";
    protected static String imagePathPrefix = "/resources/ball_vertical_";
    protected static String imageSuffix = ".png";
    protected static byte frameCount = 8;
    /**
     * 1000 / 8 gives 125 ms per frame; this is computed before the static block, so it stays 125
     * even if fewer frames load.
     */
    protected static short frameDelay = (short)( 1000 / frameCount );
    protected static Image[] frames = null;
    
    protected static Font largeFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE );
    protected static Font mediumFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    protected static Font smallFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
    
    /**
     * A failure on any frame abandons the whole set: the class falls back to one default image, or
     * to zero frames if that is missing too, in which case the animation loop exits at once and
     * only the message is drawn.
     */
    static
    {
        // Load the animation frames
        frames = new Image[ frameCount ];
        for ( int i = 0; i < frameCount; i++ )
        {
            try
            {
                frames[ i ] = Image.createImage( imagePathPrefix + i + imageSuffix );
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
                Logger.log( null, Logger.ERROR, "Failed to load images for animation, using default if available." );
                frameCount = 1;
                frames = new Image[frameCount];
                try
                {
                    frames[ 0 ] = Image.createImage( defaultImagePath );
                }
                catch ( IOException ioeDef )
                {
                    frameCount = 0;
                    Logger.log( null, Logger.ERROR, "Tried to load default image for busy screen, missing." );
                }
                break;
            }
        }
    }
    
    protected Display display = null;
    protected Font currentFont = smallFont;
    protected String message = defaultMessage;
    
    protected Thread animationThread = null;
    protected boolean running = false;
    protected boolean paused = true;
    protected byte frameIndex = 0;
    
    
    public AnimationCanvas( Display display, String message )
    {
        super();
        
        if ( display == null )
        {
            throw new IllegalArgumentException( "BrinevexAnimationCanvas: Passed in display was null." );
        }
        this.display = display;
        setMessage( message );
    }
    
    public void setMessage( String message )
    {
       if ( message == null )
       {
           this.message = defaultMessage;
       }
       else
       {
           this.message = message;
       }
       selectFont();
    }
    
    protected void selectFont()
    {
        // Fonts are tried largest first, and a font is used only if the message is strictly
        // narrower than the 96 pixel area; the small font is used even when it is also too wide.
        if ( largeFont.stringWidth( message ) < canvasWidth )
        {
            currentFont = largeFont;
        }
        else if ( mediumFont.stringWidth( message ) < canvasWidth )
        {
            currentFont = mediumFont;
        }
        else
        {
            currentFont = smallFont;
        }
    }      
    
    protected void showNotify()
    {
        // A thread is started only when running is false, so showing the canvas again while it
        // animates does not start a second loop.
        if ( !running )
        {
            running = true;
            animationThread = new Thread( this );
            animationThread.start();  
        }
        paused = false;
    }
    
    protected void hideNotify()
    {
       paused =  true;
       // The animation thread sees this after its current sleep and leaves its loop.
       running = false;
    }
    
    // Implements runnable to loop through animation frames.
    public void run()
    {
        boolean descending = false;
        frameIndex = 0;
        // Checking the thread identity lets an old thread exit once showNotify has started a
        // replacement, and a frameCount of zero ends the loop at once.
        while ( running && animationThread == Thread.currentThread() && frameCount > 0 )
        {
            try
            {
                Thread.sleep( frameDelay );
            }
            catch ( InterruptedException ie )
            {
                Logger.log( this, Logger.ERROR, "Interrupted while animating." );
            }
            if ( paused )
            {
                continue;
            }
            // Frames bounce back and forth: with 8 frames the index climbs 1 to 7, overshoots to 8
            // and is clamped to 7 while turning, so frame 7 shows twice in a row, then it falls to
            // 0 and turns upward again; with one frame it stays at 0.
            if ( descending )
            {
                frameIndex--;
            }
            else
            {
                frameIndex++;
            }
            if ( frameIndex >= frameCount )
            {
               descending = true;
               frameIndex = (byte)( frameCount - 1 );
            }
            else if ( frameIndex <= 0 )
            {
               descending = false;
               frameIndex = 0;
            }

            repaint();
            // serviceRepaints waits until paint has run, so each frame is drawn before the next
            // sleep.
            serviceRepaints();
        }
    }
    
    // Implement Canvas paint function
    protected void paint( Graphics g )
    {    
        
        // Fill background with white
        int preColor = g.getColor();
        
        g.setColor( 255, 255, 255 ); 
        g.fillRect( 0, 0, getWidth(), getHeight() );
        
        // Only the background is white; the earlier colour is put back for the image and text, and
        // the translate below subtracts any existing translation so the origin lands on the
        // centred area's corner, e.g. (176 - 96) / 2 = 40 on a 176 pixel wide screen.
        g.setColor( preColor );
        
        // Translate to center of canvas
        g.translate( 
                ( getWidth() - canvasWidth  ) / 2 - g.getTranslateX(),
                ( getHeight() - canvasHeight  ) / 2 - g.getTranslateY());
        g.setFont( currentFont ); 
        
        // The message gets a strip as tall as the font at the bottom of the 54 pixel area, and the
        // image is centred above it; e.g. a 13 pixel font leaves 41, so the image centre sits at y
        // 20 and the text starts at y 41.
        int animationHeight =  canvasHeight - g.getFont().getHeight();

        // Animation
        if ( frameCount > 0 )
        {
            g.drawImage( 
                    frames[ frameIndex ], 
                    canvasWidth / 2,
                    animationHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER );
        }
        
        // Message
        g.drawString( message, canvasWidth / 2, animationHeight, Graphics.TOP | Graphics.HCENTER );
    }
}
