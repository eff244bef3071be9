/*
 * Runs the game as a MIDlet: the platform's start, pause and destroy calls go straight to a
 * GameCanvas, and that canvas is also the screen that carries the menu commands. The constructor
 * builds two information alerts and four commands, then registers this object as the canvas's
 * command listener. Every menu choice therefore comes back through commandAction, which starts a
 * new game, shows an alert or exits.
 */
package com.brinevex.microedition.cldc.midp.midlet;

import com.brinevex.microedition.cldc.midp.ui.GameCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Phallout 
    extends MIDlet 
    implements CommandListener
{
    /**
     * Field initializers run before the constructor body, so display and gameCanvas already exist
     * when the constructor adds commands to the canvas.
     */
    protected Display display = Display.getDisplay( this );
    protected Alert helpAlert = null;
    protected Alert aboutAlert = null;
    protected Command newCommand = null;
    protected Command helpCommand = null;
    protected Command aboutCommand = null;
    protected Command exitCommand = null;
    protected GameCanvas gameCanvas = new GameCanvas( this );
    
    public void startApp() 
    {
        gameCanvas.startGame();
    }
    
    public void pauseApp() 
    {
        gameCanvas.pauseGame();
    }
    
    public void destroyApp(boolean unconditional) 
    {
        gameCanvas.stopGame();
    }
    
    public Phallout()
    {        
        helpAlert = new Alert(
                "Help",
                "Move the paddle left (4 key or left arrow) and right (6 key or right arrow) to knock out all the blocks.  Sometimes just a few blocks remain and they are hard to hit. If this happens you can press the 2 key to skip to the next level but beware each time the level increases the game moves faster and the paddle gets narrower! If you need a break pause the game by pressing the 0 key.",
                null,
                AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it, instead of closing it after the
        // default timeout.
        helpAlert.setTimeout( Alert.FOREVER );
        
        aboutAlert = new Alert(
                "About", 
                "Phallout by Sample Studio. See http://www.sample-studio.example/phallout",
                null,
                AlertType.INFO );
        aboutAlert.setTimeout( Alert.FOREVER );
        
        // Lower numbers mean higher priority, so the menu can order these New, Help, Exit, About
        // whatever order they are added in below.
        newCommand = new Command( "New", Command.SCREEN, 1 );
        helpCommand = new Command( "Help", Command.SCREEN, 2 );
        aboutCommand = new Command( "About", Command.SCREEN, 4 );
        exitCommand = new Command( "Exit", Command.SCREEN, 3 );
        
        gameCanvas.addCommand( newCommand );
        gameCanvas.addCommand( exitCommand );
        gameCanvas.addCommand( helpCommand );
        gameCanvas.addCommand( aboutCommand );
        gameCanvas.setCommandListener( this );
    }
    
    protected void showHelp()
    {
        // When an Alert alone is made current, the display goes back to the screen that was
        // current before it, here the game canvas, once the alert is dismissed.
        display.setCurrent( helpAlert );
    }
    
    protected void showAbout()
    {
        display.setCurrent( aboutAlert );
    }
    
    public void commandAction( Command c, Displayable d )
    {
        
        // Only commands fired from the game canvas are acted on; a command from any other screen
        // is ignored.
        if ( d == gameCanvas )
        {
            if( c == newCommand )
            {
                gameCanvas.newGame();
            }
            else if( c == helpCommand )
            {
                showHelp();
            }
    
            else if( c == aboutCommand )
            {
                showAbout();
            }
            else if( c == exitCommand )
            {
                // notifyDestroyed does not make the platform call destroyApp, so destroyApp is
                // called first to stop the game.
                destroyApp( true );
                notifyDestroyed();
            }
        }
    }
}
