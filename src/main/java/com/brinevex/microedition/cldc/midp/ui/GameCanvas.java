/*
 * Runs a block-breaking game on a MIDP canvas. A game thread started by startGame sleeps
 * frameDelay milliseconds each frame, calls step while the game is not paused, not over and shown,
 * and then asks for a repaint that paint draws from the same fields. Key events steer the paddle,
 * toggle the pause or skip a level. step, newGame and nextLevel are synchronized on the canvas, so
 * a frame does not overlap a reset. When the ball drops below the screen the game is marked over
 * and a UsernameForm takes the display with this canvas as its listener; a valid submit turns the
 * score and the platform's system properties into a ScoreRecord handed to a SubmitCanvas.
 */
package com.brinevex.microedition.cldc.midp.ui;

import com.brinevex.microedition.cldc.util.Logger;
import com.brinevex.phallout.ScoreRecord;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas
    extends Canvas
    implements Runnable, CommandListener
{

    /**
     * Sizes are in pixels and delays in milliseconds. Blocks form a blockRows by blockColumns grid
     * starting blockTop pixels down, and each level's paddle narrowing and frame delay step stop
     * at minPaddleWidth and minFrameDelay.
     */
    protected static byte blockRows = 4;
    protected static byte blockColumns = 8;
    protected static byte blockHeight = 6;
    protected static byte blockTop = 16;
    protected static byte ballSize = 4;
    protected static byte ballSpeed = 2;
    protected static byte paddleHeight = 4;
    protected static byte paddleStep = 4;
    protected static byte paddleNarrowing = 4;
    protected static byte minPaddleWidth = 16;
    protected static byte firstFrameDelay = 50;
    protected static byte frameDelayStep = 5;
    protected static byte minFrameDelay = 10;

    protected MIDlet midlet = null;
    protected Display display = null;

    /**
     * running keeps the run loop going, and clearing it ends the thread after its current sleep.
     * paused and gameOver each stop step while frames still repaint.
     */
    protected Thread gameThread = null;
    protected boolean running = false;
    protected boolean paused = false;
    protected boolean gameOver = false;

    protected int score = 0;
    protected int level = 1;
    protected int frameDelay = firstFrameDelay;
    /**
     * One flag per block, row by row, at index row * blockColumns + column; true while the block
     * stands.
     */
    protected boolean[] blocks = new boolean[ blockRows * blockColumns ];

    protected int paddleX = 0;
    protected int paddleWidth = 0;
    /**
     * The keys set this to -1, 0 or 1, and step multiplies it by paddleStep; ballDX and ballDY are
     * per-frame offsets of plus or minus ballSpeed.
     */
    protected int paddleDirection = 0;
    protected int ballX = 0;
    protected int ballY = 0;
    protected int ballDX = 0;
    protected int ballDY = 0;

    public GameCanvas( MIDlet midlet )
    {
        super();
        this.midlet = midlet;
        display = Display.getDisplay( midlet );
    }

    public void startGame()
    {
        // Only the first call, or the first after stopGame, resets the game and starts the thread;
        // later calls just bring the canvas back and unpause it.
        display.setCurrent( this );
        if ( !running )
        {
            newGame();
            running = true;
            gameThread = new Thread( this );
            gameThread.start();
        }
        paused = false;
    }

    public void pauseGame()
    {
        paused = true;
    }

    public void stopGame()
    {
        running = false;
    }

    public synchronized void newGame()
    {
        score = 0;
        level = 1;
        gameOver = false;
        startLevel();
    }

    protected synchronized void nextLevel()
    {
        level++;
        startLevel();
    }

    // Fresh blocks, a paddle and a game speed for the level, and the ball served from the paddle.
    protected void startLevel()
    {
        for ( int i = 0; i < blocks.length; i++ )
        {
            blocks[ i ] = true;
        }
        // Both shrink by a fixed amount per level down to a floor. On a 240-pixel-wide canvas,
        // level 3 gives 50 - 2*5 = 40 ms and a paddle of 60 - 2*4 = 52 pixels; the delay reaches
        // 10 ms at level 9 and the paddle 16 pixels at level 12.
        frameDelay = Math.max( minFrameDelay, firstFrameDelay - ( level - 1 ) * frameDelayStep );
        paddleWidth = Math.max( minPaddleWidth, getWidth() / 4 - ( level - 1 ) * paddleNarrowing );
        // Paddle and ball start centered, with the ball resting on top of the paddle and heading
        // up and to the right.
        paddleX = ( getWidth() - paddleWidth ) / 2;
        ballX = ( getWidth() - ballSize ) / 2;
        ballY = getPaddleY() - ballSize;
        ballDX = ballSpeed;
        ballDY = -ballSpeed;
    }

    protected int getPaddleY()
    {
        // The paddle's top edge, leaving a gap one paddle high below it.
        return getHeight() - 2 * paddleHeight;
    }

    protected int getBlockWidth()
    {
        // Integer division leaves any remainder of the width as a strip right of the last column,
        // which step handles by clamping the column.
        return getWidth() / blockColumns;
    }

    // Implements runnable to move the game on one frame at a time.
    public void run()
    {
        while ( running )
        {
            try
            {
                // An interrupt is only logged, and the loop goes on to the next frame.
                Thread.sleep( frameDelay );
            }
            catch ( InterruptedException ie )
            {
                Logger.log( this, Logger.ERROR, "Interrupted while playing." );
            }
            // isShown skips frames while another screen, such as the menu or the high score form,
            // holds the display, so the ball stays still there.
            if ( !paused && !gameOver && isShown() )
            {
                step();
            }
            repaint();
        }
    }

    // The rule of one frame: the paddle and the ball move, the ball bounces or knocks out a block.
    protected synchronized void step()
    {
        // The paddle moves paddleStep pixels in the held direction, clamped between 0 and width -
        // paddleWidth.
        paddleX = Math.max( 0, Math.min( getWidth() - paddleWidth, paddleX + paddleDirection * paddleStep ) );

        ballX += ballDX;
        ballY += ballDY;
        if ( ballX <= 0 || ballX + ballSize >= getWidth() )
        {
            ballDX = -ballDX;
            // Clamping back inside stops the ball from sitting beyond a wall, where it would flip
            // direction again on every frame.
            ballX = Math.max( 0, Math.min( getWidth() - ballSize, ballX ) );
        }
        if ( ballY <= 0 )
        {
            ballDY = -ballDY;
            ballY = 0;
        }

        int centerX = ballX + ballSize / 2;
        int centerY = ballY + ballSize / 2;
        // Division truncates toward zero, so a small negative offset lands in row 0: centerY 12
        // gives (12 - 16) / 6 = 0. That is why the test below also checks centerY >= blockTop.
        int row = ( centerY - blockTop ) / blockHeight;
        // The strip right of the last column gives column blockColumns. For example, width 180
        // gives blockWidth 22, and centerX 178 yields 8, which is clamped to 7.
        int column = Math.min( blockColumns - 1, centerX / getBlockWidth() );
        if ( centerY >= blockTop && row < blockRows && blocks[ row * blockColumns + column ] )
        {
            blocks[ row * blockColumns + column ] = false;
            score++;
            ballDY = -ballDY;
            // The frame ends at the first standing block found; only when none are left does the
            // next level start.
            for ( int i = 0; i < blocks.length; i++ )
            {
                if ( blocks[ i ] )
                {
                    return;
                }
            }
            nextLevel();
        }
        else if ( ballDY > 0 &&
                  ballY + ballSize >= getPaddleY() &&
                  ballY < getPaddleY() + paddleHeight &&
                  ballX + ballSize >= paddleX &&
                  ballX <= paddleX + paddleWidth )
        {
            // The ball leaves the paddle toward the side of the paddle that it hit.
            ballDY = -ballDY;
            // Putting the ball back on top of the paddle, together with the ballDY > 0 condition,
            // keeps an overlapping ball from bouncing again on the next frame.
            ballY = getPaddleY() - ballSize;
            ballDX = centerX < paddleX + paddleWidth / 2 ? -ballSpeed : ballSpeed;
        }
        else if ( ballY > getHeight() )
        {
            // Once gameOver is set, run stops calling step, so the form is created and shown only
            // once per game.
            gameOver = true;
            UsernameForm usernameForm = new UsernameForm( display );
            usernameForm.setCommandListener( this );
            display.setCurrent( usernameForm );
        }
    }

    protected void keyPressed( int keyCode )
    {
        if ( keyCode == KEY_NUM0 )
        {
            // Key 0 toggles the pause, and key 2 jumps straight to the next level with fresh
            // blocks.
            paused = !paused;
        }
        else if ( keyCode == KEY_NUM2 )
        {
            nextLevel();
        }
        else if ( keyCode == KEY_NUM4 || getGameAction( keyCode ) == LEFT )
        {
            paddleDirection = -1;
        }
        else if ( keyCode == KEY_NUM6 || getGameAction( keyCode ) == RIGHT )
        {
            paddleDirection = 1;
        }
    }

    protected void keyReleased( int keyCode )
    {
        // Releasing any key stops the paddle, not only the key that moved it.
        paddleDirection = 0;
    }

    // Handles the high score form's commands once the game is over.
    public void commandAction( Command c, Displayable d )
    {
        // The cast relies on this listener being set only on a UsernameForm, as step does.
        UsernameForm usernameForm = (UsernameForm)d;
        if ( c == usernameForm.getCancelCommand() )
        {
            // Cancel returns to the canvas with gameOver still set, so the game stays over until a
            // new game starts.
            display.setCurrent( this );
        }
        else if ( c == usernameForm.getSubmitCommand() && usernameForm.isValid() )
        {
            // A submit does nothing while the form is not valid. The record carries the name, the
            // MIDlet-Version property, score, level and five microedition system properties.
            ScoreRecord record = new ScoreRecord(
                    usernameForm.getUsername(),
                    midlet.getAppProperty( "MIDlet-Version" ),
                    score,
                    level,
                    System.getProperty( "microedition.platform" ),
                    System.getProperty( "microedition.profiles" ),
                    System.getProperty( "microedition.configuration" ),
                    System.getProperty( "microedition.encoding" ),
                    System.getProperty( "microedition.locale" ) );
            // The descriptor's Phallout-Server-URL property gives SubmitCanvas the address to post
            // to, and this canvas is passed along with it.
            display.setCurrent( new SubmitCanvas( display, this, record, midlet.getAppProperty( "Phallout-Server-URL" ) ) );
        }
    }

    // Implement Canvas paint function
    protected void paint( Graphics g )
    {
        g.setColor( 0, 0, 0 );
        // Each frame clears the whole canvas to black, and everything after is drawn over it, with
        // the ball last.
        g.fillRect( 0, 0, getWidth(), getHeight() );

        g.setColor( 255, 255, 255 );
        g.drawString( "Score " + score + "  Level " + level, 0, 0, Graphics.TOP | Graphics.LEFT );
        if ( gameOver || paused )
        {
            g.drawString( gameOver ? "Game Over" : "Paused", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER );
        }

        for ( int i = 0; i < blocks.length; i++ )
        {
            if ( blocks[ i ] )
            {
                // Red stays full and green rises by 64 per row, from 0 on the top row to 192 on
                // the fourth.
                g.setColor( 255, 64 * ( i / blockColumns ), 0 );
                // Each block is inset one pixel on every side, so neighbouring blocks show a
                // two-pixel gap.
                g.fillRect( ( i % blockColumns ) * getBlockWidth() + 1, blockTop + ( i / blockColumns ) * blockHeight + 1, getBlockWidth() - 2, blockHeight - 2 );
            }
        }

        g.setColor( 255, 255, 255 );
        g.fillRect( paddleX, getPaddleY(), paddleWidth, paddleHeight );
        g.fillRect( ballX, ballY, ballSize, ballSize );
    }
}
